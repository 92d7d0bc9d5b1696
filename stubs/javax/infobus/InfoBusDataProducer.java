/*
 * Stand-in for javax.infobus.InfoBusDataProducer of the InfoBus API, which no registry serves. Own
 * code written from this project's callers: a member that supplies data items when a consumer asks
 * for them by name; it also hears of its member's InfoBus property changes.
 */
package javax.infobus;

import java.beans.PropertyChangeListener;

public interface InfoBusDataProducer extends PropertyChangeListener {
	void dataItemRequested(InfoBusItemRequestedEvent event);
}
