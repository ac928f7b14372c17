package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.ui.controller.Re4ctorViewController;

/**
 * A grid of rows and columns with single or multiple choice per row.
 */
public class GridQuestion extends DisplayableObject {
	private GridChoiceItem[] allRows;
	private GridChoiceItem[] rows;
	private GridChoiceItem[] columns;

	public GridQuestion(BinaryXmlElement e) {
		super(e, TYPE_GRID_QUESTION);
		allRows = items(e.getSubElements("row"));
		rows = allRows;
		columns = items(e.getSubElements("column"));
	}

	private static GridChoiceItem[] items(BinaryXmlElement[] elements) {
		GridChoiceItem[] items = new GridChoiceItem[elements.length];
		for (int i = 0; i < elements.length; i++) {
			items[i] = new GridChoiceItem(elements[i].getAttribute("id"), elements[i].getAttribute("label", ""), elements[i].getBooleanAttribute("exclusive", false));
		}
		return items;
	}

	public GridChoiceItem[] getAllRows() {
		return allRows;
	}

	public GridChoiceItem[] getRows() {
		return rows;
	}

	public void setRows(GridChoiceItem[] rows) {
		this.rows = rows;
	}

	public GridChoiceItem[] getColumns() {
		return columns;
	}

	public boolean isMultiChoice() {
		return xmlElement.getBooleanAttribute("multi", false);
	}

	public boolean isOptionalResponse() {
		return xmlElement.getBooleanAttribute("optional", false);
	}

	public String getGridType() {
		return xmlElement.getAttribute("gridtype", "grid");
	}

	/**
	 * With randomize="1", shuffles the current rows. The property "random-seed" (texts such as
	 * "$respondent_id" are compiled) gives a repeatable order; the shuffle starts from the
	 * original row order, so showing the grid again gives the same order.
	 */
	public void randomizeAndSort(ReactorController controller, Re4ctorViewController ui) {
		if (!xmlElement.getBooleanAttribute("randomize", false)) {
			return;
		}
		java.util.Random random = new java.util.Random();
		String seed = getProperty("random-seed");
		if (seed != null && seed.length() > 0) {
			seed = ui.getSection().getCompiledText(seed).toString().trim();
			try {
				random = new java.util.Random(Long.parseLong(seed));
			} catch (NumberFormatException e) {
				random = new java.util.Random(seed.hashCode());
			}
		}
		java.util.List<GridChoiceItem> list = new java.util.ArrayList<GridChoiceItem>(java.util.Arrays.asList(allRows));
		list.retainAll(java.util.Arrays.asList(rows));
		java.util.Collections.shuffle(list, random);
		rows = list.toArray(new GridChoiceItem[list.size()]);
	}
}
