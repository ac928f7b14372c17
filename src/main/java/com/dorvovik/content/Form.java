package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of several text, numeric and date fields.
 */
public class Form extends DisplayableObject {
	public ContentObject[] fields;

	public Form(BinaryXmlElement e) {
		super(e, TYPE_FORM);
		List<ContentObject> list = new ArrayList<ContentObject>();
		for (BinaryXmlElement field : e.getSubElements()) {
			if (field.getName().equals("textinput") || field.getName().equals("dateinput")) {
				list.add(create(field));
			}
		}
		fields = list.toArray(new ContentObject[0]);
	}
}
