/*
 * Lists the literature search engines a search can target, plus None.
 */
package org.milavan.slrtoolx.model.search.enums;

public enum SearchSource {

    None,

    GoogleScholar,

    ACM,

    IEEExplore,

    ScienceDirect
}
