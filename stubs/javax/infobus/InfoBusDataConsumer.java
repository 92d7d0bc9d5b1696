/*
 * Stand-in for javax.infobus.InfoBusDataConsumer of the InfoBus API, which no registry serves. Own
 * code written from this project's callers: a member that hears when items are offered or revoked
 * on its bus; it also hears of its member's InfoBus property changes.
 */
package javax.infobus;

import java.beans.PropertyChangeListener;

public interface InfoBusDataConsumer extends PropertyChangeListener {
	void dataItemAvailable(InfoBusItemAvailableEvent event);

	void dataItemRevoked(InfoBusItemRevokedEvent event);
}
