/*
 * Wraps a W3C DOM Document so callers build trees through the XmlDocument interface. New elements
 * and text nodes come back already wrapped, and write serializes the whole tree with Xalan's
 * TreeWalker feeding a FormatterToXML.
 */
package com.f1j.xml.dom;

import java.io.OutputStream;

import org.apache.xalan.xpath.xml.FormatterToXML;
import org.apache.xalan.xpath.xml.TreeWalker;
import org.w3c.dom.Document;

public class DomDocument extends DomNode implements XmlDocument {

	public DomDocument(Document doc) {
		super(doc);
	}

	public Document getDocument() {
		return (Document)node;
	}

	public XmlElement createElement(String tagName) {
		return new DomElement(getDocument().createElement(tagName));
	}

	public XmlText createTextNode(String data) {
		return new DomText(getDocument().createTextNode(data));
	}

	public void write(OutputStream stream) {

		try {
			FormatterToXML formatter = new FormatterToXML(stream);
			TreeWalker walker = new TreeWalker(formatter);
			walker.traverse(getDocument());
		}
		catch (Throwable x) {
			// write errors are ignored
		}
	}

}
