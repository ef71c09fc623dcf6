package org.milavan.slrtoolx.model.search.enums;

public enum SearchResultType {

    /**
     * Value for a result whose kind is none of the others.
     */
    Undefined,

    /**
     * Link to the HTML-page of the search result source
     */
    Link,

    /**
     * Link to the PDF of the search result
     */
    PDF,

    /**
     * Full citation for the search result
     */
    Citation
}
