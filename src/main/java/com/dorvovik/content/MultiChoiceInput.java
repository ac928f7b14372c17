package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * A multiple choice question; its alternatives are the alt elements (id, label, if).
 */
public class MultiChoiceInput extends DisplayableObject {
	public MultiChoiceInput(BinaryXmlElement e) {
		super(e, TYPE_MULTI_CHOICE_INPUT);
	}

	public BinaryXmlElement[] getAlternatives() {
		return xmlElement.getSubElements("alt");
	}
}
