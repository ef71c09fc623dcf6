/*
 * Six item states, listed from NotRetrieved through to Complete.
 */
package org.milavan.slrtoolx.model.library.enums;

public enum LibraryItemState {
    NotRetrieved,
    NotParsed,
    MissingCriticalInfo,
    MissingInfo,
    Conflict,
    Complete
}
