/*
 * Pairs each library item field with its value type. equalsType treats String and ListOfStrings as
 * compatible: TITLE and AUTHORS match, while YEAR and TITLE do not.
 */
package org.milavan.slrtoolx.model.library.enums;

public enum LibraryItemFieldName {
    TYPE(LibraryItemFieldType.Enumeration),
    DOI(LibraryItemFieldType.String),
    TITLE(LibraryItemFieldType.String),
    URL(LibraryItemFieldType.String),
    ABSTRACT(LibraryItemFieldType.String),
    YEAR(LibraryItemFieldType.Numeric),
    VENUE(LibraryItemFieldType.String),
    KEYWORDS(LibraryItemFieldType.String),
    AUTHORS(LibraryItemFieldType.ListOfStrings);

    private final LibraryItemFieldType type;

    LibraryItemFieldName(LibraryItemFieldType type) {
        this.type = type;
    }


    public LibraryItemFieldType getType() {
        return type;
    }

    public boolean equalsType(LibraryItemFieldName field) {
        return this.type == field.type || (this.type.isString() && field.type.isString());
    }
}
