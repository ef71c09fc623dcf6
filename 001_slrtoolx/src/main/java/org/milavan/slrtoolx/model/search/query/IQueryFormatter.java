/*
 * Turns a query into a search string for a given search level.
 */
package org.milavan.slrtoolx.model.search.query;

public interface IQueryFormatter {


    String format(IQuery query, int searchLevel);
}
