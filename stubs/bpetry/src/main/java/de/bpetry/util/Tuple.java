// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

/** A pair of values with public fields. */
public class Tuple<A, B> {

	public A Item1;
	public B Item2;

	public Tuple(final A item1, final B item2) {
		Item1 = item1;
		Item2 = item2;
	}
}
