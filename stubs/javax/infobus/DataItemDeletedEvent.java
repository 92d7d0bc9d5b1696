/*
 * Stand-in for javax.infobus.DataItemDeletedEvent of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: an item was deleted from a collection item; the
 * source is the collection.
 */
package javax.infobus;

import java.util.EventObject;

public class DataItemDeletedEvent extends EventObject {
	public DataItemDeletedEvent(Object source) {
		super(source);
	}
}
