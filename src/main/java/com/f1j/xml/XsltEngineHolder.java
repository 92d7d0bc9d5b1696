package com.f1j.xml;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;
import com.f1j.xml.xslt.XsltProcessor;

/**
 * Holds an {@link com.f1j.xml.xslt.XsltProcessor XsltProcessor} for reuse.
 */
public class XsltEngineHolder extends Obj {
	private XsltProcessor processor;

	/**
	 * Creates and initializes an instance of
	 * {@link com.f1j.xml.xslt.XsltProcessor XsltProcessor}.
	 */
	public XsltEngineHolder() throws F1Exception {
		try {
			processor = (XsltProcessor)Class.forName(Mapper.m_strMap[56])
					.newInstance();
		}
		catch (Throwable ex) {
			// newInstance passes on the processor's own F1Exception unwrapped
			if (ex instanceof F1Exception) {
				throw (F1Exception) ex;
			}
			throw new F1Exception((short) 1);
		}
	}

	/**
	 * Returns the underlying
	 * {@link com.f1j.xml.xslt.XsltProcessor XsltProcessor}.
	 */
	public XsltProcessor getProcessor() {
		return processor;
	}

}
