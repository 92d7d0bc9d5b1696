/*
 * Forwards each parse event to every range held, in array order, by casting it to DataRangeImpl
 * and calling the method of the same name. setRanges must come before the first event and
 * clearRanges after the last; the handler refresh methods keep that order.
 */
package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

public class RangeSinkImpl extends Obj implements RangeSink {

	/**
	 * Kept by reference, not copied; null before setRanges and after clearRanges, when any event
	 * method throws NullPointerException.
	 */
	protected DataRange[] ranges;

	public void clearRanges() {
		ranges = null;
	}

	/**
	 * An exception from one range stops the loop, so later ranges miss the event while earlier
	 * ones already have it.
	 */
	public void endCell() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).endCell();	
	}

	public void endColumnName() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).endColumnName();	
	}

	public void endRange() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).endRange();	
	}

	public void endRow() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).endRow();	
	}

	/**
	 * A range that is not a DataRangeImpl throws ClassCastException here, after earlier ranges
	 * already got the value.
	 */
	public void setCell(double number) throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).setCell(number);	
	}

	public void setCell(String string) throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).setCell(string);	
	}

	public void setCell(boolean oleBoolean) throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).setCell(oleBoolean);	
	}

	public void setColumnName(String name) throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).setColumnName(name);	
	}

	public void setRanges(DataRange[] ranges) { 
		this.ranges = ranges;
	}

	public void startCell() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).startCell();	
	}

	public void startColumnName() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).startColumnName();	
	}

	public void startRange() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).startRange();	
	}

	public void startRow() throws F1Exception {
		for (int i = 0; i < ranges.length; i++) 
			((DataRangeImpl)ranges[i]).startRow();	
	}

}
