/*
 * Base wrapper holding a raw DOM node in a public field. appendChild unwraps the child, so the
 * child must be a DomNode, and getAttribute here returns null.
 */
package com.f1j.xml.dom;

import com.elrevia.util.Obj;

import org.w3c.dom.Node;

public class DomNode extends Obj implements XmlNode {
	public Node node;

	public DomNode(Node node) {
		this.node = node;
	}

	public String getAttribute(String name) {
		return null;
	}

	public XmlNodeList getChildren() {
		return new DomNodeList(node.getChildNodes());
	}

	public void appendChild(XmlNode child) {
		node.appendChild(((DomNode)child).node);
	}

}
