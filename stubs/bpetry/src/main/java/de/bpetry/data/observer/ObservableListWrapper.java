// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.data.observer;

import de.bpetry.data.observer.CollectionEvent.ActionCategory;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A list that reports every change to its action: Add or Remove for the element itself, then
 * Update for each element whose index changed.
 */
public class ObservableListWrapper<E> extends AbstractList<E> {

	private List<E> list = new ArrayList<>();
	private Consumer<CollectionEvent<E>> action;

	public void setAction(final Consumer<CollectionEvent<E>> action) {
		this.action = action;
	}

	/** Uses the given list as the backing list, without firing events. */
	public void setList(final List<E> list) {
		this.list = list;
	}

	@Override
	public E get(final int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public void add(final int index, final E element) {
		final List<E> before = new ArrayList<>(list);
		list.add(index, element);
		fire(ActionCategory.Add, element, index);
		fireShifted(before);
	}

	@Override
	public E remove(final int index) {
		final List<E> before = new ArrayList<>(list);
		final E element = list.remove(index);
		fire(ActionCategory.Remove, element, index);
		fireShifted(before);
		return element;
	}

	@Override
	public E set(final int index, final E element) {
		final E old = list.set(index, element);
		fire(ActionCategory.Update, element, index);
		return old;
	}

	/** Moves the element so that it ends at the given index. */
	public void moveElement(final E element, final int newIndex) {
		final int oldIndex = list.indexOf(element);
		if (oldIndex < 0) {
			return;
		}
		final List<E> before = new ArrayList<>(list);
		list.remove(oldIndex);
		list.add(newIndex, element);
		fireShifted(before);
	}

	/** Fires Update for every element whose index differs from its index in the given list. */
	private void fireShifted(final List<E> before) {
		for (int i = 0; i < list.size(); i++) {
			final E element = list.get(i);
			final int oldIndex = before.indexOf(element);
			if (oldIndex >= 0 && oldIndex != i) {
				fire(ActionCategory.Update, element, i);
			}
		}
	}

	private void fire(final ActionCategory category, final E element, final int index) {
		if (action != null) {
			action.accept(new ListEvent<>(category, element, index));
		}
	}
}
