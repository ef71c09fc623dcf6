/*
 * Checks the get-or-create lookups by comparing ids: the same id means the second call returned
 * the stored row. The database is opened once for all three tests, so each test uses keys that no
 * other test in this class uses.
 */
package org.milavan.slrtoolx.model.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;

/** The get-or-create lookups return the stored row on a second call instead of a new one. */
class StoredLookupTest {

	@BeforeAll
	static void open() {
		TestDatabase.open();
	}

	@Test
	void authorKeywordIsStoredOnce() {
		final AuthorKeyword first = AuthorKeyword.get("systematic review");
		assertEquals(first.getId(), AuthorKeyword.get("systematic review").getId());
		assertNotEquals(first.getId(), AuthorKeyword.get("mapping study").getId());
		// Counting rows by keyword also shows that the second call inserted no duplicate.
		assertEquals(1, Hibernate.get("from AuthorKeyword WHERE keyword = ?", "systematic review").size());
	}

	@Test
	void onlineResourceIsFoundByUrl() {
		final OnlineResource first = OnlineResource.getByURL("http://papers.test/1.pdf", "PDF", OnlineResourceType.PDF);
		assertEquals(first.getId(), OnlineResource.getByURL("http://papers.test/1.pdf", "PDF", OnlineResourceType.PDF).getId());
		// A different URL, even with another label and type, gives a new resource.
		assertNotEquals(first.getId(), OnlineResource.getByURL("http://papers.test/1", "URL", OnlineResourceType.HTML).getId());
	}

	@Test
	void publicationVenueIsFoundByDescriptionOrSeriesAndYear() {
		final PublicationVenue first = PublicationVenue.get("ICSE", 2017, "Proc. ICSE 2017");
		assertEquals(first.getId(), PublicationVenue.get("ICSE", 2017, "Proc. ICSE 2017").getId());
		// A different description with the same series and year still finds the first venue.
		assertEquals(first.getId(), PublicationVenue.get("ICSE", 2017, "ICSE '17").getId());
		// Changing the year gives a new venue even for the same series.
		assertNotEquals(first.getId(), PublicationVenue.get("ICSE", 2018, "ICSE '18").getId());
	}
}
