/*
 * Contract for an XSLT engine: it creates input documents and transforms one, using a stylesheet
 * stream, into an output stream.
 */
package com.f1j.xml.xslt;

import com.elrevia.util.F1Exception;
import com.f1j.xml.dom.XmlDocument;

import java.io.InputStream;
import java.io.OutputStream;

public interface XsltProcessor {
	XmlDocument createDocument();

	void transform(XmlDocument xml,InputStream stylesheet,OutputStream os) throws F1Exception;

}
