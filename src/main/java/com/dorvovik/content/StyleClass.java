package com.dorvovik.content;

import com.dorvovik.Re4ctorApplication;

/**
 * Style helpers.
 */
public class StyleClass {
	/**
	 * Point size in pixels of this screen.
	 */
	public static int getScaledFontSizePixelValue(float point_size) {
		return (int) (point_size * Re4ctorApplication.currentApp.getResources().getDisplayMetrics().scaledDensity);
	}
}
