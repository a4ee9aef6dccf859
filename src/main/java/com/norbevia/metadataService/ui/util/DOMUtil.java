package com.norbevia.metadataService.ui.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DOMUtil {

	public static Element parse(String xml) {
		try {
			// Exceptions from encoding or parsing, including the RuntimeException already thrown
			// by the stream overload, are wrapped again here with the same message.
			return parse(new ByteArrayInputStream(xml.getBytes("UTF8"))); //$NON-NLS-1$
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static Element parse(InputStream stream) {
		try {
			SAXReader saxReader = new SAXReader();
			// With this feature on, a document containing any DOCTYPE fails to parse, so DTD
			// entity expansion cannot happen.
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document resultsDoc = saxReader.read(stream);

			return resultsDoc.getRootElement();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/*
	 * Converts the owner document of the given element and returns its root element.
	 */
	public static Element toDOM4J(org.w3c.dom.Element element) {

		DOMReader reader = new DOMReader();
		// The entire owner document is read, so the returned root may be an ancestor of element
		// rather than element itself.
		Document doc = reader.read(element.getOwnerDocument());
		return doc.getRootElement();

	}

	public static String toStringViaJDOM(org.w3c.dom.Element element) {

		try {

			DOMReader reader = new DOMReader();
			Document doc = reader.read(element.getOwnerDocument());
			// Serialises the whole owner document; on any failure the method returns an empty
			// string instead of throwing.
			return doc.asXML();

		} catch (Exception e) {
			e.toString();
			return ""; //$NON-NLS-1$
		}
	}

	// Appends the text and child elements of domElem; other node types are skipped
	public static void toString(org.w3c.dom.Element domElem, boolean includeSelf, StringBuffer buffer) {
		if (includeSelf) {
			buffer.append("<");//$NON-NLS-1$
			buffer.append(domElem.getTagName());
			buffer.append(">");			//$NON-NLS-1$
		}

		// Attributes are never written, and text is appended unescaped. For example, <a
		// x="1"><b>p</b>q</a> with includeSelf false yields "<b>p</b>q".
		for (Node child = domElem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Text) {
				Text t = (Text) child;
				buffer.append(t.getNodeValue());
			} else if (child instanceof org.w3c.dom.Element) {
				toString((org.w3c.dom.Element) child, true, buffer);
			}
		}

		if (includeSelf) {
			buffer.append("</");//$NON-NLS-1$
			buffer.append(domElem.getTagName());
			buffer.append(">");	//$NON-NLS-1$		
		}
	}
}
