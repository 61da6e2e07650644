/*
 * Parses an XML string once, in the constructor, into a DOM held in doc, and every other method
 * reads or changes that same tree. Values are read from the first child node of elements found by
 * tag name. updateSubNameValue edits such a node in place, and getXmlString serialises the current
 * tree, so edits appear in its output. If parsing fails, doc stays null and later calls throw
 * NullPointerException.
 */
package com.dorlarel.android.ap.mobilefocuspluses.utils;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * XML parser with Document Object Model method
 */
public class XMLParser {

	/**
	 * Class passed as the log tag by showXmls.
	 */
	private static final Class<XMLParser> TAG = XMLParser.class;

	Document doc = null;
	DocumentBuilderFactory dbf = DocumentBuilderFactory
			.newInstance();
	String xlmInput = null;

	/**
	 * Constructor for create document from string
	 */
	public XMLParser(String xmlInput) {
		// Turning off external general and parameter entities keeps the parser from loading entity
		// content from outside the string. A parser that rejects these features still parses
		// without them.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// the platform parser may not support these features
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlInput));

			doc = db.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get string value of fist value by tag name
	 */
	public String getSingleValueFromXML(String tagname) {
		// Only the first matching element in document order is read, and its first child, normally
		// its text node, supplies the value; an element with no children yields "".
		NodeList nodeList = doc.getElementsByTagName(tagname);
		if (nodeList == null) {
			return null;
		}
		Element element = (Element) nodeList.item(0);
		NodeList node = element.getChildNodes();
		if (node.getLength() < 1) {
			return "";
		}
		return node.item(0).getNodeValue().toString();
	}

	public String getXmlValue(String tagName) {
		return getSingleValueFromXML(tagName);
	}

	/**
	 * Get first value of node
	 */
	public String getFirstValue(Node node) {
		// For an element holding only text, the first child is the text node, so its text is
		// returned.
		return node.getChildNodes().item(0).getNodeValue();
	}

	/**
	 * Log the root's child nodes and all videoCodecType nodes
	 */
	public void showXmls() {
		Element root = doc.getDocumentElement();
		LogUtils.d(TAG, "Node name for root is "
				+ root.getNodeName());

		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			LogUtils.d(TAG, "Node name for " + i + ""
					+ child.getNodeName());
		}

		NodeList nodes2 = doc.getElementsByTagName("videoCodecType");
		for (int i = 0; i < nodes2.getLength(); i++) {
			Node child = nodes2.item(i);
			LogUtils.d(TAG, "Node parent for " + i + ""
					+ child.getParentNode().getNodeName());
			LogUtils.d(TAG, "Node name for " + i + ""
					+ child.getNodeName());
			LogUtils.d(TAG, "Node value for " + i + ""
					+ child.getChildNodes().item(0).getNodeValue());
		}
	}

	/**
	 * Get subName node value
	 */
	public String getSubNameValue(String name, int index) {
		// The index counts matching elements from zero in document order, so index 1 is the second
		// element with that tag.
		return doc.getElementsByTagName(name).item(index).getChildNodes()
				.item(0).getNodeValue();
	}

	/**
	 * Set subName node value
	 */
	public void updateSubNameValue(String name, int index, String setValue) {
		// Changes the element's existing first child, so the element needs one, such as a text
		// node; an empty element has nothing to update.
		doc.getElementsByTagName(name).item(index).getChildNodes().item(0)
				.setNodeValue(setValue);
	}

	/**
	 * Get document to string
	 */
	public String getXmlString() {
		StreamResult result = null;
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			DOMSource domSource = new DOMSource(doc);
			
			result = new StreamResult(new StringWriter());
			Transformer transformer = tf.newTransformer();
			// Indentation is on, so the returned string can differ in whitespace from the parsed
			// input.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(domSource, result);
			result.getWriter().flush();
			LogUtils.d("  getXmlString()=" + result.getWriter().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.getWriter().toString();
	}

	public String getNameValue(String[] str) {

		return null;
	}

}
