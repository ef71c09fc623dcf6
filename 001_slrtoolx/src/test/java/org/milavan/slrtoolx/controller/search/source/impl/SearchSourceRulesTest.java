/*
 * Checks each source's query rules: the exact text formatQuery builds from a keyword query at
 * level 1, and the length limits that end a search with KeywordLimit. format gets the source from
 * SearchSourceFactory.get and runs no search. run starts the program, runs a SearchProcess
 * directly on the calling thread, and reads the exit state. Building on terms, a query within a
 * source's limit is expected to end with NoResultsFound and one past it with KeywordLimit.
 */
package org.milavan.slrtoolx.controller.search.source.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestProgram;
import org.milavan.slrtoolx.controller.search.SearchProcess;
import org.milavan.slrtoolx.controller.search.source.SearchSourceFactory;
import org.milavan.slrtoolx.model.base.Keyword;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.model.search.query.KeywordQuery;
import org.milavan.slrtoolx.model.search.query.StringQuery;

/** How each source writes a keyword query, and which queries it refuses. */
class SearchSourceRulesTest {

	private static KeywordGroup group(final String name, final String keywords) {
		final KeywordGroup group = new KeywordGroup(name);
		group.setOfKeywords.addAll(Keyword.parseList(keywords));
		return group;
	}

	private static String format(final SearchSource source, final IQuery query) {
		// Level 1, so keywords with a higher priority number are left out, as KeywordGroupTest
		// shows for createGroupQuery's level.
		return SearchSourceFactory.get(source).formatQuery(query, 1);
	}

	/** A query of n terms that match no paper. */
	private static KeywordQuery terms(final int n) {
		// Each keyword sits on its own line with no number, so all n get priority 1 and all appear
		// in the level-1 query.
		return new KeywordQuery(Arrays.asList(group("terms", IntStream.rangeClosed(1, n).mapToObj(i -> "zq" + i).collect(Collectors.joining("\n")))));
	}

	/** Runs a new search of the query on the stand-in site and returns its exit state. */
	private static SearchExit run(final SearchSource source, final IQuery query) throws Exception {
		TestProgram.start();
		// No matches are expected, so the limit of 5 is never reached and the exit state comes
		// from the query check or the empty result.
		final Search search = new Search(source, 5);
		// run() is called directly rather than on a thread, so the exit state is final when it
		// returns.
		new SearchProcess(search, query, new HashSet<>()).run();
		return search.getExitState();
	}

	@Test
	void eachSourceJoinsGroupsAndExcludesTheExclusiveGroupInItsOwnForm() {
		// The group named "Exclusive" with a capital E is still negated, so the exclusive name is
		// matched without regard to case.
		final KeywordQuery query = new KeywordQuery(Arrays.asList(group("method", "deep learning"), group("object", "testing"), group("Exclusive", "survey")));
		// Multi-word keywords are quoted and each group is bracketed. The exclusive term is
		// negated with a minus for ACM and ScienceDirect and with NOT for IEEE, and Scholar joins
		// the groups with spaces instead of AND.
		assertEquals("(\"deep learning\") AND (testing) AND -survey", format(SearchSource.ACM, query));
		assertEquals("(\"deep learning\") AND (testing) AND NOT survey", format(SearchSource.IEEExplore, query));
		assertEquals("(\"deep learning\") (testing) -survey", format(SearchSource.GoogleScholar, query));
		assertEquals("(\"deep learning\") AND (testing) AND -survey", format(SearchSource.ScienceDirect, query));
	}

	@Test
	void ieeeTakesAtMostFifteenTermsAndScholarAtMost256Characters() throws Exception {
		// 15 terms are accepted and find nothing; a 16th makes IEEE refuse the query with
		// KeywordLimit.
		assertEquals(SearchExit.NoResultsFound, run(SearchSource.IEEExplore, terms(15)));
		assertEquals(SearchExit.KeywordLimit, run(SearchSource.IEEExplore, terms(16)));
		// 256 characters pass and 257 are refused, so Scholar's bound includes 256.
		assertEquals(SearchExit.NoResultsFound, run(SearchSource.GoogleScholar, new StringQuery("z".repeat(256))));
		assertEquals(SearchExit.KeywordLimit, run(SearchSource.GoogleScholar, new StringQuery("z".repeat(257))));
	}
}
