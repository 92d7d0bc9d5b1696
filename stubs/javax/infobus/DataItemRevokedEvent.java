/*
 * Stand-in for javax.infobus.DataItemRevokedEvent of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: an item was revoked by its producer; the source is
 * the item.
 */
package javax.infobus;

import java.util.EventObject;

public class DataItemRevokedEvent extends EventObject {
	public DataItemRevokedEvent(Object source) {
		super(source);
	}
}
