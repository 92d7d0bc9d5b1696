/*
 * Minimal node contract: attribute read, child listing and child appending.
 */
package com.f1j.xml.dom;

public interface XmlNode {
	public String getAttribute(String str);

	public XmlNodeList getChildren();

	public void appendChild(XmlNode node);

}
