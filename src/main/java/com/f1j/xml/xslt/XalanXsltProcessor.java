package com.f1j.xml.xslt;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.f1j.xml.dom.DomDocument;
import com.f1j.xml.dom.XmlDocument;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xalan.xslt.XSLTProcessor;
import org.apache.xalan.xslt.XSLTProcessorFactory;
import org.apache.xalan.xslt.XSLTResultTarget;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * An XSLT compiler and processor implementing the
 * {@link com.f1j.xml.xslt.XsltProcessor XsltProcessor} interface.
 */
public class XalanXsltProcessor extends Obj implements
		XsltProcessor {

	// The Xalan Xslt processor.
	private XSLTProcessor processor;

	public XalanXsltProcessor() throws F1Exception {
		try {
			processor = XSLTProcessorFactory.getProcessorUsingLiaisonName(
				"org.apache.xalan.xpath.xdom.XercesLiaison");
		}
		catch (SAXException ex) {
			throw new F1Exception((short) 58);
		}
	}

	/**
	 * Creates and returns an XML document that can used as input data for a
	 * transformation.
	 *
	 * @return The XML document created.
	 */
	public XmlDocument createDocument() {
		return new DomDocument(new DocumentImpl());
	}

	/**
	 * Transforms the input XML document using the specified stylesheet and
	 * writes the results to the specified output stream.
	 *
	 * @param xml The input XML document.
	 * @param stylesheet The stylesheet that specifies the type of
	 * transformation.
	 * @param out The OutputStream for writing the output XML document.
	 */
	public void transform(XmlDocument xml,InputStream stylesheet,OutputStream out) throws F1Exception {
		Document document = ((DomDocument)xml).getDocument();
		process(new XSLTInputSource(document),new XSLTInputSource(stylesheet),new XSLTResultTarget(out));
	}

	// Performs the transformation
	private void process(XSLTInputSource xml,XSLTInputSource stylesheet,XSLTResultTarget out) throws F1Exception {
		try {
			processor.process(xml,stylesheet,out);
			processor.reset();
		}
		catch (SAXException ex) {
			throw new F1Exception((short) 61);
		}
	}

}
