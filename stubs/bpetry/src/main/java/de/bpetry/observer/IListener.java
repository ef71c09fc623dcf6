// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.observer;

/** Receives events from an {@link EventHandler}. */
public interface IListener<T extends Event> {

	void onEvent(Object sender, T event);
}
