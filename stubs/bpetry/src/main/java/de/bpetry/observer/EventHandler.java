// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.observer;

import java.util.ArrayList;
import java.util.List;

/** Passes events to its listeners in registration order; a listener may abort the propagation. */
public class EventHandler<T extends Event> {

	private final List<IListener<T>> listeners = new ArrayList<>();
	private boolean aborted;

	public void add(final IListener<T> listener) {
		listeners.add(listener);
	}

	public void remove(final IListener<T> listener) {
		listeners.remove(listener);
	}

	/**
	 * Sends the event to every listener until one calls {@link #abort()}.
	 * @return false if the propagation was aborted
	 */
	public boolean throwEvent(final T event) {
		aborted = false;
		for (final IListener<T> listener : new ArrayList<>(listeners)) {
			listener.onEvent(this, event);
			if (aborted) {
				return false;
			}
		}
		return true;
	}

	public void abort() {
		aborted = true;
	}
}
