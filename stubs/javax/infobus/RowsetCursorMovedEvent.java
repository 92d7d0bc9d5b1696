/*
 * Stand-in for javax.infobus.RowsetCursorMovedEvent of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: the cursor of a rowset item moved; the source is
 * the rowset.
 */
package javax.infobus;

import java.util.EventObject;

public class RowsetCursorMovedEvent extends EventObject {
	public RowsetCursorMovedEvent(Object source) {
		super(source);
	}
}
