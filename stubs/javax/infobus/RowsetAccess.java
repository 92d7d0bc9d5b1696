/*
 * Stand-in for javax.infobus.RowsetAccess of the InfoBus API, which no registry serves. Own code
 * written from this project's callers: an item holding rows of named columns, read through a
 * cursor; a column value of the current row can be read as an ImmediateAccess and written back.
 * Columns are numbered from 1.
 */
package javax.infobus;

import java.sql.SQLException;

public interface RowsetAccess {
	int getColumnCount();

	String getColumnName(int columnIndex);

	/**
	 * Moves the cursor to the next row; false after the last.
	 */
	boolean next() throws SQLException, RowsetValidationException;

	Object getColumnItem(int columnIndex) throws ColumnNotFoundException;

	void setColumnValue(int columnIndex, Object value) throws ColumnNotFoundException, RowsetValidationException, SQLException;
}
