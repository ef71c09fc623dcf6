package org.milavan.slrtoolx.model.search.query;

import org.milavan.slrtoolx.model.search.enums.SearchType;

/**
 * An ad hoc query given as plain text. The text is passed to the search sources unchanged and
 * is run in a single search round.
 */
public class StringQuery extends Query {

	private String query;

	public StringQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * The whole text counts as one search term, whatever the level.
	 */
	@Override
	public int countSearchTerms(int searchLevel) {
		return 1;
	}

	@Override
	public SearchType getType() {
		return SearchType.AdHoc;
	}

	/**
	 * An ad hoc query has a single level, so one search round is created.
	 */
	@Override
	public int getMaxSearchLevel() {
		return 1;
	}
}
