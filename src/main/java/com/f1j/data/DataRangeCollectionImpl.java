/*
 * Keeps one sheet's data ranges in a RecordList. factory checks the name against the ranges
 * already here, then builds and appends a range. delete removes the book's defined name and
 * unhooks the range from its data source under the book lock. move refreshes the range and, when
 * the target is another sheet, passes it to that sheet's collection before shifting it.
 */
package com.f1j.data;

import com.f1j.data.source.Source;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.RecordList;

public class DataRangeCollectionImpl extends RecordList implements DataRangeCollection
{
	SheetImpl sheet;

	public DataRangeCollectionImpl(SheetImpl sheet)
	{
		super(256);
		this.sheet = sheet;
	}

	/**
	 * Rejects blank names and any name matching an existing range regardless of case, so "Sales"
	 * blocks "SALES". getNames yields null when the collection is empty, which is why that result
	 * is checked for null.
	 */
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

	/**
	 * The defined name is built from the sheet name, "!" and the range name, e.g. "Sheet1!Sales".
	 * The list entry is removed only after the lock is released.
	 */
	public void delete(DataRange dataRange) throws F1Exception
	{
		sheet.getBook().getLock();
		try
		{
			sheet.getBook().deleteDefinedName(
				sheet.getName() + "!" + dataRange.getName());
				
			Source dataSource = sheet.getBook().getDataSourceCollection().find(dataRange);
			if (dataSource != null)
			{
				dataSource.unregisterDataRangeListener(dataRange);
			}
		}
		finally
		{
			sheet.getBook().releaseLock();
		}

		super.remove((Obj) dataRange);

	}

	public DataRange factory(String name, int row, int col) throws F1Exception
	{
		return createDataRange(name, row, col, true);
	}
	
	/**
	 * factory always passes true for metadata. This path runs the duplicate-name check, which a
	 * plain add does not.
	 */
	public DataRange createDataRange(String name, int row, int col, boolean metadata)
		throws F1Exception
	{
		checkIfNameExists(name);
		DataRangeImpl dataRange = new DataRangeImpl(sheet, name, row, col, metadata);
		super.add(dataRange);

		return dataRange;

	}

	/**
	 * Returns the first range, in insertion order, whose intersects accepts the cell, or null if
	 * none does.
	 */
	public DataRange find(int row, int col)
	{
		Obj[] A = super.items;
		int bEnd = this.size;
		for (int j = 0; j < bEnd; j++)
		{
			if (((DataRange) A[j]).intersects(row, col))
			{
				return (DataRange) A[j];
			}
		}
		return null;

	}

	public DataRange getDataRange(int i)
	{
		return (DataRange) super.items[i];
	}

	public String[] getNames()
	{
		Obj[] A = super.items;
		int count = this.size;
		String[] names = null;

		if (count > 0)
		{
			names = new String[count];
			for (int i = 0; i < count; i++)
			{
				names[i] = ((DataRangeImpl) A[i]).getName();
			}
		}

		return names;
	}

	/**
	 * The range is refreshed before anything else. Offsets come from its current row and col: at
	 * row 5 with target row 8, move receives 3. Adding to the other sheet's collection skips that
	 * collection's name check.
	 */
	public void move(
		Source dataSource,
		DataRange dataRange,
		Sheet sheet,
		int row,
		int col)
		throws F1Exception
	{
		((DataRangeImpl) dataRange).refreshData();
		if (sheet != this.sheet)
		{
			delete(dataRange); // remove from old sheet
			DataRangeCollectionImpl dataRanges = (DataRangeCollectionImpl) sheet.getDataRanges();
			((DataRangeImpl) dataRange).sheet = (SheetImpl) sheet; // set the new sheet
			dataRanges.add((Obj) dataRange); // add to the new sheet's collection
			dataSource.registerDataRangeListener(dataRange); // update the data source
		}
		
		// DataRange.move takes offsets from the range's place.
		dataRange.move(row - ((DataRangeImpl) dataRange).row, col - ((DataRangeImpl) dataRange).col);
			
	}

	/**
	 * Removes and then re-adds the range as a listener of this source. Any registration the range
	 * has with a different source is left untouched.
	 */
	public void setDataSource(
	DataRange dataRange,
	Source dataSource)
	{
		dataSource.unregisterDataRangeListener(dataRange);
		dataSource.registerDataRangeListener(dataRange);
	}

}
