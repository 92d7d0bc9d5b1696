package com.f1j.data.handler;

import com.f1j.io.BufferedByteReader;
import com.f1j.io.ConvertingCharSource;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

import java.io.IOException;

/**
 * An abstract class for handling plain text input streams.
 */
public abstract class Text extends Handler {
	
	/**
	 * A column name bound to a column index.
	 */
	class Column extends Obj {
		int index;
		short flags = 0;
		String name;
	}
	
	ObjArrayList columns = new ObjArrayList();
	
	int startRow;
	
	private void checkDuplicateName(int index, String name) throws F1Exception {
		// Starting at size is harmless, because that slot is mapped to null. Names are compared
		// ignoring case, and a name is allowed to repeat only for the same index.
		for (int i = columns.size; i >= 0; i--) {
			Column o = (Column)(i >= columns.size ? null : columns.items[i]);
			if (o != null && name.equalsIgnoreCase(o.name) && index != o.index) {
					throw new F1Exception((short) 57);
			}
		}
	}
	
	/**
	 * Returns the list slot holding the given column index, or -1 when there is none.
	 */
	private int findColumnIndex(int index) {
		int result = -1;
		for (int i = columns.size; i >= 0; i--) {
			Column o = (Column)(i >= columns.size ? null : columns.items[i]);
			if (o != null && o.index == index) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Gets the name of a column.
	 * 
	 * @param	columnIndex The index of the column.
	 * @return	The column name.
	 */
	public String getColumnName(int columnIndex) {
		int index = findColumnIndex(columnIndex);
		if (index == -1) {
			return "";
		} else {
			return ((Column)(index >= columns.size ? null : columns.items[index])).name; 
		}
	}
	
	/**
	 * Returns the start row.
	 * 
	 * @return	The start row.
	 */
	/**
	 * The number of columns up to the last one named; those not named have empty names.
	 */
	int getColumnCount() {
		int count = 0;
		for (int i = 0; i < columns.size; i++) {
			count = Math.max(count, ((Column) columns.items[i]).index + 1);
		}
		return count;
	}

	public int getStartRow() {
		return startRow;
	}
	
	/**
	 * Skips lines based on a start row
	 * 
	 * @param r				a buffered byte reader
	 * @exception			java.io.IOException
	 */
	protected void skipByteLines(BufferedByteReader r) throws IOException {
		boolean endOfRow 	= false;
		boolean endOfFile 	= false;
		int row 			= 1;
		char c				= 0;
		int cRead			= -1;

		// startRow is 1-based; values of 1 or less skip nothing.
		if (startRow > 1) {
			while (endOfFile == false && row < startRow) {
				cRead = r.read();
				endOfRow = false;
				while (endOfRow == false) {
					if (cRead == -1) {
						// end of file
						row = startRow;
						break;
					}
					c = (char)(cRead & 0xFF);
					// A line ends at its line feed, after a carriage return or not.
					if (c == '\n') {
						endOfRow = true;
					} else {
						cRead = r.read();
						c = (char)(cRead & 0xFF);
					}
				}
				row++;
			}
		}
	}

	/**
	 * Skips lines based on a start row
	 * 
	 * @param r				a converting character source
	 * @exception			java.io.IOException
	 */
	protected void skipCharLines(ConvertingCharSource r) throws IOException {
		boolean endOfFile = false;
		int row = 1;
		char	c		= 0;

		// A line ends at its line feed, after a carriage return or not.
		while (endOfFile == false && row < startRow) {
			c = r.read();
			while (c != '\n') {
				c = r.read();
				if (c == '\0') {
					endOfFile = true;
					break;
				}
			}
			row++;
		}
	}
	
	/**
	 * Sets a column name.
	 * 
	 * @param	index	The column index.
	 * @param	name	The column name.
	 */
	public void setColumnName(int index, String name) throws F1Exception {
		// check for duplicate names
		checkDuplicateName(index, name);
		
		int columnIndex = findColumnIndex(index);
		if (columnIndex > -1) {
			Column o = (Column)(columnIndex >= columns.size ? null : columns.items[columnIndex]);
			o.name = name;
			columns.items[columnIndex] = o;
		} else {
			Column o = new Column();
			o.name = name;
			o.index = index;
			columns.add(o);
		}
	}

	/**
	 * Sets a start row.
	 * 
	 * @param	row	The row.
	 */
	public void setStartRow(int row) {
		startRow = row;
	}
}
