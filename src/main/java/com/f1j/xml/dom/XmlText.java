/*
 * Marker type for text nodes that declares no members of its own.
 */
package com.f1j.xml.dom;

public interface XmlText extends XmlNode {
	
}
