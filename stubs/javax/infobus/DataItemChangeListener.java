/*
 * Stand-in for javax.infobus.DataItemChangeListener of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: hears of the changes of an item it holds.
 */
package javax.infobus;

import java.util.EventListener;

public interface DataItemChangeListener extends EventListener {
	void dataItemValueChanged(DataItemValueChangedEvent event);

	void dataItemAdded(DataItemAddedEvent event);

	void dataItemDeleted(DataItemDeletedEvent event);

	void dataItemRevoked(DataItemRevokedEvent event);

	void rowsetCursorMoved(RowsetCursorMovedEvent event);
}
