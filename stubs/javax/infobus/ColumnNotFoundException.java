/*
 * Stand-in for javax.infobus.ColumnNotFoundException of the InfoBus API, which no registry serves.
 * Own code written from this project's callers: no column of a rowset has the name asked for.
 */
package javax.infobus;

public class ColumnNotFoundException extends Exception {
	public ColumnNotFoundException(String message) {
		super(message);
	}
}
