/*
 * Base for queries that format through a pluggable formatter, plus a helper that URL-encodes the
 * resulting text.
 */
package org.milavan.slrtoolx.model.search.query;

import de.bpetry.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class Query implements IQuery {

    @Override
    public String format(int searchLevel) {
        // A new DefaultQueryFormatter is built on each call; it holds no state.
        return format(searchLevel, new DefaultQueryFormatter());
    }

    @Override
    public String format(int searchLevel, IQueryFormatter formatter) {
        // The formatter then dispatches on this query's concrete type.
        return formatter.format(this, searchLevel);
    }

    /**
     * URL-encodes in UTF-8, so "a b" becomes "a+b"; it returns null after logging if the encoding
     * is unsupported.
     */
    public static String encodeQueryUTF8(String query) {
        String searchTerm;
        try {
            searchTerm = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.error("Could not encode query", ex);
            searchTerm = null;
        }
        return searchTerm;
    }
}
