/*
 * Parses XML from a file path or from a string into DOM documents, creates empty documents, turns
 * a node back into a single-line string, and builds new elements by moving existing nodes into
 * them. The parse methods log any parse, I/O or configuration failure and return null instead of
 * throwing, so callers must check for null. The element builders only work when the moved nodes
 * already belong to the document passed in.
 */
package com.zendavel.qnote.utility;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DomBuilder extends DomUtils
{
	/**
	 * Charset used by domBuildFromContent to turn the string into bytes before parsing.
	 */
	private final String charsetName = "UTF-8";
	public DomBuilder()
	{
		super();
	}

	/**
	 * Opens the file at path, parses it, and returns null if the file cannot be read or is not
	 * well-formed XML.
	 */
	public Document domBuild(String path)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document documentXML = null;
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			File inputFile = new File(path);
			// A missing file throws FileNotFoundException, an IOException, which the catch below
			// logs.
			FileInputStream read = new FileInputStream(inputFile);
			try
			{
				documentXML = db.parse(read);
			} finally
			{
				// The finally closes the stream even when parse throws, before the outer catch
				// runs.
				read.close();
			}
		} catch (SAXException e)
		{
			// Appending "" gives Log.d a non-null string even when getMessage() returns null.
			Log.d("domBuild", e.getMessage() + "");
		} catch (IOException e)
		{
			Log.d("domBuild", e.getMessage() + "");
		} catch (ParserConfigurationException e)
		{
			Log.d("domBuild", e.getMessage() + "");
		}
		return documentXML;
	}

	/**
	 * Parses the string's UTF-8 bytes; an unsupported charset name would throw an IOException,
	 * which is caught, and every failure here yields null.
	 */
	public Document domBuildFromContent(String xmlStr)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document documentXML = null;
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlStr.getBytes(charsetName));
			documentXML = db.parse(xmlStream);
		} catch (DOMException e)
		{
			Log.d("domBuildFromContent", e.getMessage());
		} catch (SAXException e)
		{
			Log.d("domBuildFromContent", e.getMessage());
		} catch (IOException e)
		{
			Log.d("domBuildFromContent", e.getMessage());
		} catch (ParserConfigurationException e)
		{
			Log.d("domBuildFromContent", e.getMessage());
		} catch (NullPointerException e)
		{
			Log.d("domBuildFromContent", e.getMessage());
		}

		return documentXML;
	}

	/**
	 * Returns a new empty Document, or null if the parser cannot be configured.
	 */
	public Document createNewDomDocument()
	{
		Document document = null;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try
		{
			builder = builderFactory.newDocumentBuilder();
			document = builder.newDocument();
		} catch (ParserConfigurationException e)
		{
		}
		return document;
	}

	/**
	 * Serializes a node or whole document without an XML declaration, then strips every CR and LF,
	 * so "<a>\n<b/>\n</a>" becomes "<a><b/></a>"; newlines inside text content are removed too. On
	 * a transform failure, whatever was written so far, possibly "", is returned.
	 */
	public String domtoString(Node mElement)
	{
		DOMSource domSource = new DOMSource(mElement);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try
		{
			transformer = tf.newTransformer();
			// The output has no XML declaration and is written with the xml method (the JVM transformer has no "xhtml" method).
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(domSource, result);
		} catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		} catch (TransformerException e)
		{
			e.printStackTrace();
		}
		// The regex "\n|\r" matches each carriage return or line feed on its own, so "\r\n" is
		// removed as two characters.
		String strResult = writer.getBuffer().toString().replaceAll("\n|\r", "");
		if (strResult == null)
		{
			strResult = writer.toString().replaceAll("\n|\r", "");
		}
		return strResult;
	}

	/**
	 * itemNode must be an Element, since DOM returns null attributes for other node types;
	 * setNamedItem replaces an attribute of the same name, so repeated calls keep only the latest
	 * value.
	 */
	public void setAttribute(Node itemNode, String attName, String val)
	{
		NamedNodeMap attributes = itemNode.getAttributes();
		Node workItemAtt = itemNode.getOwnerDocument().createAttribute(attName);
		workItemAtt.setNodeValue(val);
		attributes.setNamedItem(workItemAtt);
	}

	/**
	 * Returns a new element holding the nodes of datas in their original order, or an empty
	 * element when datas is null. With [x, y, z], z goes in first, then y before z, then x before
	 * y, giving x, y, z.
	 */
	public Element createNewElementAndSet(Document document, String name, NodeList datas)
	{
		Element child = document.createElement(name);
		if (datas != null)
		{
			// Backwards, each to the front: moving a node out of a live list shifts the later ones.
			for (int i = datas.getLength() - 1; i >= 0; i--)
			{
				// insertBefore moves each node out of its current parent. The nodes must belong to
				// document, or a DOMException is thrown.
				child.insertBefore(datas.item(i), child.getFirstChild());
			}
		}
		return child;
	}

	/**
	 * Builds the element the same way as createNewElementAndSet, and text nodes are moved exactly
	 * like other nodes.
	 */
	public Element createNewServerChkBox(Document document, String name, NodeList datas)
	{

		Element child = document.createElement(name);
		if (datas != null)
		{
			// Backwards, each to the front: moving a node out of a live list shifts the later ones.
			for (int i = datas.getLength() - 1; i >= 0; i--)
			{
				Node childOfChk = datas.item(i);
				if (childOfChk.getNodeType() != Node.TEXT_NODE)
				{
					child.insertBefore(datas.item(i), child.getFirstChild());
				} else
				{
					child.insertBefore(datas.item(i), child.getFirstChild());
				}
			}
		}
		return child;
	}

	/**
	 * Same result as createNewServerChkBox; both type branches insert the node at the front.
	 */
	public Element createNewClientChkbox(Document document, String name, NodeList datas)
	{
		Element child = document.createElement(name);
		if (datas != null)
		{
			// Backwards, each to the front: moving a node out of a live list shifts the later ones.
			for (int i = datas.getLength() - 1; i >= 0; i--)
			{
				Node childNodeOfChk = datas.item(i);
				if (childNodeOfChk.getNodeType() != Node.TEXT_NODE)
				{
					child.insertBefore(childNodeOfChk, child.getFirstChild());
				} else
				{
					child.insertBefore(childNodeOfChk, child.getFirstChild());
				}
			}
		}
		return child;
	}
}
