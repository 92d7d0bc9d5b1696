/*
 * Stand-in for javax.infobus.InfoBusMemberSupport of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: keeps a member's bus and its InfoBus property
 * listeners, and joins and leaves buses for it.
 */
package javax.infobus;

import java.applet.Applet;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

public class InfoBusMemberSupport {
	private InfoBusMember member;
	private InfoBus infoBus;
	private PropertyChangeSupport propertyListeners;
	private VetoableChangeSupport vetoableListeners;

	public InfoBusMemberSupport(InfoBusMember member) {
		this.member = member;
		propertyListeners = new PropertyChangeSupport(member);
		vetoableListeners = new VetoableChangeSupport(member);
	}

	public InfoBus getInfoBus() {
		return infoBus;
	}

	/**
	 * Moves the member to the given bus, or off any bus for null. Vetoable listeners may refuse;
	 * property listeners hear of the change after it is made.
	 */
	public void setInfoBus(InfoBus newBus) throws PropertyVetoException {
		InfoBus oldBus = infoBus;
		if (oldBus == newBus) {
			return;
		}
		vetoableListeners.fireVetoableChange("InfoBus", oldBus, newBus);
		if (oldBus != null) {
			oldBus.unregister(member);
		}
		infoBus = newBus;
		if (newBus != null) {
			newBus.register(member);
		}
		propertyListeners.firePropertyChange("InfoBus", oldBus, newBus);
	}

	/**
	 * Joins the bus of that name, leaving the current one.
	 */
	public void joinInfoBus(String busName) throws InfoBusMembershipException, PropertyVetoException {
		if (busName == null || busName.length() == 0) {
			throw new InfoBusMembershipException("no InfoBus name");
		}
		member.setInfoBus(InfoBus.get(busName));
	}

	/**
	 * Joins the default bus of an applet: the one shared by the applets of the same document.
	 */
	public void joinInfoBus(Applet applet) throws InfoBusMembershipException, PropertyVetoException {
		joinInfoBus(String.valueOf(applet.getDocumentBase()));
	}

	public void leaveInfoBus() throws PropertyVetoException {
		member.setInfoBus(null);
	}

	public void addInfoBusPropertyListener(PropertyChangeListener listener) {
		propertyListeners.addPropertyChangeListener(listener);
	}

	public void removeInfoBusPropertyListener(PropertyChangeListener listener) {
		propertyListeners.removePropertyChangeListener(listener);
	}

	public void addInfoBusVetoableListener(VetoableChangeListener listener) {
		vetoableListeners.addVetoableChangeListener(listener);
	}

	public void removeInfoBusVetoableListener(VetoableChangeListener listener) {
		vetoableListeners.removeVetoableChangeListener(listener);
	}
}
