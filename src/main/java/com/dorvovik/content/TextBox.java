package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;

/**
 * A text screen with command buttons; the property "content-web-url" shows a web page in it.
 */
public class TextBox extends DisplayableObject {
	public String[] commandIds;
	public String[] commandLabels;
	public String[] commandTargets;

	public TextBox(BinaryXmlElement e) {
		super(e, TYPE_TEXT_BOX);
		BinaryXmlElement[] commands = e.getSubElements("command");
		commandIds = new String[commands.length];
		commandLabels = new String[commands.length];
		commandTargets = new String[commands.length];
		for (int i = 0; i < commands.length; i++) {
			commandIds[i] = commands[i].getAttribute("id");
			commandLabels[i] = commands[i].getAttribute("label", commandIds[i]);
			commandTargets[i] = commands[i].getAttribute("target");
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
