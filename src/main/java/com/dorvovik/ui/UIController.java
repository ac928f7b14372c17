/*
 * Forwards loading-indicator changes to the root activity on the UI thread, and finds the screen
 * of the current section.
 */
package com.dorvovik.ui;

import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;

/**
 * Shows and hides the loading indicator over the current screen.
 */
public class UIController {
	private ReactorController controller;

	public UIController(ReactorController controller) {
		this.controller = controller;
	}

	public void setLoading(boolean on, UserInterface ui) {
		setLoading(on, ui, false);
	}

	public void setLoading(final boolean on, UserInterface ui, boolean cancellable) {
		// Posted to the UI thread so callers on other threads can use it; with no root activity
		// nothing happens.
		controller.runOnUiThread(new Runnable() {
			public void run() {
				Re4ctorActivity activity = (Re4ctorActivity) controller.getRootActivity();
				if (activity != null) {
					activity.setLoading(on);
				}
			}
		});
	}

	public UserInterface getCurrentViewController() {
		ReactorSection section = controller.getCurrentSection();
		// Null when no section is current.
		return section == null ? null : section.getCurrentUI();
	}
}
