package org.milavan.slrtoolx.model.search.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Every constant is in exactly one of the complete or incomplete groups below; isSearchComplete
 * depends on that split.
 */
public enum SearchExit {

    /**
     * Default
     */
    Normal,

    /**
     * The search was completed successfully, but found no results
     */
    NoResultsFound,

    /**
     * The maximum number of results was reached before the limit date was reached.
     */
    LimitReached,

    /**
     * It was not possible to search with the keywords defined at level X
     */
    KeywordLimit,

    /**
     * Unknown error
     */
    Error,

    /**
     * Counts as incomplete, together with Error and Crashed.
     */
    Canceled,

    /**
     * One or more of the parser threads crashed
     */
    Crashed;


    public static final SearchExit[] ARRAY_COMPLETE = new SearchExit[]{Normal, NoResultsFound, LimitReached, KeywordLimit};
    public static final SearchExit[] ARRAY_INCOMPLETE = new SearchExit[]{Error, Canceled, Crashed};

    public static final Set<SearchExit> SET_COMPLETE = new HashSet<>(Arrays.asList(ARRAY_COMPLETE));
    public static final Set<SearchExit> Set_INCOMPLETE = new HashSet<>(Arrays.asList(ARRAY_INCOMPLETE));

    /**
     * True for Normal, NoResultsFound, LimitReached and KeywordLimit; false for Error, Canceled
     * and Crashed.
     */
    public boolean isSearchComplete() {
        return SET_COMPLETE.contains(this);
    }
}
