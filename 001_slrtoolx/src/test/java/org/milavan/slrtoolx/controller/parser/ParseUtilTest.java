/*
 * Checks ParseUtil's year extraction, number parsing and text helpers against fixed inputs.
 */
package org.milavan.slrtoolx.controller.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParseUtilTest {

	@Test
	void extractYearPrefersTheMostFrequentYear() {
		// 2005 occurs twice and 1999 once, so 2005 wins; with no four-digit year the result is -1.
		assertEquals(2005, ParseUtil.extractYear("IEEE 1999, vol. 3 (2005), pp. 2005-2010"));
		assertEquals(-1, ParseUtil.extractYear("no year in here 123"));
	}

	@Test
	void extractYearResolvesTwoDigitYearsNearTheHint() {
		assertEquals(2017, ParseUtil.extractYear("ICSE '17, Buenos Aires", 2016));
		assertEquals(1998, ParseUtil.extractYear("ICSE '98 proceedings"));
		// Each year occurs once, and 2003 lies nearer the hint 2010 than 1990 does.
		assertEquals(2003, ParseUtil.extractYear("from 1990 or 2003", 2010));
	}

	@Test
	void numbersKeepOnlyTheirDigitsAndTheFirstPoint() {
		assertEquals(123, ParseUtil.parseInt("p. 12-3"));
		assertEquals(0, ParseUtil.parseInt("none"));
		// The digits 2, 5 and 1, with only the first point kept, give 2.51; all other characters
		// are dropped.
		assertEquals(2.51, ParseUtil.parseDouble("2.5.1x"));
		assertEquals(0, ParseUtil.parseDouble(""));
	}

	@Test
	void textHelpers() {
		assertEquals("My_Project_v2", ParseUtil.makeFileString("My Project: v2"));
		assertEquals("text", ParseUtil.removeTrippleDots("… text ……"));
		assertEquals(true, ParseUtil.containsMonth("Published in December 2017"));
		assertEquals(false, ParseUtil.containsMonth("Mayday"));
	}
}
