package org.milavan.slrtoolx.model.search.query;

import org.milavan.slrtoolx.model.search.enums.SearchType;

/**
 * A query that can be rendered for one search level, from 0 up to getMaxSearchLevel().
 */
public interface IQuery {

    /**
     * Format the query using the default formatter.
     *
     * @param searchLevel The level for which the query should be created (0-X)
     * @return The formatted query.
     */
    String format(int searchLevel);

    /**
     * Format the query using the passed formatter.
     *
     * @param searchLevel   The level for which the query should be created (0-X)
     * @param queryFormater The formatter
     * @return The formatted query.
     */
    String format(int searchLevel, IQueryFormatter queryFormater);

    /**
     * The number of search terms at the given search level.
     *
     * @param searchLevel The level for which the terms should be counted (0-X)
     * @return The number of search terms
     */
    int countSearchTerms(int searchLevel);

    SearchType getType();

    /**
     * Returns the maximum search level of this search query.
     */
    int getMaxSearchLevel();
}
