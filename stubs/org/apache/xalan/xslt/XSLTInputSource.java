/*
 * Stand-in for the old Xalan 1 class org.apache.xalan.xslt.XSLTInputSource, which no registry
 * serves. Own code written from this project's callers: an input (document or style sheet) given
 * as a byte stream, a character stream, a system id or a DOM node.
 */
package org.apache.xalan.xslt;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XSLTInputSource extends InputSource {
	private Node node;

	public XSLTInputSource(InputStream byteStream) {
		super(byteStream);
	}

	public XSLTInputSource(Reader characterStream) {
		super(characterStream);
	}

	public XSLTInputSource(String systemId) {
		super(systemId);
	}

	public XSLTInputSource(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}
}
