/*
 * Marks a wrapped DOM Text node as XmlText and adds no behavior.
 */
package com.f1j.xml.dom;

import org.w3c.dom.Text;

public class DomText extends DomNode implements XmlText {

	public DomText(Text text) {
		super(text);
	}

}
