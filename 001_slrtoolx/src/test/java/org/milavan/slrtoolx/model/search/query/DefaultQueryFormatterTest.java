/*
 * Tests DefaultQueryFormatter on a KeywordQuery built from keyword groups and on a StringQuery.
 * Groups are joined with AND, and a group's keywords for the level are joined with OR in brackets.
 * Multi-word keywords are quoted, and the group named Exclusive becomes a negated term with no
 * brackets.
 */
package org.milavan.slrtoolx.model.search.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.model.base.Keyword;
import org.milavan.slrtoolx.model.base.KeywordGroup;

class DefaultQueryFormatterTest {

	/**
	 * As the asserts show, a leading number such as the 2 in "2 review" keeps a keyword out of
	 * level 1, while a keyword without a number is used from level 1 on.
	 */
	private static KeywordGroup group(final String name, final String keywords) {
		final KeywordGroup group = new KeywordGroup(name);
		group.setOfKeywords.addAll(Keyword.parseList(keywords));
		return group;
	}

	@Test
	void groupsAreJoinedByAndAndTheExclusiveGroupIsExcludedWithoutBrackets() {
		final KeywordQuery query = new KeywordQuery(Arrays.asList(
				group("method", "deep learning\n2 machine learning"),
				group("object", "2 review"),
				group("Exclusive", "survey")));
		final DefaultQueryFormatter formatter = new DefaultQueryFormatter();

		// level 1: the group with nothing at this level is left out, with no dangling AND
		assertEquals("(\"deep learning\") AND -survey", formatter.format(query, 1));
		// The highest level given to any keyword, here 2, is the query's maximum level.
		assertEquals(2, query.getMaxSearchLevel());
		final String level2 = formatter.format(query, 2);
		assertEquals(true, level2.endsWith(" AND (review) AND -survey"), level2);
		// The order of the OR terms inside the method group is not fixed, so the test checks only
		// that machine learning stands next to an OR.
		assertEquals(true, level2.contains("\"machine learning\" OR ") || level2.contains(" OR \"machine learning\""), level2);
	}

	@Test
	void stringQueryIsPassedUnchanged() {
		assertEquals("a AND \"b c\"", new DefaultQueryFormatter().format(new StringQuery("a AND \"b c\""), 1));
	}
}
