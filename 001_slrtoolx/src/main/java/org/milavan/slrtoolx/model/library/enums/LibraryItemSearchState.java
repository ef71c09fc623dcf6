/*
 * Only LibraryItem-state items are queried by retrieval and held in LibraryManager's map.
 */
package org.milavan.slrtoolx.model.library.enums;

public enum LibraryItemSearchState {
    SearchResult,
    ReferenceItem,
    LibraryItem
}
