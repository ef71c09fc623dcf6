/*
 * isString groups String with ListOfStrings, which LibraryItemFieldName.equalsType relies on.
 */
package org.milavan.slrtoolx.model.library.enums;

public enum LibraryItemFieldType {
    Numeric,
    Enumeration,
    String,
    ListOfStrings;

    public boolean isString() {
        return this == String || this == ListOfStrings;
    }
}
