/*
 * Checks how LibraryManager.add merges a result into an equal stored item, and that LibraryItem's
 * equals and hashCode agree. result builds everything a result needs: a saved keyword search, a
 * saved round on it and a saved item on that round. Every item gets the same title and year, so
 * only the URL and abstract differ between calls. The database is opened once for both tests, so
 * each test counts from the library's current size or uses its own URLs.
 */
package org.milavan.slrtoolx.model.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.milavan.slrtoolx.model.search.enums.SearchResultType;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.enums.SearchType;

class LibraryManagerTest {

	@BeforeAll
	static void open() {
		TestDatabase.open();
	}

	/** A stored result of a new search on the given source. */
	private static LibraryItem result(final SearchSource source, final String url, final String abstractText) {
		final Search search = new Search(source, 0);
		search.setType(SearchType.Keyword);
		search.setSearchDate(new Date());
		search.setExitState(SearchExit.Normal);
		// The search and the round are saved before the item, which refers to the round.
		Hibernate.save(search);
		final SearchRound round = new SearchRound(search);
		round.setSearchLevel(1);
		round.setQuery("merge");
		round.setExitState(SearchExit.Normal);
		Hibernate.save(round);
		final LibraryItem item = new LibraryItem(round, 0, SearchResultType.Link);
		item.setTitle("Merging Equal Items");
		item.setItemYear(2016);
		item.setUrl(url);
		item.setItemAbstract(abstractText);
		Hibernate.save(item);
		return item;
	}

	@Test
	void anEqualItemIsMergedIntoTheStoredOneAndFillsItsGaps() {
		final int before = LibraryManager.getLibraryItems().size();
		LibraryManager.add(result(SearchSource.ACM, "http://papers.test/merge/1", null));
		// Same URL, title and year as the first item, so add treats it as equal and merges it
		// instead of inserting a new item.
		LibraryManager.add(result(SearchSource.GoogleScholar, "http://papers.test/merge/1", "Filled in by the second source."));

		assertEquals(before + 1, LibraryManager.getLibraryItems().size());
		final LibraryItem stored = LibraryManager.getLibraryItems().stream().filter(i -> "http://papers.test/merge/1".equals(i.getUrl())).findFirst().get();
		// The abstract the stored item lacked is filled in from the second result, while the
		// item's search source stays ACM, the source of the first result.
		assertEquals("Filled in by the second source.", stored.getItemAbstract());
		assertEquals(SearchSource.ACM, stored.getSearchSource());
		// Both rounds stay linked to the merged item through two SearchRoundData rows.
		assertEquals(2, Hibernate.get("from SearchRoundData WHERE connectedItem = ?", stored).size());
	}

	@Test
	void equalItemsHaveEqualHashCodesWithOrWithoutAnUrl() {
		final LibraryItem withUrl = result(SearchSource.ACM, "http://papers.test/merge/2", null);
		final LibraryItem withoutUrl = result(SearchSource.ACM, null, null);
		// Whether an item with a URL equals one without is left open; the test requires only that
		// equals and the hash comparison give the same answer, checked in both directions.
		assertEquals(withUrl.hashCode() == withoutUrl.hashCode(), withUrl.equals(withoutUrl));
		assertEquals(withUrl.hashCode() == withoutUrl.hashCode(), withoutUrl.equals(withUrl));
	}
}
