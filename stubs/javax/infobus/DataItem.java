/*
 * Stand-in for javax.infobus.DataItem of the InfoBus API, which no registry serves. Own code
 * written from this project's callers: an item passed on the bus, which knows the producer it came
 * from and is released by its consumer.
 */
package javax.infobus;

public interface DataItem {
	Object getSource();

	void release();
}
