// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.data.observer;

import java.util.function.BiConsumer;

/** An {@link ObservableSetWrapper} that hands its parent and every added element to a callback. */
public class ObservableParentSetWrapper<P, E> extends ObservableSetWrapper<E> {

	private final P parent;
	private final BiConsumer<P, E> onAdd;

	private ObservableParentSetWrapper(final P parent, final BiConsumer<P, E> onAdd) {
		this.parent = parent;
		this.onAdd = onAdd;
	}

	public static <P, E> ObservableParentSetWrapper<P, E> create(final P parent, final BiConsumer<P, E> onAdd) {
		return new ObservableParentSetWrapper<>(parent, onAdd);
	}

	@Override
	public boolean add(final E element) {
		onAdd.accept(parent, element);
		return super.add(element);
	}
}
