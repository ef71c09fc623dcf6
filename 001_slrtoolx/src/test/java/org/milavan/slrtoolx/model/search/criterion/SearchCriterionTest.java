/*
 * Tests SearchCriterion.includeResult on single items. YEAR criteria with GreaterEqual and
 * SmallerEqual keep items on the bound, drop items past it and keep items whose year is 0. An
 * Exclude criterion on TYPE drops only items of the named type.
 */
package org.milavan.slrtoolx.model.search.criterion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.search.enums.SearchResultType;

class SearchCriterionTest {

	/**
	 * Builds an item with only its year and type set, so these are the two values that vary
	 * between cases.
	 */
	private static LibraryItem item(final int year, final LibraryItemType type) {
		final LibraryItem item = new LibraryItem(null, 1, SearchResultType.Undefined);
		item.setItemYear(year);
		item.setType(type);
		return item;
	}

	@Test
	void yearBoundsKeepTheBoundAndItemsWithoutYear() {
		final SearchCriterion from = new SearchCriterion(SearchCriterionType.Include, LibraryItemFieldName.YEAR, Comparator.GreaterEqual, "2015");
		final SearchCriterion to = new SearchCriterion(SearchCriterionType.Include, LibraryItemFieldName.YEAR, Comparator.SmallerEqual, "2020");
		assertEquals(true, from.includeResult(item(2015, LibraryItemType.Book)));
		assertEquals(false, from.includeResult(item(2014, LibraryItemType.Book)));
		assertEquals(true, to.includeResult(item(2020, LibraryItemType.Book)));
		assertEquals(false, to.includeResult(item(2021, LibraryItemType.Book)));
		// Year 0 counts as no year, so the item passes even the SmallerEqual 2020 bound.
		assertEquals(true, to.includeResult(item(0, LibraryItemType.Book)));
		// With 2014.5 as the upper bound, 2015 lies above it and the item is dropped.
		assertEquals(false, new SearchCriterion(SearchCriterionType.Include, LibraryItemFieldName.YEAR, Comparator.SmallerEqual, "2014.5").includeResult(item(2015, LibraryItemType.Book)));
		// An empty bound does not restrict, so the item is kept.
		assertEquals(true, new SearchCriterion(SearchCriterionType.Include, LibraryItemFieldName.YEAR, Comparator.GreaterEqual, "").includeResult(item(2015, LibraryItemType.Book)));
	}

	@Test
	void excludedTypeDropsOnlyThatTypeAndKeepsItemsWithoutType() {
		// The compare value names the type as LibraryItemType.Patent, the same form
		// SearchCriteriaManagerTest reads back from the database.
		final SearchCriterion patent = new SearchCriterion(SearchCriterionType.Exclude, LibraryItemFieldName.TYPE, Comparator.Equal, "LibraryItemType.Patent");
		assertEquals(false, patent.includeResult(item(2015, LibraryItemType.Patent)));
		assertEquals(true, patent.includeResult(item(2015, LibraryItemType.Book)));
		// LibraryItemType.None marks an item without a type, and such an item is kept.
		assertEquals(true, patent.includeResult(item(2015, LibraryItemType.None)));
	}
}
