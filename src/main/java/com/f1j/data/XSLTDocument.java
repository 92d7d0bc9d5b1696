package com.f1j.data;

import java.net.MalformedURLException;

/**
 * Interface used to specify an XSLT document's location and content. 
 * When using XSLT to transform XML into an Excel file, you have a 
 * choice of specifying the location of the document or pass the document's 
 * content.
 */
public interface XSLTDocument
{
	/** SourceType constants. */
	public static final short	eSourceNone		= 0;
	/**
	 * Content is held in a StringBuffer and returned by getDocument. In the implementation,
	 * setDocument sets this type itself, and the buffer is read when the input source is built.
	 */
	public static final short	eSourceBuffer	= 1;
	public static final short	eSourceURL		= 2;


/**
 * Get the content of the XSLT document as a StringBuffer, if the XSLT document content 
 * was previously specified.  Return null otherwise.
 * @return contents of an XSLT document
 */
	public StringBuffer getDocument();

/**
 * Get the URL of the XSLT document, if one was previously specified.
 * return null otherwise.
 * @return the URL of an XSLT document
 */
	public String getDocumentPath();

/**
 * Get the path and filename of an error log for XSLT, if a path and 
 * filename were previously specified.  Return null otherwise.
 * @return the path and file name of the log file for reporting XSLT errors
 */
	public String getLogFilePath();

/**
 * Get the location of the XSLT document. For example, the document you specify 
 * by passing a StringBuffer or specifying a URL.  See the SourceType constants.
 * @return the type of XSLT document location specified
 */
	public short getSourceType();

/**
 * Pass the content of an XSLT document.
 * @param content contents of an XSLT document
 */
	public void setDocument(StringBuffer content);

/**
 * Pass a valid URL for the XSLT document.
 * * e.g. <code> "file:///C:/temp/file.xsl"</code>,
 * N.B: use forward slashes.
 * 
 * If not a valid URL then try prepending URL element.
 * e.g. <code> "file:///"+"C:/temp/file.xsl" </code>
 * @param uri the URL or file path of the XSLT document
 */
	public void setDocumentPath(String uri) throws MalformedURLException;

/**
 * Pass the full path and filename of a log file.  The Xalan XSLT processor 
 * reports errors in the XSLT document to this file.
 * @param logFile the path and file name of the log file
 */
	public void setLogFilePath(String logFile);

/**
 * Pass an enumerated value representing one of the three document location sources.  
 * Default to eSourceNone.  See SourceType constants.
 * @param sourceType the document location source
 */
	public void setSourceType(short sourceType);
}
