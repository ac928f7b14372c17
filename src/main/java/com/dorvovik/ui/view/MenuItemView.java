package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovik.ui.TextProperties;

/**
 * One menu row: an optional image, then a text frame with the label and, as its last child, the
 * text (hidden while empty).
 */
public class MenuItemView extends LinearLayout {
	private LinearLayout textFrame;

	public MenuItemView(Context context, Bitmap image, CharSequence label, CharSequence text, TextProperties textprops) {
		super(context);
		setOrientation(HORIZONTAL);
		setPadding(8, 8, 8, 8);
		if (image != null) {
			ImageView iv = new ImageView(context);
			iv.setImageBitmap(image);
			addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		textFrame = new LinearLayout(context);
		textFrame.setOrientation(VERTICAL);
		TextView label_view = new TextView(context);
		textprops.setOnTextView(label_view);
		label_view.setText(label);
		textFrame.addView(label_view);
		TextView text_view = new TextView(context);
		textprops.setOnTextView(text_view);
		text_view.setText(text);
		text_view.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
		textFrame.addView(text_view);
		addView(textFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	private String reuseId;

	/**
	 * A row with a reuse id is kept for the next build of its menu, with what was added to it.
	 */
	public void setReuseId(String reuse_id) {
		reuseId = reuse_id;
	}

	public String getReuseId() {
		return reuseId;
	}

	public ViewGroup getTextFrame() {
		return textFrame;
	}
}
