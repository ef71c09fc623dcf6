// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.data.observer;

import de.bpetry.data.observer.CollectionEvent.ActionCategory;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/** A set that reports every added or removed element to its action. */
public class ObservableSetWrapper<E> extends AbstractSet<E> {

	private Set<E> set = new LinkedHashSet<>();
	private Consumer<CollectionEvent<E>> action;

	public void setAction(final Consumer<CollectionEvent<E>> action) {
		this.action = action;
	}

	/** @return the backing set itself */
	public Set<E> getSet() {
		return set;
	}

	/** Uses the given set as the backing set, without reading it or firing events. */
	public void setSet(final Set<E> set) {
		this.set = set;
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public boolean add(final E element) {
		final boolean added = set.add(element);
		if (added) {
			fire(ActionCategory.Add, element);
		}
		return added;
	}

	/** Removal (remove, clear, ...) goes through this iterator, which reports each removed element. */
	@Override
	public Iterator<E> iterator() {
		final Iterator<E> it = set.iterator();
		return new Iterator<E>() {
			private E current;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public E next() {
				current = it.next();
				return current;
			}

			@Override
			public void remove() {
				it.remove();
				fire(ActionCategory.Remove, current);
			}
		};
	}

	private void fire(final ActionCategory category, final E element) {
		if (action != null) {
			action.accept(new CollectionEvent<>(category, element));
		}
	}
}
