/*
 * Stand-in for the old Xalan 1 class org.apache.xalan.xslt.XSLTProcessorFactory, which no registry
 * serves. Own code written from this project's callers. The processor hands its work on to the
 * JDK's javax.xml.transform, which reads any DOM, so the liaison (the DOM binding the old API
 * chose by class name) needs no loading.
 */
package org.apache.xalan.xslt;

import org.xml.sax.SAXException;

public class XSLTProcessorFactory {
	public static XSLTProcessor getProcessorUsingLiaisonName(String liaisonClassName) throws SAXException {
		// Ignores the liaison name, unlike Xalan 1, which throws when that class cannot be loaded.
		return new XSLTProcessor();
	}
}
