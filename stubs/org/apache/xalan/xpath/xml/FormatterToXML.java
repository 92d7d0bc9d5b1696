/*
 * Stand-in for the old Xalan 1 class org.apache.xalan.xpath.xml.FormatterToXML, which no registry
 * serves. Own code written from this project's callers: it writes the nodes a TreeWalker hands it
 * to a byte stream as XML text, through the JDK's identity transformer.
 */
package org.apache.xalan.xpath.xml;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class FormatterToXML {
	private OutputStream stream;

	public FormatterToXML(OutputStream stream) {
		this.stream = stream;
	}

	void write(Node node) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(stream));
	}
}
