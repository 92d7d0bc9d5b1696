/*
 * Adds attribute access to a wrapped DOM Element. The int and boolean setters convert with
 * String.valueOf and delegate to the String setter, so setAttribute("n", 5) stores "5" and true
 * stores "true".
 */
package com.f1j.xml.dom;

import org.w3c.dom.Element;

public class DomElement extends DomNode implements XmlElement {

	public DomElement(Element elem) {
		super(elem);
	}

	public Element getElement() {
		return (Element)node;
	}

	public String getAttribute(String name){
		return getElement().getAttribute(name);
	}

	public void setAttribute(String name,int value){
		setAttribute(name,String.valueOf(value));
	}

	public void setAttribute(String name,String value){
		getElement().setAttribute(name,value);
	}

	public void setAttribute(String name,boolean value){
		setAttribute(name,String.valueOf(value));
	}

}
