/*
 * Stand-in for javax.infobus.DataItemValueChangedEvent of the InfoBus API, which no registry
 * serves. Own code written from this project's callers: the value of an item changed; the source
 * is the item.
 */
package javax.infobus;

import java.util.EventObject;

public class DataItemValueChangedEvent extends EventObject {
	public DataItemValueChangedEvent(Object source) {
		super(source);
	}
}
