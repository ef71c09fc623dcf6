/*
 * Checks that the exit state a SearchSourceImpl sets keeps the constant declared latest among
 * those it was given, not the one given last. exitAfter saves an ad hoc ACM search, builds a
 * level-1 round on it, and overrides parseNextResult so that it calls setExitState with each given
 * exit in turn and then returns null. After prepareSearch and run, it reads the round's exit
 * state.
 */
package org.milavan.slrtoolx.controller.search.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestProgram;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.controller.search.source.impl.ACMSource;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.enums.SearchType;

class SearchSourceImplTest {

	/** Runs one ACM round on the stand-in whose first result sets the given exit states in turn. */
	private static SearchExit exitAfter(final SearchExit... exits) throws Exception {
		TestProgram.start();
		final Search search = new Search(SearchSource.ACM, 0);
		search.setType(SearchType.AdHoc);
		search.setSearchDate(new Date());
		search.setExitState(SearchExit.Crashed);
		// The search is saved before the round is built on it.
		Hibernate.save(search);
		final SearchRound round = new SearchRound(search);
		round.setSearchLevel(1);
		round.setQuery("software");
		final SearchSourceImpl source = new ACMSource() {
			@Override
			protected LibraryItem parseNextResult() {
				for (final SearchExit exit : exits) {
					setExitState(exit);
				}
				return null;
			}
		};
		source.prepareSearch(round, null, new HashSet<>());
		source.run();
		return round.getExitState();
	}

	@Test
	void exitStateOnlyMovesToALaterConstant() throws Exception {
		// LimitReached, NoResultsFound, Normal ends at LimitReached, so the two later calls were
		// ignored; in the second case Canceled survives a following Error.
		assertEquals(SearchExit.LimitReached, exitAfter(SearchExit.LimitReached, SearchExit.NoResultsFound, SearchExit.Normal));
		assertEquals(SearchExit.Canceled, exitAfter(SearchExit.KeywordLimit, SearchExit.Canceled, SearchExit.Error));
	}
}
