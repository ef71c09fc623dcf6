/*
 * Represents a search as a list of keyword groups. Term counts and the maximum search level are
 * aggregated over the groups. Formatting goes through the inherited Query.format, which the
 * default formatter turns into grouped AND/OR text.
 */
package org.milavan.slrtoolx.model.search.query;

import java.util.List;

import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.search.enums.SearchType;

public class KeywordQuery extends Query {

    /**
     * Null until supplied by the list constructor or the setter; countSearchTerms and
     * getMaxSearchLevel iterate it, so it must be set first.
     */
    private List<KeywordGroup> keywordGroups = null;

    public KeywordQuery() {
    }

    public KeywordQuery(List<KeywordGroup> keywordGroups) {
        this.keywordGroups = keywordGroups;
    }

    public List<KeywordGroup> getKeywordGroups() {
        return keywordGroups;
    }

    public void setKeywordGroups(List<KeywordGroup> keywordGroups) {
        this.keywordGroups = keywordGroups;
    }

    @Override
    public int countSearchTerms(int searchLevel) {
        // Sums each group's count for the level.
        int counter = 0;
        for (KeywordGroup group : keywordGroups) {
            counter += group.count(searchLevel);
        }
        return counter;
    }

    @Override
    public SearchType getType() {
        return SearchType.Keyword;
    }

    @Override
    public int getMaxSearchLevel() {
        // Starts at 0, so an empty list reports level 0; groups with max levels 1 and 3 give 3.
        int max = 0;
        for (KeywordGroup group : keywordGroups) {
            max = Math.max(max, group.getMaxLevel());
        }
        return max;
    }
}
