/*
 * Stand-in for javax.infobus.ImmediateAccess of the InfoBus API, which no registry serves. Own
 * code written from this project's callers: an item whose value is read at once, as an object or
 * as text.
 */
package javax.infobus;

public interface ImmediateAccess {
	Object getValueAsObject();

	String getValueAsString();
}
