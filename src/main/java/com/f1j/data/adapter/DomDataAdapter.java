package com.f1j.data.adapter;

import com.f1j.data.DataRangeImpl;
import com.f1j.data.RangeXmlReader;
import com.f1j.data.XSLTDocument;
import com.f1j.data.XSLTDocumentImpl;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xalan.xslt.XSLTProcessor;
import org.apache.xalan.xslt.XSLTProcessorFactory;
import org.apache.xalan.xslt.XSLTResultTarget;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The sink the data sources hand to their handlers. Besides passing each event on to the ranges,
 * it fills the ranges from a parsed XML document, which RangeXmlReader reads as range data: a
 * range whose XSLT document is set reads what its style sheet makes of the document, the others
 * read the document as it is.
 */
public class DomDataAdapter extends RangeSinkImpl {

	public void setDocument(Document document) throws Exception {
		RangeXmlReader reader = new RangeXmlReader();
		ObjArrayList plainRanges = new ObjArrayList();
		for (int i = 0; i < ranges.length; i++) {
			DataRangeImpl range = (DataRangeImpl) ranges[i];
			XSLTDocumentImpl xslt = (XSLTDocumentImpl) range.getXSLTDocument();
			// An XSLT document whose source type is eSourceNone counts as no style sheet, so its
			// range reads the document as it is. Each styled range gets its own transformation of
			// the document.
			if (xslt != null && xslt.getSourceType() != XSLTDocument.eSourceNone) {
				reader.readDocument(transform(document, xslt), range);
			} else {
				plainRanges.add(range);
			}
		}
		// The plain ranges are read together in one call, after every styled range. With none, the
		// untransformed document is not read at all.
		if (plainRanges.size > 0) {
			reader.readDocumentRanges(document, plainRanges);
		}
	}

	/**
	 * A failed transformation is reported to the XSLT document's log file, when one is set, and
	 * fails with error 61.
	 */
	private Document transform(Document document, XSLTDocumentImpl xslt) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			XSLTProcessor processor = XSLTProcessorFactory.getProcessorUsingLiaisonName(
				"org.apache.xalan.xpath.xdom.XercesLiaison");
			// The style sheet's output is collected in memory and then parsed again into a new DOM
			// document.
			processor.process(new XSLTInputSource(document), xslt.getInputSource(), new XSLTResultTarget(out));
		}
		catch (SAXException ex) {
			log(xslt.getLogFilePath(), ex.getMessage());
			throw new F1Exception((short) 61);
		}
		// Only transformation errors are logged; an error parsing the output passes straight to
		// the caller.
		DOMParser parser = new DOMParser();
		parser.parse(new XSLTInputSource(new ByteArrayInputStream(out.toByteArray())));
		return parser.getDocument();
	}

	private void log(String logFilePath, String message) throws IOException {
		// With no log path, or an empty one, the message is dropped and no file is written.
		if (logFilePath != null && logFilePath.length() > 0) {
			// The true argument appends, so earlier messages in the file are kept.
			FileWriter writer = new FileWriter(logFilePath, true);
			try {
				writer.write(message + System.getProperty("line.separator"));
			}
			finally {
				writer.close();
			}
		}
	}
}
