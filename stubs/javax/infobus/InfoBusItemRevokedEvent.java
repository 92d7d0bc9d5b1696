/*
 * Stand-in for javax.infobus.InfoBusItemRevokedEvent of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: a producer no longer offers the item of that name.
 */
package javax.infobus;

import java.util.EventObject;

public class InfoBusItemRevokedEvent extends EventObject {
	private String dataItemName;

	public InfoBusItemRevokedEvent(String dataItemName, InfoBusDataProducer producer) {
		super(producer);
		this.dataItemName = dataItemName;
	}

	public String getDataItemName() {
		return dataItemName;
	}
}
