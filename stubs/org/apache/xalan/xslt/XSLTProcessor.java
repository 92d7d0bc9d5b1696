/*
 * Stand-in for the old Xalan 1 processor org.apache.xalan.xslt.XSLTProcessor, which no registry
 * serves. Own code written from this project's callers: it transforms an XML input with an XSLT
 * style sheet by handing both on to the JDK's javax.xml.transform.
 */
package org.apache.xalan.xslt;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

public class XSLTProcessor {
	private TransformerFactory factory = TransformerFactory.newInstance();

	/**
	 * Transforms xml with the style sheet and writes the result to the target.
	 */
	public void process(XSLTInputSource xml, XSLTInputSource stylesheet, XSLTResultTarget target) throws SAXException {
		try {
			factory.newTransformer(toSource(stylesheet)).transform(toSource(xml), new StreamResult(target.getByteStream()));
		}
		catch (TransformerException ex) {
			throw new SAXException(ex.getMessageAndLocation(), ex);
		}
	}

	/**
	 * Readies the processor for the next transformation. Each process call builds its own
	 * transformer, so no state is left to clear.
	 */
	public void reset() {
	}

	private static Source toSource(XSLTInputSource input) {
		if (input.getNode() != null) {
			return new DOMSource(input.getNode(), input.getSystemId());
		}
		StreamSource source = new StreamSource(input.getSystemId());
		if (input.getCharacterStream() != null) {
			source.setReader(input.getCharacterStream());
		}
		else if (input.getByteStream() != null) {
			source.setInputStream(input.getByteStream());
		}
		return source;
	}
}
