/*
 * Passes an application-supplied java.io.InputStream to the handler as it was set, without opening
 * or closing it here.
 */
package com.f1j.data.source;

import com.f1j.data.adapter.RangeSink;
import com.f1j.data.handler.Handler;

public class InputStream extends BaseDataSource implements Source {
	private java.io.InputStream inputStream;

	public InputStream(String name) {
		super(name);
	}

	public java.io.InputStream getInputStream() {
		return this.inputStream;
	}

	/**
	 * The handler receives a snapshot array of the ranges registered at call time.
	 */
	public void refresh(Handler handler, RangeSink rangeSink) throws Exception {
		handler.refresh(this.inputStream, rangeSink, this.getDataRanges());
	}

	public void setInputStream(java.io.InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
