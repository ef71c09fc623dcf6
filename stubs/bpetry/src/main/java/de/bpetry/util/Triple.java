// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

/** Three values with public fields. */
public class Triple<A, B, C> {

	public A Item1;
	public B Item2;
	public C Item3;

	public Triple(final A item1, final B item2, final C item3) {
		Item1 = item1;
		Item2 = item2;
		Item3 = item3;
	}
}
