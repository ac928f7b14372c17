/*
 * Builds buttons that take a shared background colour resource, set through a static setter.
 * Buttons made before the setter runs, or while it holds 0, keep the platform look.
 */
package com.dorvovik.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/**
 * A command button in the application's button colour.
 */
public class ReactorButton extends Button {
	private static int buttonBkgColorResId = 0;

	public static void setButtonBkgColor(int color_res_id) {
		buttonBkgColorResId = color_res_id;
	}

	public ReactorButton(Context context) {
		super(context);
		if (buttonBkgColorResId != 0) {
			setBackgroundColor(context.getResources().getColor(buttonBkgColorResId));
			setTextColor(Color.WHITE);
		}
	}
}
