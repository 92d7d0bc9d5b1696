/*
 * Stand-in for javax.infobus.InfoBusMember of the InfoBus API, which no registry serves. Own code
 * written from this project's callers: a component that belongs to at most one bus and reports its
 * InfoBus property.
 */
package javax.infobus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

public interface InfoBusMember {
	InfoBus getInfoBus();

	void setInfoBus(InfoBus infoBus) throws PropertyVetoException;

	void addInfoBusPropertyListener(PropertyChangeListener listener);

	void removeInfoBusPropertyListener(PropertyChangeListener listener);

	void addInfoBusVetoableListener(VetoableChangeListener listener);

	void removeInfoBusVetoableListener(VetoableChangeListener listener);
}
