package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * A menu screen: its slots point at menu item objects and the targets they invoke.
 */
public class Menu extends DisplayableObject {
	public TargetedMenuItem[] menuItems;

	public Menu(BinaryXmlElement e) {
		super(e, TYPE_MENU);
		BinaryXmlElement[] items = e.getSubElements("item");
		menuItems = new TargetedMenuItem[items.length];
		for (int i = 0; i < items.length; i++) {
			menuItems[i] = new TargetedMenuItem(items[i].getAttribute("id"), items[i].getAttribute("target"));
		}
	}
}
