package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * A text question, or a numeric one (type 7) when the attribute numeric is set.
 */
public class TextInput extends DisplayableObject {
	public TextInput(BinaryXmlElement e) {
		super(e, e.getBooleanAttribute("numeric", false) ? TYPE_NUMERIC_INPUT : TYPE_TEXT_INPUT);
	}
}
