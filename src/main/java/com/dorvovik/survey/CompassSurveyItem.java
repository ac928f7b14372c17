package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;

import java.util.ArrayList;

/**
 * A node of the survey item tree: the root (<items>), a <folder> (looping when it has a "loop"
 * attribute) or a <question> pointing at a section object.
 */
public class CompassSurveyItem {
	public String itemId;
	public String alias;
	public String objectId;
	public BinaryXmlElement xmlElement;
	public CompassSurveyItem parentFolder;
	public boolean isFolder;
	public ArrayList<CompassSurveyItem> children = new ArrayList<CompassSurveyItem>();

	public CompassSurveyItem(BinaryXmlElement e, CompassSurveyItem parent) {
		xmlElement = e;
		parentFolder = parent;
		isFolder = !e.getName().equals("question");
		itemId = e.getAttribute("id", "");
		alias = e.getAttribute("alias", "");
		objectId = e.getAttribute("object", itemId);
		if (isFolder) {
			for (BinaryXmlElement c : e.getSubElements()) {
				if (c.getName().equals("question") || c.getName().equals("folder")) {
					children.add(new CompassSurveyItem(c, this));
				}
			}
		}
	}

	public boolean isLoopingFolder(SurveyInstance si) {
		return isFolder && xmlElement.getAttribute("loop", "").length() > 0;
	}

	public CompassSurveyItem findQuestion(String item_id) {
		return find(item_id, 0);
	}

	/** what: 0 item id, 1 alias, 2 object id. */
	CompassSurveyItem find(String value, int what) {
		String v = what == 0 ? itemId : what == 1 ? alias : objectId;
		if (value != null && value.length() > 0 && value.equals(v) && parentFolder != null) return this;
		for (CompassSurveyItem c : children) {
			CompassSurveyItem r = c.find(value, what);
			if (r != null) return r;
		}
		return null;
	}
}
