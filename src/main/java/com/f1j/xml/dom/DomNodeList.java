/*
 * Wraps a DOM NodeList. item builds a new wrapper on each call: a DomElement for element nodes,
 * and a plain DomNode for anything else, including text.
 */
package com.f1j.xml.dom;

import com.elrevia.util.Obj;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomNodeList extends Obj implements XmlNodeList {
	
	public NodeList nodeList;

	public DomNodeList(NodeList nodeList) {
		this.nodeList = nodeList;
	}

	public int getLength() {
		return nodeList.getLength();
	}

	public XmlNode item(int index) {
		Node item = nodeList.item(index);
		if (item instanceof Element) {
			return new DomElement((Element)item);
		}
		else {
			return new DomNode(item);
		}
	}

}
