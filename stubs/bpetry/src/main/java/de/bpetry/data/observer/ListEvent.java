// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.data.observer;

/** A {@link CollectionEvent} of a list, with the element's index. */
public class ListEvent<E> extends CollectionEvent<E> {

	private final int index;

	public ListEvent(final ActionCategory actionCategory, final E element, final int index) {
		super(actionCategory, element);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
