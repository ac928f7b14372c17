package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * One menu entry: label, text, image and style.
 */
public class MenuItem extends ContentObject {
	public String itemLabel;
	public String itemText;
	public String itemStyle;
	public String itemImage;

	public MenuItem(String object_id) {
		super(object_id, TYPE_MENU_ITEM);
	}

	public MenuItem(BinaryXmlElement e) {
		super(e, TYPE_MENU_ITEM);
		itemLabel = e.getAttribute("label", "");
		itemText = e.getAttribute("text", "");
		itemStyle = e.getAttribute("style", "");
		itemImage = e.getAttribute("image");
	}
}
