/*
 * Declares an empty class with no fields or methods.
 */
package org.milavan.slrtoolx.model.search;

public class SearchResult {
}
