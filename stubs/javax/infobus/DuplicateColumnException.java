/*
 * Stand-in for javax.infobus.DuplicateColumnException of the InfoBus API, which no registry
 * serves. Own code written from this project's callers: two columns of a rowset have the same
 * name.
 */
package javax.infobus;

public class DuplicateColumnException extends Exception {
	public DuplicateColumnException(String message) {
		super(message);
	}
}
