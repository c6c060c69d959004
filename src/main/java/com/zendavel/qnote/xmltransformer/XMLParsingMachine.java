/*
 * Runs XMLParser over a string to fill the caller's lists. parse gives false for null input or for
 * a setup or parse failure, and true for blank input without touching the lists.
 */
package com.zendavel.qnote.xmltransformer;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLParsingMachine {	
	/**
	 * lst needs at least OBJLIST_COUNT entries, addressed by these indexes; a null image or
	 * checkbox entry turns that collection off.
	 */
	public static final int OBJLIST_COUNT = 3;
	public static final int IMGLIST_IDX = 0;
	public static final int CALENDARLIST_IDX = 2;	
	public static final int CHECKBOXLIST_IDX = 1;	
	
	static public boolean parse(String source, ArrayList<Object>[] lst, int type) {
		boolean bResult = false;
		if( source != null ) {
			if( "".equals(source.trim()) ) {
				bResult = true;
			} else {
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					// keep external entities out of the parse where the reader supports it
					try {
						// Unsupported-feature errors are SAXException subclasses, so a reader
						// lacking these features still parses.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
					}
					XMLParser xmlParser = new XMLParser(source, reader, lst, type);
					bResult = xmlParser.parser();
				} catch (SAXException e) {
				} catch (ParserConfigurationException e) {
				} 
			}
		}
		return bResult;
	}
	
}
