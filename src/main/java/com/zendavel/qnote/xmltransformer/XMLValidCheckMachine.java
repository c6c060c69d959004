/*
 * Decides whether note XML passes: null fails, blank passes, and otherwise every div with a
 * qn_calendar attribute must hold valid calendar spans before XMLValid's check gives the answer.
 * The DOM from DomBuilder is used only for the calendar pass, and if it is null that pass is
 * skipped.
 */
package com.zendavel.qnote.xmltransformer;

import android.util.Log;

import com.zendavel.qnote.utility.DomBuilder;

import java.text.SimpleDateFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLValidCheckMachine {
	static public boolean check(String source) {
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
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
					}
					XMLValid xmlValid = new XMLValid(source, reader);					
					DomBuilder xmlUtil = new DomBuilder();
					Document doc = xmlUtil.domBuildFromContent(source);
					if( doc != null ) {
						// Covers every div at any depth, in document order; the first invalid
						// calendar div returns false.
						NodeList list = doc.getElementsByTagName("div");
						if( list != null ) {
							int nLength = list.getLength();
							for (int i = 0; i < nLength; i++) {
								Node node = list.item(i);
								if( node.getAttributes().getNamedItem("qn_calendar") != null ) {
									if( checkCalendarvalid(node) == false ) {
										Log.d("XMLValidCheckMachine", "Calendar format is invalid !");
										return bResult;
									}
								}
							}
						}
					}
					
					// Reached only when all calendar divs pass; parser setup errors are logged and
					// leave false.
					bResult = xmlValid.check();
				} catch (SAXException e) {
					Log.d("XMLValidCheckMachine", e.toString());
				} catch (ParserConfigurationException e) {
					Log.d("XMLValidCheckMachine", e.toString());
				} 
			}
		}
		return bResult;
	}
	
	static private boolean checkCalendarvalid(Node node) {
		boolean bResult = false;
		boolean bStart = false;
		// A date-only start also sets bEnd, so it stands alone as a full event, and an end span
		// after it fails as a second end.
		boolean bEnd = false;
		boolean bDesc = false;
		
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd hh:mm");
		SimpleDateFormat sdf2 =new SimpleDateFormat("yyyy-MM-dd");

		Element tag = (Element)node;
		NodeList list = tag.getElementsByTagName("span");
		int nLength = list.getLength();
		for (int i = 0; i < nLength; i++) {
			Node subnode = list.item(i);
			if( subnode.getAttributes() != null ) {
				Node qncal = subnode.getAttributes().getNamedItem("class");
				if( qncal != null ) {
					// The class must equal the whole string, so extra or reordered class names do
					// not match; spans at any depth inside the div count.
					if( qncal.getTextContent().equals("qn_calendar start") ) {
						if( bStart == true ) {
							return false;
						}
						try {								
							String start = subnode.getTextContent().trim();
							// parse needs only a matching prefix and ignores trailing text; text
							// that fails the time pattern falls back to a date-only parse.
							sdf.parse(start);
						} catch(Exception e) {
							// a date-only start needs no end
							try {
								sdf2.parse(subnode.getTextContent().trim());
								bEnd = true;
							} catch( Exception e2 ) {
								return false;
							}								
						}
						bStart = true;
					} else if( qncal.getTextContent().equals("qn_calendar end") ) {
						if( bEnd == true ) {
							return false;
						}
						try {								
							String end = subnode.getTextContent().trim();
							sdf.parse(end);
						} catch(Exception e) {
							return false;
						}
						bEnd = true;
					} else if( qncal.getTextContent().equals("qn_calendar desc") ) {
						if( bDesc == true ) {
							return false;
						}
					}
				}
			}
		}
		// Valid only with both a start and an end, where the end is either a real span or implied
		// by a date-only start; a div with no matching spans fails.
		if( bStart == true && bEnd == true ) {
			bResult = true;
		}
		
		return bResult;
	}
}
