/*
 * Holds a book's data sources in a RecordList and creates them by driver type after a
 * case-insensitive name check. Each new source takes its code page from the book's group. Lookups
 * go by exact name or by the data range a source listens to. Refreshing passes each source its own
 * data handler together with one shared RangeSink.
 */
package com.f1j.data;

import java.lang.reflect.Constructor;

import com.f1j.data.adapter.RangeSink;
import com.f1j.data.adapter.RangeSinkImpl;
import com.f1j.data.source.BaseDataSource;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;
import com.elrevia.util.RecordList;

public class DataSourceCollectionImpl extends RecordList implements DataSourceCollection
{

	public static final short kMaxDataSources = 256;
	public static final short kBasic = 0;
	public static final short kXSLT = 1;
	
	/**
	 * Sink handed to every refresh call. It comes from the mapper, or is a RangeSinkImpl if that
	 * lookup throws anything.
	 */
	private RangeSink adapter;
	private BookImpl book;

	/**
	 * Leaves book null. Only the public constructor sets it, and factory dereferences it.
	 */
	private DataSourceCollectionImpl()
	{
		super(DataSourceCollectionImpl.kMaxDataSources);

		try
		{
			adapter = (RangeSink) Obj.getMapperInstance((short) 52, new Object[] {});
		}
		catch (Throwable e)
		{
			adapter = new RangeSinkImpl(); // fall back when the mapped sink cannot be loaded
		}
	}

	public DataSourceCollectionImpl(BookImpl book)
	{
		this();

		this.book = book;
	}

	public void checkIfNameExists(String name) throws F1Exception
	{
		//check for empty name
		if (name.trim().length() == 0)
		{
			throw new F1Exception((short) 31);
		}
		String[] names = getNames();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].equalsIgnoreCase(name)) //case insensitive
				{
					throw new F1Exception((short) 57);
				}
			}
		}
		return;
	}
	
	public void delete(Source dataSource)
	{
		super.remove((Obj) dataSource);
	}

	/** 
	* 
	* Adds the data source to the collection.
	*/
	public Source factory(String name, int driverType) throws F1Exception {
		
		Source dataSource = null;
		
		checkIfNameExists(name);
		switch (driverType)
		{
			case kJDBC : {
				dataSource = new JDBC(name, book);
				break;
			}
			
		// getConstructor needs the exact parameter classes, here String and the runtime class of
		// book. Any failure in loading or constructing leaves dataSource null.
		case kODBC :
			{
			// the ODBC source class is loaded by name through the mapper
			   try {
				Class[] classarray = { name.getClass(), book.getClass() };
				Constructor constructor = Class.forName(Mapper.m_strMap[53]).getConstructor(classarray);
				Object[] argumentarray = { name, book };

				dataSource = (Source) constructor.newInstance(argumentarray);

			    }
			    catch (Throwable e)
			    {
			    }
				break;
			}

		case kFile :
			{ dataSource = new File(name);
				break;
			}

		case kInputStream :
				 dataSource = new InputStream(name);
			{
				break;
			}
		}

		// Driver types with no case, and a failed ODBC load, leave dataSource null. Nothing is
		// then added, and null is returned.
		if (dataSource != null)
		{
			dataSource.setCodePage(book.getGroup().getCharset()); // inherit the code page from the book's group
			super.add((Obj) dataSource);
		}

		return dataSource;
	}

	/**
	 * Returns the first source whose isListening accepts the range. DataRangeCollectionImpl.delete
	 * uses this to unhook a deleted range.
	 */
	public Source find(DataRange dataRange)
	{
		Obj[] A = super.items;
		int bEnd = super.size;
		for (int j = 0; j < bEnd; j++)
		{
			if (((BaseDataSource) A[j]).isListening(dataRange))
			{
				return (Source) A[j];
			}
		}
		return null;
	}
	
	/**
	 * Matches case-sensitively, unlike checkIfNameExists. With "Sales" stored, find("sales")
	 * returns null while factory("sales", ...) throws.
	 */
	public Source find(String name)
	{
		Obj[] A = super.items;
		int bEnd = super.size;
		for (int j = 0; j < bEnd; j++)
		{
			if (((BaseDataSource) A[j]).getName().equals(name))
			{
				return (Source) A[j];
			}
		}
		return null;
	}

	/**
	 * An empty collection gives a zero-length array, whereas getNames gives null.
	 */
	public Source[] get()
	{
		Obj[] A = super.items;
		Source[] dataSources  = new Source[super.size];

		for (int i = 0, cnt = super.size; i < cnt; i++)
		{
			dataSources[i] = (BaseDataSource) A[i];
		}

		return dataSources;
	}

	public String[] getNames()
	{
		Obj[] A = super.items;
		int count = super.size;
		String[] names = null;

		if (count > 0)
		{
			names = new String[count];
			for (int i = 0; i < count; i++)
			{
				names[i] = ((BaseDataSource) A[i]).getName();
			}
		}

		return names;
	}

	// cold reinitialization of all the datasources with datasets
	public void initialize() throws F1Exception {
		// Unlike refresh, this calls refreshRanges on each source and passes no data handler or
		// sink.
		Obj[] A = super.items;
		int bEnd = super.size;

		for (int j = 0; j < bEnd; j++) {
			((BaseDataSource) A[j]).refreshRanges();
		}
	}
	
	// refresh all the datasources with dataset
	public void refresh() throws Exception {
		// Sources refresh in list order, each with its own data handler and the shared sink. An
		// exception from one stops the loop, so later sources are not refreshed.
		Obj[] A = super.items;
		int bEnd = super.size;

		if (bEnd > 0) {
			for (int j = 0; j < bEnd; j++) {
				Source dataSource = (Source) A[j];

				dataSource.refresh(dataSource.getDataHandler(), adapter);
			}

		}
	}
	
	// refresh specific datasource with dataset
	public void refresh(Source dataSource) throws Exception
	{
		dataSource.refresh( dataSource.getDataHandler(), adapter);
	}
}
