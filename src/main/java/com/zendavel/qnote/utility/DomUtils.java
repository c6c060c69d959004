package com.zendavel.qnote.utility;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small DOM lookups shared by the XML converters; DomBuilder extends it.
 */
public class DomUtils {

	public DomUtils() {
	}

	/**
	 * The first child of node that is an element, skipping text and comments; null when there is
	 * none.
	 */
	public static Node getFirstElement(Node node) {
		if (node == null) {
			return null;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The attribute's value, or "" when the element or the attribute is missing.
	 */
	public static String getAttributeValue(Element element, String name) {
		if (element == null || !element.hasAttribute(name)) {
			return "";
		}
		return element.getAttribute(name);
	}
}
