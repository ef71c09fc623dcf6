/*
 * Checks that SearchCriteriaManager keeps the year bounds and the excluded item types as
 * SearchCriterion rows in the test database. It reads the rows back through STORED and checks that
 * changing a setting replaces its row and that clearing or re-enabling one removes it.
 */
package org.milavan.slrtoolx.model.search.criterion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;

class SearchCriteriaManagerTest {

	/**
	 * Sorting by compareValue lets the rows be compared with a fixed List.of whatever order they
	 * were inserted in.
	 */
	private static final String STORED = "select compareValue from SearchCriterion order by compareValue";

	@Test
	void yearBoundsAndExcludedTypesAreAddedChangedAndRemoved() {
		TestDatabase.open();
		SearchCriteriaManager.setFromYear("2015");
		SearchCriteriaManager.setToYear("2020");
		SearchCriteriaManager.setItemTypeState(LibraryItemType.Patent, false);
		// Switching Patent off a second time must not add a second row, since the next assert
		// expects exactly three values.
		SearchCriteriaManager.setItemTypeState(LibraryItemType.Patent, false);
		assertEquals(List.of("2015", "2020", "LibraryItemType.Patent"), Hibernate.get(STORED));
		assertEquals("2015", SearchCriteriaManager.getFromYear());
		assertFalse(SearchCriteriaManager.getItemTypeState(LibraryItemType.Patent));
		// A type that was never switched off reads as enabled.
		assertTrue(SearchCriteriaManager.getItemTypeState(LibraryItemType.Book));

		SearchCriteriaManager.setFromYear("2016");
		// An empty year removes the upper bound's row, and re-enabling Patent removes its
		// exclusion, so only the changed lower bound is left.
		SearchCriteriaManager.setToYear("");
		SearchCriteriaManager.setItemTypeState(LibraryItemType.Patent, true);
		assertEquals(List.of("2016"), Hibernate.get(STORED));
		assertEquals("", SearchCriteriaManager.getToYear());
	}
}
