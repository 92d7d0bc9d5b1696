/*
 * Extends the parse-event interface with setting and clearing the target ranges.
 */
package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeIterator;

public interface RangeSink extends DataRangeIterator {
	public void clearRanges();

	public void setRanges(DataRange[] ranges);
}
