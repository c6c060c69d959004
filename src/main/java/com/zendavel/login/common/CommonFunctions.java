package com.zendavel.login.common;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads values out of a NAS CGI XML reply such as
 * &lt;QDocRoot&gt;&lt;authPassed&gt;&lt;![CDATA[1]]&gt;&lt;/authPassed&gt;&lt;/QDocRoot&gt;.
 */
public class CommonFunctions {
	private Document mDocument = null;

	/**
	 * A reply that is not XML leaves every tag empty.
	 */
	public CommonFunctions(String xml) {
		try {
			mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The trimmed text of the first element named tag, or "" when there is none.
	 */
	public String getTagValue(String tag) {
		if (mDocument == null)
			return "";
		NodeList nodes = mDocument.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return "";
		String value = nodes.item(0).getTextContent();
		return value == null ? "" : value.trim();
	}
}
