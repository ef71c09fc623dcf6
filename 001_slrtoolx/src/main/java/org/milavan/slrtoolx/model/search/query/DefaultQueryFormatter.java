/*
 * Builds search-engine query strings from a query and a search level. String queries pass through
 * unchanged, while keyword queries are assembled group by group with quoted terms, AND between
 * groups and brackets around non-exclusive groups. Any other query type yields null.
 */
package org.milavan.slrtoolx.model.search.query;

import org.milavan.slrtoolx.model.base.KeywordGroup;

public class DefaultQueryFormatter implements IQueryFormatter {

    @Override
    public String format(IQuery query, int searchLevel) {
        if (query instanceof StringQuery) {
            return ((StringQuery) query).getQuery();
        } else if (query instanceof KeywordQuery) {
            return formatKeywordQuery((KeywordQuery) query, searchLevel);
        } else
            return null;
    }

    /**
     * The default format for search engines uses quotation marks
     *
     * @param query       The keyword query
     * @param searchLevel The search level of the query
     * @return A formatted query
     */
    protected String formatKeywordQuery(KeywordQuery query, int searchLevel) {
        return formatKeywordQuery(query, searchLevel, '"', '"', " AND ", " OR ", "-", '(', ')');
    }

    /**
     * Each group renders its own terms for the level through createGroupQuery, and this method
     * only joins the groups. For example, if two groups render "a" OR "b" and "c", the result is
     * ("a" OR "b") AND ("c").
     */
    protected String formatKeywordQuery(KeywordQuery query, int searchLevel, char encloseLeft, char encloseRight, String and, String or, String exclude, char bracketL, char bracketR) {
        StringBuilder result = new StringBuilder();

        for (KeywordGroup group : query.getKeywordGroups()) {
            StringBuilder groupResult = group.createGroupQuery(searchLevel, encloseLeft, encloseRight, or, and, exclude);

            // Groups with nothing at this level are skipped before the joiner is added, so no AND
            // is left dangling; if every group is empty the result is an empty string.
            if (groupResult.length() == 0)
                continue;

            if (result.length() != 0)
                result.append(and);

            // Exclusive groups are appended bare, without the surrounding brackets.
            if (group.isExclusive()) {
                result.append(groupResult);
            } else {
                result.append(bracketL)
                        .append(groupResult)
                        .append(bracketR);
            }
        }

        return result.toString();
    }
}
