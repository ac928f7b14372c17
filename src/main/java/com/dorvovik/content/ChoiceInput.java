package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * A single choice question; its alternatives are the alt elements (id, label, if).
 */
public class ChoiceInput extends DisplayableObject {
	public ChoiceInput(BinaryXmlElement e) {
		super(e, TYPE_CHOICE_INPUT);
	}

	public BinaryXmlElement[] getAlternatives() {
		return xmlElement.getSubElements("alt");
	}
}
