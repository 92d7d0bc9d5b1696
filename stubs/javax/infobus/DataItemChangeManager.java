/*
 * Stand-in for javax.infobus.DataItemChangeManager of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: an item that tells its listeners when it changes.
 */
package javax.infobus;

public interface DataItemChangeManager {
	void addDataItemChangeListener(DataItemChangeListener listener);

	void removeDataItemChangeListener(DataItemChangeListener listener);
}
