/*
 * Stand-in for the old Xalan 1 class org.apache.xalan.xpath.xml.TreeWalker, which no registry
 * serves. Own code written from this project's callers: it walks a DOM tree into a FormatterToXML.
 */
package org.apache.xalan.xpath.xml;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TreeWalker {
	private FormatterToXML formatter;

	public TreeWalker(FormatterToXML formatter) {
		this.formatter = formatter;
	}

	public void traverse(Node node) throws SAXException {
		try {
			formatter.write(node);
		}
		catch (TransformerException ex) {
			throw new SAXException(ex.getMessageAndLocation(), ex);
		}
	}
}
