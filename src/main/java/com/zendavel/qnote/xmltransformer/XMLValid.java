/*
 * Runs the markup through the SAX reader with a handler whose startElement throws at the first
 * element it rejects, which stops the parse. check logs any IOException or SAXException and
 * returns false, and returns true only when the whole document parses. Names go through
 * XMLLayoutConveter.tagName and are lowercased, so the set needs only lower-case entries.
 */
package com.zendavel.qnote.xmltransformer;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX pass deciding whether XMLLayoutConveter can rebuild a page. Any other element (iframe,
 * table, video...), an input that is not a checkbox, a link with an href or a target, or malformed markup
 * gives false.
 */
public class XMLValid extends DefaultHandler {
	/**
	 * cite, dfn and var pass here even though XMLLayoutConveter has no branch for them, so their
	 * text is kept without styling.
	 */
	private static final HashSet<String> KNOWN_TAGS = new HashSet<String>(Arrays.asList(
			"body", "div", "p", "h1", "h2", "h3", "h4", "h5", "h6", "br", "ol", "ul", "li", "input",
			"img", "image", "a", "b", "strong", "em", "cite", "dfn", "i", "var", "u", "ins", "span"));

	private String mSource;
	private XMLReader mReader;

	public XMLValid(String source, XMLReader reader) {
		mSource = source;
		mReader = reader;
	}

	public boolean check() {
		boolean bResult = false;
		mReader.setContentHandler(this);
		try {
			mReader.parse(new InputSource(new StringReader(mSource)));
			bResult = true;
		} catch (IOException e) {
			Log.d("XMLValid", e.toString());
		} catch (SAXException e) {
			Log.d("XMLValid", e.toString());
		}
		return bResult;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String tag = XMLLayoutConveter.tagName(localName, qName).toLowerCase();
		if (!KNOWN_TAGS.contains(tag)) {
			throw new SAXException("unsupported element " + tag);
		}
		// The type must be exactly "checkbox", case-sensitive, the same test XMLLayoutConveter
		// uses.
		if (tag.equals("input") && !"checkbox".equals(attributes.getValue("type"))) {
			throw new SAXException("unsupported input");
		}
		// An a element with neither attribute passes, and the converter keeps its text as plain
		// text.
		if (tag.equals("a") && (attributes.getValue("href") != null || attributes.getValue("target") != null)) {
			throw new SAXException("unsupported link");
		}
	}
}
