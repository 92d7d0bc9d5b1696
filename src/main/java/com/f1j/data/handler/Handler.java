package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.RangeSink;
import com.f1j.io.ConvertingCharSource;
import com.elrevia.util.F1Exception;

import java.io.InputStream;
import java.io.Reader;

/**
 * An abstract class for handling input streams.
 */
public abstract class Handler {
	public static final short kJDBCResultSet	= 0;
	public static final short kADOResultSet		= 1;
	public static final short kDelimitedText	= 2;
	public static final short kXML				= 3;
	public static final short kPositionalText	= 4;
	
	/**
	 * Refreshes a character source.
	 * 
	 * @param r				a converting character source
	 * @param ranges		an array of DataRange objects
	 * @param sink			a data range adapter
	 * @exception			java.lang.Exception
	 */
	public void refresh(ConvertingCharSource r, RangeSink sink, DataRange[] ranges)
														throws Exception {
		// Subclasses override only the source types they support; the rest fail with this error
		// code.
		throw new F1Exception((short) 59);
	}
	
	/**
	 * Refreshes an input stream.
	 * 
	 * @param is			an input stream
	 * @param ranges		an array of DataRange objects
	 * @param sink			a data range adapter
	 * @exception			java.lang.Exception
	 */
	public void refresh(InputStream is, RangeSink sink, DataRange[] ranges)
															throws Exception {
		throw new F1Exception((short) 59);
	}	
	
	/**
	 * Refreshes a reader.
	 * 
	 * @param r				a reader
	 * @param ranges		an array of DataRange objects
	 * @param sink			a data range adapter
	 * @exception			java.lang.Exception
	 */
	public void refresh(Reader r, RangeSink sink, DataRange[] ranges)
														throws Exception {
		throw new F1Exception((short) 59);
	}
	
	/**
	 * Refreshes a SQL ResultSet.
	 * 
	 * @param rs			a ResultSet
	 * @param ranges		an array of DataRange objects
	 * @param sink			a data range adapter
	 * @exception			java.lang.Exception
	 */
	public void refresh(java.sql.ResultSet rs, RangeSink sink, DataRange[] ranges)
														throws Exception {
		throw new F1Exception((short) 59);
	}
}
