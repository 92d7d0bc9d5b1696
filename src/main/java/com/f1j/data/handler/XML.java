/*
 * Parses an XML byte stream into a DOM document and passes it to a DomDataAdapter sink, setting
 * the target ranges just around setDocument; any other sink type is rejected with an exception.
 */
package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DomDataAdapter;
import com.f1j.data.adapter.RangeSink;
import com.elrevia.util.F1Exception;

import java.io.InputStream;

import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xerces.parsers.DOMParser;

public class XML extends Handler {

	public void refresh(InputStream is, RangeSink sink, DataRange[] ranges) throws Exception {
		if (sink instanceof DomDataAdapter) {
			// create parser
			DOMParser parser = new DOMParser();
			// External general and parameter entities and external DTDs are turned off, so only
			// the given stream is read.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// parse input stream
			XSLTInputSource xmlInput = new XSLTInputSource(is);
			parser.parse(xmlInput);
			((DomDataAdapter)sink).setRanges(ranges);
			((DomDataAdapter)sink).setDocument(parser.getDocument());
			((DomDataAdapter)sink).clearRanges();
		} else {
			throw new F1Exception((short) 58);
		}
	}
}
