package com.f1j.data.source;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.adapter.RangeSink;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.ResultSet;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

/**
 * Shared state for data sources: the registered ranges, the chosen handler and the refresh flags.
 */
public abstract class BaseDataSource extends Obj implements Source {


	/**
	 * List containing all ranges which use data from this DataSource.
	 */
	private ObjArrayList rangeList = new ObjArrayList();

	/**
	 * Defines which type of DataHandler is used for refreshes.
	 */
	private int dataHandlerType;

	/**
	 * Used during refreshes.
	 */
	private Handler dataHandler;

	/**
	 * Available handlers, indexed by handler type.
	 */
	private Handler[] dataHandlers;

	/**
	 * Name assigned by the application; used with the Workbook level name
	 * table.
	 */
	private String name;

	/**
	 * Indicates whether refreshes can be done in the background; that is, the
	 * application can process other events first.
	 */
	private boolean enableBackgroundRefresh = true;

	/**
	 * Indicates whether a refresh request should be made upon file opening.
	 */
	private boolean enableRefreshOnFileOpen = false;

	/**
	 * Indicates whether this DataSource should be removed before saving.
	 */
	private boolean enableSourceRemovalBeforeSave = false;

	/**
	 * Identifies the code page of the data being handled by this DataSource.
	 */
	private short codePage;

	public BaseDataSource(String name) {
		super();
		this.name = name;

		// Slots are indexed by handler type; slots 1 and 3 may stay null when their classes cannot
		// be loaded.
		dataHandlers = new Handler[5];
		dataHandlers[0] = new ResultSet();
		dataHandlers[2] = new DelimitedText();
		dataHandlers[4] = new PositionalText();
		// The XML handler is optional and stays null if it cannot be created
		try {
			dataHandlers[3] = (Handler) Obj.getMapperInstance((short) 50, new Object[0]);
		} catch (Throwable t) {
			dataHandlers[3] = null;
		}
		// The ADO handler is only available if its class can be loaded
		try {
			Class ado = Class.forName("com.f1j.data.handler.ADOResultSet");
			dataHandlers[1] = (Handler) ado.newInstance();
		} catch (Throwable t) {
			dataHandlers[1] = null;
		}
	}

	/**
	 * Ensures that the name parameter is unique in the DataSource name map.
	 * 
	 * @param name New name to check for availability
	 * @throws F1Exception
	 */
	private void checkNameAvailable(String name) throws F1Exception {
		// Without a registered range there is no book to reach, so the name is not checked at all.
		if(((ObjArrayList) rangeList).size > 0) {
			DataSourceCollectionImpl dataSourceCollection = (DataSourceCollectionImpl)((DataRangeImpl)((ObjArrayList) rangeList).items[0]).getBook().getDataSourceCollection();
			dataSourceCollection.checkIfNameExists(name);
		}
	}

	/**
	 * Returns the code page used for conversion of bytes to characters while
	 * performing a refresh.
	 * 
	 * @return the code page
	 */
	public short getCodePage() {
		return this.codePage;
	}

	/**
	 * Returns this DataSource's current data handler.
	 * 
	 * @return handler the <code>Handler</code> used for refreshes.
	 */
	public Handler getDataHandler() {
		return this.dataHandler;
	}

	/**
	 * Returns an <code>int</code> indicating which data handler is used for
	 * refreshes.
	 * 
	 * @return <code>int</code> value that indicates which handler is used.
	 */
	public int getDataHandlerType() {
		return this.dataHandlerType;
	}

	/**
	 * Returns an array of <code>DataRange</code>s that are using this
	 * DataSource's data.
	 * 
	 * @return <code>DataRange</code> array of DataRanges using this
	 *         DataSource's data
	 */
	public DataRange[] getDataRanges() {
		// Returns a new array each call, so callers may change it without touching the list.
		DataRange[] ret = new DataRange[((ObjArrayList) rangeList).size];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (DataRange) ((ObjArrayList) rangeList).items[i];
		}

		return ret;
	}

	/**
	 * Returns this DataSource's name.
	 * 
	 * @return the name of this DataSource
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Refreshes every registered data range.
	 * 
	 * @throws F1Exception
	 */
	public void refreshRanges() throws F1Exception {
		Obj[] data = ((ObjArrayList) rangeList).items;
		int rangeCount = ((ObjArrayList) rangeList).size;
		DataRangeImpl range;

		for (int r = 0; r < rangeCount; ++r) {
			range = (DataRangeImpl) data[r];
			range.refreshData();
		}
	}

	/**
	 * Returns <code>true</code> if you are allowed to refresh in the
	 * background.
	 * 
	 * @return <code>true</code> if background refreshes are allowed.
	 */
	public boolean isEnableBackgroundRefresh() {
		return this.enableBackgroundRefresh;
	}

	/**
	 * Returns a flag indicating whether or not this DataSource will refresh
	 * when a file is opened.
	 * 
	 * @return <code>true</code> if a RefreshOnFileOpen request should be made
	 *         for this DataSource.
	 */
	public boolean isEnableRefreshOnFileOpen() {
		return this.enableRefreshOnFileOpen;
	}

	/**
	 * Returns a flag indicating whether or not this DataSource will be removed
	 * before saving.
	 * 
	 * @return <code>true</code> if this DataSource is removed before save.
	 */
	public boolean isEnableSourceRemovalBeforeSave() {
		return this.enableSourceRemovalBeforeSave;
	}

	/**
	 * Returns <code>true</code> if the input <code>DataRange</code> is
	 * registered with this DataSource.
	 * 
	 * @param range <code>DataRange</code> to check
	 * @return <code>true</code> only if 'range' is registered
	 */
	public boolean isListening(DataRange range) {

		Obj[] data = ((ObjArrayList) rangeList).items;
		int rangeCount = ((ObjArrayList) rangeList).size;
		DataRange _range;

		for (int r = 0; r < rangeCount; ++r) {
			_range = (DataRange) data[r];

			if (_range == range) {
				return true;
			}

		}

		return false;
	}

	public abstract void refresh(Handler handler,
			RangeSink rangeSink) throws Exception ;
	
	/**
	 * Registers a <code>DataRange</code> as a user of this DataSource's data.
	 * 
	 * @param range <code>DataRange</code> to register
	 */
	public void registerDataRangeListener(DataRange range) {
		rangeList.add((Obj) range);
	}

	/**
	 * Sets the code page used for conversion of bytes to characters while
	 * performing a refresh.
	 * 
	 * @param codePage identifies the code page of characters that will be
	 * converted from bytes.
	 */
	public void setCodePage(short codePage) {
		this.codePage = codePage;
	}

	/**
	 * Sets an <code>int</code> indicating which data handler is used for
	 * refreshes.
	 * 
	 * @param handler <code>int</code> value that indicates which handler to
	 *        use.
	 * @throws F1Exception if the XML handler is requested but unavailable
	 */
	public void setDataHandler(int handler) throws F1Exception {
		// Only a missing type 3 handler is rejected; choosing type 1 when absent leaves a null
		// handler, and an index outside 0..4 throws.
		if ((dataHandlers[handler] == null) && (handler == 3)) {
			throw new F1Exception((short) 58);
		}
		this.dataHandler = dataHandlers[handler];
		this.dataHandlerType = handler;

	}

	/**
	 * Sets the flag indicating whether or not this DataSource will refresh in
	 * the background.
	 * 
	 * @param refresh <code>true</code> if fresh requests are to be done in the
	 *        background.
	 */
	public void setEnableBackgroundRefresh(boolean refresh) {
		this.enableBackgroundRefresh = refresh;
	}

	/**
	 * Sets the flag indicating whether or not this DataSource will refresh
	 * when a file is opened.
	 * 
	 * @param refresh <code>true</code> enables RefreshOnFileOpen request for
	 * this DataSource.
	 */
	public void setEnableRefreshOnFileOpen(boolean refresh) {
		this.enableRefreshOnFileOpen = refresh;
	}

	/**
	 * Sets the flag indicating whether or not this DataSource will be removed
	 * before saving.
	 * 
	 * @param remove <code>true</code> causes this DataSource to be removed
	 * before save.
	 */
	public void setEnableSourceRemovalBeforeSave(boolean remove) {
		this.enableSourceRemovalBeforeSave = remove;
	}

	/**
	 * Sets the name of the DataSource for use with the Workbook level name
	 * table.
	 * 
	 * @param name Name of <code>DataSource</code>
	 * @throws F1Exception Thrown when the name is already in use.
	 */
	public void setName(String name) throws F1Exception {
		// The comparison ignores case, so renaming "Data" to "DATA" keeps the old name and skips
		// the check.
		if (name.equalsIgnoreCase(this.name) == false) {
			checkNameAvailable(name);
			this.name = name;
		}
	}

	/**
	 * Removes a <code>DataRange</code> from the users of this DataSource's
	 * data.
	 * 
	 * @param range <code>DataRange</code> to unregister
	 */
	public void unregisterDataRangeListener(DataRange range) {
		// Removing only registered ranges keeps the list untouched for unknown ones.
		if (isListening(range)) {
			rangeList.remove((Obj) range);
		}
	}
}
