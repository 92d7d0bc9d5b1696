package com.f1j.data;

import com.f1j.data.source.Source;
import com.elrevia.util.F1Exception;

public interface DataSourceCollection
{
	
	/**
	 * Driver type codes for factory. The shown implementation builds only JDBC, ODBC, File and
	 * InputStream sources and returns null for the rest.
	 */
	public static final short kJDBC = 0;
	public static final short kODBC = 1;
	public static final short kFile = 2;
	public static final short kJMS = 3;
	public static final short kInfoBus = 4;
	public static final short kInputStream = 5;
	public static final short kURL = 6;
	
	
	public Source factory(String name, int dirverType) throws F1Exception; // add an element

	public void delete(Source dataSource); // delete Source object

	public Source find(String name); // given a name, look for the data source

	/**
	 * Returns the first source listening to the range, or null.
	 */
	public Source find(DataRange dataRange); // given a dataRange, look for the data source
	
	public Source[] get(); // get all data sources
	
	public String[] getNames(); // get the names associated with each data source

	
	public void refresh() throws Exception;

	public void refresh(Source dataSource) throws Exception;

	}
