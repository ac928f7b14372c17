package com.dorvovik.content;

import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.survey.CompassSurveyObject;

import java.util.LinkedHashMap;

/**
 * The base of the content objects of a section: id, XML, string properties and type number.
 */
public class ContentObject {
	public static final int TYPE_TEXT_BOX = 1;
	public static final int TYPE_MENU = 2;
	public static final int TYPE_MENU_ITEM = 3;
	public static final int TYPE_PLATFORM_REQUEST = 4;
	public static final int TYPE_TEXT_INPUT = 5;
	public static final int TYPE_CHOICE_INPUT = 6;
	public static final int TYPE_NUMERIC_INPUT = 7;
	public static final int TYPE_DATE_INPUT = 8;
	public static final int TYPE_MULTI_CHOICE_INPUT = 9;
	public static final int TYPE_FORM = 12;
	public static final int TYPE_GRID_QUESTION = 13;
	public static final int TYPE_VIDEO_PLAYER = 14;
	public static final int TYPE_MULTIPLE_TEXT = 15;
	public static final int TYPE_COMPASS_SURVEY = 41;

	public String objectId;
	public BinaryXmlElement xmlElement;
	private int objectType;
	private LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();

	protected ContentObject(String object_id, int type) {
		objectId = object_id;
		objectType = type;
		xmlElement = new BinaryXmlElement("object");
		xmlElement.setAttribute("id", object_id);
	}

	protected ContentObject(BinaryXmlElement e, int type) {
		xmlElement = e;
		objectType = type;
		objectId = e.getAttribute("id");
		for (BinaryXmlElement p : e.getSubElements("property")) {
			properties.put(p.getAttribute("name"), p.getAttribute("value"));
		}
	}

	/**
	 * Creates the content object that an element of a section stands for, or null for an
	 * element that is not one.
	 */
	public static ContentObject create(BinaryXmlElement e) {
		String name = e.getName();
		if (name.equals("textbox")) return new TextBox(e);
		if (name.equals("menu")) return new Menu(e);
		if (name.equals("menuitem")) return new MenuItem(e);
		if (name.equals("platformrequest")) return new PlatformRequest(e);
		if (name.equals("textinput")) return new TextInput(e);
		if (name.equals("dateinput")) return new DateInput(e);
		if (name.equals("choice")) return new ChoiceInput(e);
		if (name.equals("multichoice")) return new MultiChoiceInput(e);
		if (name.equals("form")) return new Form(e);
		if (name.equals("grid")) return new GridQuestion(e);
		if (name.equals("multitext")) return new DisplayableObject(e, TYPE_MULTIPLE_TEXT);
		if (name.equals("video")) return new DisplayableObject(e, TYPE_VIDEO_PLAYER);
		if (name.equals("survey")) return new CompassSurveyObject(e);
		return null;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String object_id) {
		objectId = object_id;
	}

	public int getObjectType() {
		return objectType;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public String getPropertyString(String name, String default_value) {
		String value = properties.get(name);
		return value != null ? value : default_value;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String[] getPropertyNames() {
		return properties.keySet().toArray(new String[0]);
	}

	/**
	 * A copy built anew from a copy of the XML, with this object's id and properties.
	 */
	public ContentObject cloneObject() {
		ContentObject co = create((BinaryXmlElement) xmlElement.clone());
		co.objectId = objectId;
		co.properties.putAll(properties);
		return co;
	}
}
