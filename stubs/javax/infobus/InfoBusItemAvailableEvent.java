/*
 * Stand-in for javax.infobus.InfoBusItemAvailableEvent of the InfoBus API, which no registry
 * serves. Own code written from this project's callers: a producer offers an item by name; a
 * consumer may request it from that producer.
 */
package javax.infobus;

import java.awt.datatransfer.DataFlavor;
import java.util.EventObject;

public class InfoBusItemAvailableEvent extends EventObject {
	private String dataItemName;

	public InfoBusItemAvailableEvent(String dataItemName, DataFlavor[] flavors, InfoBusDataProducer producer) {
		super(producer);
		this.dataItemName = dataItemName;
	}

	public String getDataItemName() {
		return dataItemName;
	}

	/**
	 * Asks the producer that offered the item for it; null when it does not supply it.
	 */
	public Object requestDataItem(InfoBusDataConsumer consumer, DataFlavor[] flavors) {
		return InfoBus.request((InfoBusDataProducer) getSource(), dataItemName, flavors, consumer);
	}
}
