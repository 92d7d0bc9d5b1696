/*
 * Stand-in for javax.infobus.ScrollableRowsetAccess of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: a rowset whose cursor can be put on any row.
 */
package javax.infobus;

import java.sql.SQLException;

public interface ScrollableRowsetAccess extends RowsetAccess {
	/**
	 * Puts the cursor on the row of that number, counted from 1; 0 is before the first row.
	 */
	boolean absolute(int row) throws SQLException, RowsetValidationException;
}
