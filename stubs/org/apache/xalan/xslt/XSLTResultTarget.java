/*
 * Stand-in for the old Xalan 1 class org.apache.xalan.xslt.XSLTResultTarget, which no registry
 * serves. Own code written from this project's callers: the byte stream a transformation writes
 * to.
 */
package org.apache.xalan.xslt;

import java.io.OutputStream;

public class XSLTResultTarget {
	private OutputStream byteStream;

	public XSLTResultTarget(OutputStream byteStream) {
		this.byteStream = byteStream;
	}

	public OutputStream getByteStream() {
		return byteStream;
	}
}
