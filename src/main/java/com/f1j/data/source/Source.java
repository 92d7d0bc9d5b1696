package com.f1j.data.source;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.RangeSink;
import com.f1j.data.handler.Handler;
import com.elrevia.util.F1Exception;

/**
 * A named data source that feeds registered data ranges through a handler.
 */
public interface Source {
	/**
	 * Returns the code page used for conversion of bytes to characters while
	 * performing a refresh.
	 * 
	 * @return the code page
	 */
	public short getCodePage();

	/**
	 * Returns this DataSource's current data handler.
	 * 
	 * @return handler the <code>Handler</code> used for refreshes.
	 */
	public Handler getDataHandler();

	/**
	 * Returns an <code>int</code> indicating which data handler is used for
	 * refreshes.
	 * 
	 * @return <code>int</code> value that indicates which handler is used.
	 */
	public int getDataHandlerType();

	/**
	 * Returns an array of <code>DataRange</code>s that are using this
	 * DataSource's data.
	 * 
	 * @return <code>DataRange</code> array of DataRanges using this
	 *         DataSource's data
	 */
	public DataRange[] getDataRanges();

	/**
	 * Returns this DataSource's name.
	 * 
	 * @return the name of this DataSource
	 */
	public String getName();

	/**
	 * Returns <code>true</code> if you are allowed to refresh in the
	 * background.
	 * 
	 * @return <code>true</code> if background refreshes are allowed.
	 */
	public boolean isEnableBackgroundRefresh();

	/**
	 * Returns a flag indicating whether or not this DataSource will refresh
	 * when a file is opened.
	 * 
	 * @return <code>true</code> if a RefreshOnFileOpen request should be made
	 *         for this DataSource.
	 */
	public boolean isEnableRefreshOnFileOpen();

	/**
	 * Returns a flag indicating whether or not this DataSource will be removed
	 * before saving.
	 * 
	 * @return <code>true</code> if this DataSource is removed before save.
	 */
	public boolean isEnableSourceRemovalBeforeSave();

	/**
	 * Returns <code>true</code> if the input <code>DataRange</code> is
	 * registered with this DataSource.
	 * 
	 * @param range <code>DataRange</code> to check
	 * @return <code>true</code> only if 'range' is registered
	 */
	public boolean isListening(DataRange range);

	/**
	 * Refreshes this DataSource's DataRanges.
	 * 
	 * @param dataHandler Object handling data that results from refresh
	 * @param rangeSink Object receiving data from refresh handler
	 * @throws Exception
	 */
	public void refresh(Handler dataHandler, RangeSink rangeSink) throws Exception;

	/**
	 * Registers a <code>DataRange</code> as a user of this DataSource's data.
	 * 
	 * @param range <code>DataRange</code> to register
	 */
	public void registerDataRangeListener(DataRange range);

	/**
	 * Sets the code page used for conversion of bytes to characters while
	 * performing a refresh.
	 * 
	 * @param codePage identifies the code page of characters that will be
	 * converted from bytes.
	 */
	public void setCodePage(short codePage);

	/**
	 * Sets an <code>int</code> indicating which data handler is used for
	 * refreshes.
	 * 
	 * @param handler <code>int</code> value that indicates which handler to
	 * use.
	 * @throws F1Exception
	 */
	public void setDataHandler(int handler) throws F1Exception;

	/**
	 * Sets the flag indicating whether or not this DataSource will refresh in
	 * the background.
	 * 
	 * @param refresh <code>true</code> if fresh requests are to be done in the
	 * background.
	 */
	public void setEnableBackgroundRefresh(boolean refresh);

	/**
	 * Sets the flag indicating whether or not this DataSource will refresh
	 * when a file is opened.
	 * 
	 * @param refresh <code>true</code> enables RefreshOnFileOpen request for
	 * this DataSource.
	 */
	public void setEnableRefreshOnFileOpen(boolean refresh);

	/**
	 * Sets the flag indicating whether or not this DataSource will be removed
	 * before saving.
	 * 
	 * @param remove <code>true</code> causes this DataSource to be removed
	 * before save.
	 */
	public void setEnableSourceRemovalBeforeSave(boolean remove);

	/**
	 * Sets the name of the DataSource for use with the Workbook level name
	 * table.
	 * 
	 * @param name Name of <code>DataSource</code>
	 * @throws F1Exception Thrown when the name is already in use.
	 */
	public void setName(String name) throws F1Exception;

	/**
	 * Removes a <code>DataRange</code> from the users of this DataSource's
	 * data.
	 * 
	 * @param range <code>DataRange</code> to unregister
	 */
	public void unregisterDataRangeListener(DataRange range);
}
