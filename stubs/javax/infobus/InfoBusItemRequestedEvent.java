/*
 * Stand-in for javax.infobus.InfoBusItemRequestedEvent of the InfoBus API, which no registry
 * serves. Own code written from this project's callers: a consumer's request for an item by name,
 * which a producer answers with setDataItem.
 */
package javax.infobus;

import java.awt.datatransfer.DataFlavor;
import java.util.EventObject;

public class InfoBusItemRequestedEvent extends EventObject {
	private String dataItemName;
	private Object dataItem;

	public InfoBusItemRequestedEvent(String dataItemName, DataFlavor[] flavors, InfoBusDataConsumer consumer) {
		super(consumer);
		this.dataItemName = dataItemName;
	}

	public String getDataItemName() {
		return dataItemName;
	}

	public Object getDataItem() {
		return dataItem;
	}

	public void setDataItem(Object dataItem) {
		this.dataItem = dataItem;
	}
}
