/*
 * Holds an XSLT stylesheet either as a text buffer or as a URL and turns the selected one into a
 * Xalan XSLTInputSource. sourceType decides which stored value getInputSource reads. setDocument
 * and setDocumentPath set both the value and the type, while setSourceType changes only the
 * selector.
 */
package com.f1j.data;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xalan.xslt.XSLTInputSource;

public class XSLTDocumentImpl implements XSLTDocument
{
	private String logFilePath;
	private short sourceType = eSourceNone;
	private StringBuffer document;
	private String documentPath;
	private URL documentUrl;
	
	/**
	 * A buffer source is read through a StringReader over the buffer's text as it is at call time.
	 * eSourceNone, or any other type value, yields null.
	 */
	public XSLTInputSource getInputSource()
	{
		XSLTInputSource source = null;
		if (sourceType == eSourceBuffer)
		{
			StringReader reader = new StringReader(document.toString());
			source = new XSLTInputSource(reader);
		}
		else if (sourceType == eSourceURL)
		{
			source = new XSLTInputSource(documentUrl.toExternalForm());
		}
		return source;
	}
	
/* (non-Javadoc)
 * @see com.f1j.data.XSLTDocument#getDocument()
 */
	public StringBuffer getDocument()
	{
		return document;
	}

	/* (non-Javadoc)
	 * @see com.f1j.data.XSLTDocument#getDocumentPath()
	 */
	public String getDocumentPath()
	{
		return documentPath;
	}

	/* (non-Javadoc)
	 * @see com.f1j.data.XSLTDocument#getLogFilePath()
	 */
	public String getLogFilePath()
	{
		return logFilePath;
	}

	/* (non-Javadoc)
	 * @see com.f1j.data.XSLTDocument#getSourceType()
	 */
	public short getSourceType()
	{
		return sourceType;
	}

	/* (non-Javadoc)
	 * @see com.f1j.data.XSLTDocument#setDocument(java.lang.StringBuffer)
	 */
	public void setDocument(StringBuffer document)
	{
		sourceType = eSourceBuffer;
		this.document = document;
	}

	/* (non-Javadoc)
	 * @see com.f1j.data.XSLTDocument#setDocumentPath(java.lang.String)
	 */
	public void setDocumentPath(String uri) throws MalformedURLException
	{
		documentPath = uri;
		sourceType = eSourceURL;
		try
		{
			documentUrl = new URL(uri);
		}
		catch(MalformedURLException ex)
		{
			String tmpStr = "file:///" + uri;
			documentUrl = new URL(tmpStr);  // prepend the file scheme
		}
		
		
	}

	/* (non-Javadoc)
	 * @see com.f1j.data.XSLTDocument#setLogFilePath(java.lang.String)
	 */
	public void setLogFilePath(String logFile)
	{
		this.logFilePath = logFile;
	}

	/* (non-Javadoc)
	 * @see com.f1j.data.XSLTDocument#setSourceType(short)
	 */
	public void setSourceType(short sourceType)
	{
		this.sourceType = sourceType;
	}

}
