// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.data.observer;

/** A change of an observed collection: what happened and to which element. */
public class CollectionEvent<E> {

	public enum ActionCategory {
		Add, Remove, Update
	}

	private final ActionCategory actionCategory;
	private final E element;

	public CollectionEvent(final ActionCategory actionCategory, final E element) {
		this.actionCategory = actionCategory;
		this.element = element;
	}

	public ActionCategory getActionCategory() {
		return actionCategory;
	}

	public E getElement() {
		return element;
	}
}
