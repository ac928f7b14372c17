// The example run of the README: starts the stand-in server, runs the app under Robolectric and
// prints what each screen shows while it clicks through the given labels.
package run;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		AppHarness app = new AppHarness().start();
		String clicks = System.getProperty("app.clicks", "About|Back|Quick poll|Back|Info|Back|Surveys");
		int step = 0;
		show(app, step++, "start");
		for (String label : clicks.split("\\|")) {
			if (label.startsWith("__") || label.startsWith("$")) {
				app.invoke(label);
			} else {
				app.click(label);
			}
			AppHarness.waitFor(() -> true);
			Thread.sleep(800);
			AppHarness.idle();
			show(app, step++, label);
		}
		System.out.println("server received: " + app.server.received().size() + " packets");
		app.stop();
	}

	private static void show(AppHarness app, int step, String action) throws Exception {
		System.out.println("[" + step + "] after " + action + ": " + app.screenText());
		View root = app.activity.getWindow().getDecorView();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "screen" + step + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}
}
