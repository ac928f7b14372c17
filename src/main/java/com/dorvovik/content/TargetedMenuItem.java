package com.dorvovik.content;

/**
 * Links a menu slot to its menu item object and the target that tapping it invokes.
 */
public class TargetedMenuItem {
	public String itemId;
	public String target;

	public TargetedMenuItem(String item_id, String target) {
		itemId = item_id;
		this.target = target;
	}
}
