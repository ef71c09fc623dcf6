/*
 * Kinds of library item, such as papers, books, patents and chapters.
 */
package org.milavan.slrtoolx.model.library.enums;

public enum LibraryItemType {
    Paper,
    JournalArticle,
    Book,
    Patent,
    Other,
    None,
    Proceedings,
    BookChapter;
}
