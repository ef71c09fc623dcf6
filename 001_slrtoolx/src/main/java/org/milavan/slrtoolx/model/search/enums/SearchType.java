/*
 * Names the three kinds of search; KeywordQuery reports Keyword.
 */
package org.milavan.slrtoolx.model.search.enums;

public enum SearchType {
    AdHoc, Keyword, Reference
}
