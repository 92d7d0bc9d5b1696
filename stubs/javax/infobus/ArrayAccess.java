/*
 * Stand-in for javax.infobus.ArrayAccess of the InfoBus API, which no registry serves. Own code
 * written from this project's callers: an item whose elements are reached by coordinates, one per
 * dimension.
 */
package javax.infobus;

public interface ArrayAccess {
	int[] getDimensions();

	Object getItemByCoordinates(int[] coordinates);
}
