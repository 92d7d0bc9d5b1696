/*
 * Stand-in for javax.infobus.InfoBusMembershipException of the InfoBus API, which no registry
 * serves. Own code written from this project's callers: a member cannot join a bus.
 */
package javax.infobus;

public class InfoBusMembershipException extends Exception {
	public InfoBusMembershipException(String message) {
		super(message);
	}
}
