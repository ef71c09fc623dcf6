/*
 * The order matters: LibraryManager compares ordinals, and later constants count as more complete.
 */
package org.milavan.slrtoolx.model.library.enums;

public enum LibraryItemFieldState {
    NotRetrieved,
    MissingInformation,
    Complete
}
