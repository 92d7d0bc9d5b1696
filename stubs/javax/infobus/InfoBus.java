/*
 * Stand-in for javax.infobus.InfoBus of the InfoBus API, which no registry serves. Own code
 * written from this project's callers: a named bus that passes data items and their events between
 * the members in this JVM. Members join by name through InfoBusMemberSupport; producers announce
 * and revoke items, consumers find or request them.
 */
package javax.infobus;

import java.awt.datatransfer.DataFlavor;
import java.util.Hashtable;
import java.util.Vector;

public class InfoBus {
	private static Hashtable buses = new Hashtable();

	private String name;
	private Vector members = new Vector();
	private Vector producers = new Vector();
	private Vector consumers = new Vector();

	private InfoBus(String name) {
		this.name = name;
	}

	/**
	 * Returns the bus of that name, made on first use.
	 */
	static synchronized InfoBus get(String name) {
		InfoBus bus = (InfoBus) buses.get(name);
		if (bus == null) {
			bus = new InfoBus(name);
			buses.put(name, bus);
		}
		return bus;
	}

	synchronized void register(InfoBusMember member) {
		if (!members.contains(member)) {
			members.addElement(member);
		}
	}

	/**
	 * A bus that loses its last member is dropped, so a later join of that name starts afresh.
	 */
	synchronized void unregister(InfoBusMember member) {
		members.removeElement(member);
		if (members.isEmpty()) {
			synchronized (InfoBus.class) {
				buses.remove(name);
			}
		}
	}

	public String getName() {
		return name;
	}

	public synchronized void addDataProducer(InfoBusDataProducer producer) {
		if (!producers.contains(producer)) {
			producers.addElement(producer);
		}
	}

	public synchronized void removeDataProducer(InfoBusDataProducer producer) {
		producers.removeElement(producer);
	}

	public synchronized void addDataConsumer(InfoBusDataConsumer consumer) {
		if (!consumers.contains(consumer)) {
			consumers.addElement(consumer);
		}
	}

	public synchronized void removeDataConsumer(InfoBusDataConsumer consumer) {
		consumers.removeElement(consumer);
	}

	/**
	 * Tells every consumer that the producer offers an item of that name. The listeners are copied
	 * first, so a consumer may join or leave while it is told.
	 */
	public void fireItemAvailable(String dataItemName, DataFlavor[] flavors, InfoBusDataProducer producer) {
		Object[] targets;
		synchronized (this) {
			targets = consumers.toArray();
		}
		for (int i = 0; i < targets.length; i++) {
			((InfoBusDataConsumer) targets[i]).dataItemAvailable(new InfoBusItemAvailableEvent(dataItemName, flavors, producer));
		}
	}

	/**
	 * Tells every consumer that the producer no longer offers the item of that name.
	 */
	public void fireItemRevoked(String dataItemName, InfoBusDataProducer producer) {
		Object[] targets;
		synchronized (this) {
			targets = consumers.toArray();
		}
		for (int i = 0; i < targets.length; i++) {
			((InfoBusDataConsumer) targets[i]).dataItemRevoked(new InfoBusItemRevokedEvent(dataItemName, producer));
		}
	}

	/**
	 * Asks the producers in the order they were added for the item of that name; the first one
	 * that supplies it wins. Returns null when none does.
	 */
	public Object findDataItem(String dataItemName, DataFlavor[] flavors, InfoBusDataConsumer consumer) {
		Object[] targets;
		synchronized (this) {
			targets = producers.toArray();
		}
		for (int i = 0; i < targets.length; i++) {
			Object item = request((InfoBusDataProducer) targets[i], dataItemName, flavors, consumer);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	static Object request(InfoBusDataProducer producer, String dataItemName, DataFlavor[] flavors, InfoBusDataConsumer consumer) {
		InfoBusItemRequestedEvent event = new InfoBusItemRequestedEvent(dataItemName, flavors, consumer);
		producer.dataItemRequested(event);
		return event.getDataItem();
	}
}
