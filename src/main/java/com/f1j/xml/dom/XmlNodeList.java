/*
 * Indexed, read-only view of child nodes with a length.
 */
package com.f1j.xml.dom;

public interface XmlNodeList {
	int getLength();

	XmlNode item(int index);

}
