// Drives the app under Robolectric against the stand-in server, for the example run and the tests.
package run;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.StorageManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubs.StubServer;

public class AppHarness {
	public StubServer server;
	public Re4ctorActivity activity;

	/**
	 * Starts the stand-in server on a free port of this machine, points the app at it and
	 * starts the root activity, then waits for the entry screen.
	 */
	public AppHarness start() throws java.io.IOException {
		server = new StubServer(new File("stubs/data"));
		int port = server.start();
		Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(StorageManager.PROPERTY_SERVER_ADDRESS, "127.0.0.1:" + port);
		activity = Robolectric.buildActivity(Re4ctorActivity.class).setup().get();
		waitFor(() -> section() != null && section().getCurrentUI() != null);
		return this;
	}

	public void stop() {
		controller().disconnect();
		if (server != null) {
			server.stop();
		}
	}

	public static ReactorController controller() {
		return Re4ctorApplication.currentApp.getController();
	}

	public static ReactorSection section() {
		return controller().getCurrentSection();
	}

	/**
	 * Runs the main looper until the condition holds; fails after ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	public void invoke(String target) {
		section().invokeTarget(target);
		idle();
	}

	/**
	 * The texts that the screen shows, in order, separated by " | ".
	 */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/**
	 * Clicks the first shown view with this text, as a user would.
	 */
	public void click(String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" on screen: " + screenText());
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
