/*
 * Holds a text size, a bold flag and a colour, and copies all three onto a TextView in one call.
 */
package com.dorvovik.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Font size, weight and colour of a text.
 */
public class TextProperties {
	public static final float DEFAULT_POINT_SIZE = 14f;
	private float pointSize;
	private boolean bold;
	/**
	 * Black unless setTextColor is called.
	 */
	private int textColor = Color.BLACK;

	public TextProperties() {
		this(DEFAULT_POINT_SIZE, false);
	}

	public TextProperties(float point_size, boolean bold) {
		pointSize = point_size;
		this.bold = bold;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setOnTextView(TextView tv) {
		// Uses scaled-pixel units, so the size follows the user's font scale setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, pointSize);
		tv.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		tv.setTextColor(textColor);
	}
}
