/*
 * Stand-in for javax.infobus.RowsetValidationException of the InfoBus API, which no registry
 * serves. Own code written from this project's callers: a rowset refuses a value.
 */
package javax.infobus;

public class RowsetValidationException extends Exception {
	public RowsetValidationException(String message) {
		super(message);
	}
}
