/*
 * Stand-in for javax.infobus.DataItemAddedEvent of the InfoBus API, which no registry serves. Own
 * code written from this project's callers: an item was added to a collection item; the source is
 * the collection.
 */
package javax.infobus;

import java.util.EventObject;

public class DataItemAddedEvent extends EventObject {
	public DataItemAddedEvent(Object source) {
		super(source);
	}
}
