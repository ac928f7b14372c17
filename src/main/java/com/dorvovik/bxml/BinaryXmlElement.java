package com.dorvovik.bxml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed XML element of sections and surveys: its attributes, text and child elements.
 */
public class BinaryXmlElement implements Cloneable {
	private String name;
	private String text = "";
	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private List<BinaryXmlElement> children = new ArrayList<BinaryXmlElement>();

	public BinaryXmlElement(String name) {
		this.name = name;
	}

	public static BinaryXmlElement parse(String xml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
			return fromDom(root);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse XML", e);
		}
	}

	private static BinaryXmlElement fromDom(Element e) {
		BinaryXmlElement be = new BinaryXmlElement(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			be.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		StringBuilder sb = new StringBuilder();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				be.children.add(fromDom((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		be.text = sb.toString().trim();
		return be;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getAttribute(String key, String default_value) {
		String value = attributes.get(key);
		return value != null ? value : default_value;
	}

	public int getIntAttribute(String key, int default_value) {
		try {
			return Integer.parseInt(attributes.get(key).trim());
		} catch (Exception e) {
			return default_value;
		}
	}

	public boolean getBooleanAttribute(String key, boolean default_value) {
		String value = attributes.get(key);
		if (value == null) {
			return default_value;
		}
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public void setAttribute(String key, String value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	public BinaryXmlElement[] getSubElements() {
		return children.toArray(new BinaryXmlElement[0]);
	}

	public BinaryXmlElement[] getSubElements(String sub_name) {
		List<BinaryXmlElement> list = new ArrayList<BinaryXmlElement>();
		for (BinaryXmlElement child : children) {
			if (child.name.equals(sub_name)) {
				list.add(child);
			}
		}
		return list.toArray(new BinaryXmlElement[0]);
	}

	public BinaryXmlElement getSubElement(String sub_name) {
		for (BinaryXmlElement child : children) {
			if (child.name.equals(sub_name)) {
				return child;
			}
		}
		return null;
	}

	public void addSubElement(BinaryXmlElement e) {
		children.add(e);
	}

	public String getPropertyValue(String property_name) {
		for (BinaryXmlElement p : getSubElements("property")) {
			if (property_name.equals(p.getAttribute("name"))) {
				return p.getAttribute("value");
			}
		}
		return null;
	}

	@Override
	public Object clone() {
		BinaryXmlElement copy = new BinaryXmlElement(name);
		copy.text = text;
		copy.attributes.putAll(attributes);
		for (BinaryXmlElement child : children) {
			copy.children.add((BinaryXmlElement) child.clone());
		}
		return copy;
	}
}
