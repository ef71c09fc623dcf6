/*
 * Checks Keyword.parseList's line format and collectionToString's sorted output. A line may start
 * with an integer priority; without one the priority is 1, and toString pads the priority to four
 * digits before the text.
 */
package org.milavan.slrtoolx.model.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class KeywordTest {

	@Test
	void parseListReadsLeadingPriorityAndSkipsBlankLines() {
		// CRLF endings, an empty line and surrounding spaces are all handled: the empty line gives
		// no keyword and "  deep learning " is trimmed.
		final List<Keyword> list = Keyword.parseList("3 neural net\r\n\n  deep learning \n2019x tools\n2 AI");
		assertEquals(4, list.size());
		assertEquals("0003 neural net", list.get(0).toString());
		assertEquals("0001 deep learning", list.get(1).toString());
		// a first word that is not a number stays part of the keyword
		assertEquals("0001 2019x tools", list.get(2).toString());
		assertEquals("0002 AI", list.get(3).toString());
	}

	@Test
	void parseListRejectsAPriorityTooLargeForInt() {
		// 99999999999 is larger than Integer.MAX_VALUE, so the parse throws.
		assertThrows(NumberFormatException.class, () -> Keyword.parseList("99999999999 big"));
	}

	@Test
	void collectionToStringSortsByPriorityThenTextAndRoundTrips() {
		final String text = Keyword.collectionToString(Keyword.parseList("2 b\nz\n2 a\n1 y"));
		// z has the default priority and prints as 1, and the output has no padding, so parsing it
		// again gives the same text.
		assertEquals("1 y\n1 z\n2 a\n2 b", text);
		assertEquals(text, Keyword.collectionToString(Keyword.parseList(text)));
	}
}
