/*
 * Node with typed attribute setters for int, String and boolean values.
 */
package com.f1j.xml.dom;

public interface XmlElement extends XmlNode {
	public void setAttribute(String name, int value);

	public void setAttribute(String name, String value);

	public void setAttribute(String name, boolean value);

}
