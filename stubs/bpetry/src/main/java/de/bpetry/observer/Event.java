// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.observer;

/** An event identified by a type name. */
public class Event {

	private final String type;

	public Event(final String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
