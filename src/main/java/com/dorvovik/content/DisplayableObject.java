package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * A content object that is shown as a screen.
 */
public class DisplayableObject extends ContentObject {
	public String titlePrefix = null;
	public String title;
	public String text;

	public DisplayableObject(BinaryXmlElement e, int type) {
		super(e, type);
		title = e.getAttribute("title", "");
		text = e.getAttribute("text", e.getText());
	}
}
