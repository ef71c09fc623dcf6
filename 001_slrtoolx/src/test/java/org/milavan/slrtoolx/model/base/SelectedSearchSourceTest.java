/*
 * Checks the selected-sources set as SearchSourceField uses it: adding an entry, saving a changed
 * result limit and removing an entry all reach the database. A second ACM entry with another limit
 * is refused, so the set keeps one entry per source.
 */
package org.milavan.slrtoolx.model.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.search.enums.SearchSource;

class SelectedSearchSourceTest {

	/** As SearchSourceField does it: tick two sources, set a limit, untick one. */
	@Test
	void sourcesAreTickedLimitedAndUnticked() {
		TestDatabase.open();
		final Set<SelectedSearchSource> sources = SelectedSearchSource.getSelectedSearchSources();
		final SelectedSearchSource acm = new SelectedSearchSource(SearchSource.ACM, 0);
		final SelectedSearchSource scholar = new SelectedSearchSource(SearchSource.GoogleScholar, 0);
		sources.add(acm);
		sources.add(scholar);
		acm.setResultLimit(500);
		// The limit is changed after the add, so an explicit save is needed to store 500.
		Hibernate.save(acm);
		// one entry per source, whatever its limit
		assertFalse(sources.add(new SelectedSearchSource(SearchSource.ACM, 9)));

		// Removing Scholar from the set deletes its row and leaves ACM as the only stored source.
		sources.remove(scholar);
		assertEquals(List.of(SearchSource.ACM), Hibernate.get("select source from SelectedSearchSource"));
		assertEquals(List.of(500), Hibernate.get("select resultLimit from SelectedSearchSource"));
	}
}
