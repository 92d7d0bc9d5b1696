/*
 * Document-level contract: a factory for elements and text nodes, plus serialization to a stream.
 */
package com.f1j.xml.dom;

import java.io.OutputStream;

public interface XmlDocument extends XmlNode {
	
	public void write(OutputStream stream);

	public XmlElement createElement(java.lang.String tagName);

	public XmlText createTextNode(java.lang.String data);

}
