/*
 * Builds a two-layer root view in code: a frame for the current screen, with a centered progress
 * indicator drawn above it. On creation it registers with the controller, which shows any screen
 * that already exists through showUI and starts connecting. On destruction it unregisters, but
 * only while it is still the registered activity. Menu choices and activity results go to the
 * current section and its screen.
 */
package com.dorvovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.VideoPlayerController;

/**
 * The root activity: it hands itself to the controller and shows the current screen, with the
 * loading indicator over it.
 */
public class Re4ctorActivity extends Activity {
	private FrameLayout screenFrame;
	private ProgressBar loadingIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Re4ctorApplication.currentApp.getRe4ctorConfig().statusBarEnabled) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		FrameLayout root = new FrameLayout(this);
		screenFrame = new FrameLayout(this);
		// screenFrame is added first, so the indicator added after it draws on top.
		root.addView(screenFrame);
		loadingIndicator = new ProgressBar(this);
		loadingIndicator.setVisibility(View.GONE);
		root.addView(loadingIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		setContentView(root);
		Re4ctorApplication.currentApp.getController().setRootActivity(this);
	}

	@Override
	protected void onDestroy() {
		ReactorController controller = Re4ctorApplication.currentApp.getController();
		// A newer instance may already have registered itself; clearing without this check would
		// detach that one.
		if (controller.getRootActivity() == this) {
			controller.setRootActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * The compass control menu: pause or stop the running survey.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!Re4ctorApplication.currentApp.getRe4ctorConfig().compassControlMenuEnabled) {
			return false;
		}
		menu.add(0, 0, 0, "Pause survey");
		menu.add(0, 1, 1, "Stop survey");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ReactorSection section = Re4ctorApplication.currentApp.getController().getCurrentSection();
		if (section != null) {
			// Item 0 is "Pause survey" and item 1 is "Stop survey"; they become the "__userpause"
			// and "__userstop" targets, with the current screen as the source.
			section.invokeTarget(item.getItemId() == 0 ? "__userpause" : "__userstop", section.getCurrentUI());
		}
		return true;
	}

	public void showUI(UserInterface ui) {
		screenFrame.removeAllViews();
		// Any other kind of UserInterface leaves the frame empty.
		if (ui instanceof Re4ctorViewController) {
			View v = ((Re4ctorViewController) ui).getView();
			// A view controller keeps its view between shows, so the view must leave its old
			// ScrollView first, because a view that has a parent cannot be added again.
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			ScrollView scroll = new ScrollView(this);
			scroll.addView(v);
			screenFrame.addView(scroll);
		}
	}

	public void setLoading(boolean on) {
		loadingIndicator.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ReactorSection section = Re4ctorApplication.currentApp.getController().getCurrentSection();
		if (section != null && section.getCurrentUI() instanceof VideoPlayerController) {
			((VideoPlayerController) section.getCurrentUI()).onActivityResult(requestCode, resultCode, data);
		}
	}
}
