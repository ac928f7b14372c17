package com.dorvovik.content;

/**
 * A row or a column of a grid question. An exclusive column clears the rest of its row.
 */
public class GridChoiceItem {
	private String id;
	private String label;
	private boolean exclusive;

	public GridChoiceItem(String id, String label, boolean exclusive) {
		this.id = id;
		this.label = label;
		this.exclusive = exclusive;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public boolean isExclusive() {
		return exclusive;
	}
}
