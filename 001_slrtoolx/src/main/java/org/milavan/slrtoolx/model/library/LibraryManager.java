/*
 * Keeps an in-memory map of the persisted library items and folds search results into it. The map
 * is loaded on first use by libraryMap(). An item equal to a mapped one is merged field by field
 * into the mapped copy, which is then saved. Any other item that is not already a library item is
 * copied into a new library item and saved before it is mapped.
 */
package org.milavan.slrtoolx.model.library;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldState;
import org.milavan.slrtoolx.model.library.enums.LibraryItemSearchState;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRoundData;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;

public class LibraryManager {

    /**
     * Null until libraryMap() first runs. Each key maps to itself, so get(x) returns the stored
     * instance that equals x.
     */
    private static Map<LibraryItem, LibraryItem> mapOfLibraryItems = null;
    public static Set<LibraryItem> getLibraryItems() {
        return libraryMap().keySet();
    }
    public static long count() {
        return LibraryItemRetrieval.count();
    }

    /**
     * The item is deleted from the database first. It is then removed from the map only if its
     * state is LibraryItem, since only such items are mapped.
     */
    public static void delete(LibraryItem item) {
        deleteInternal(item);
        if (item.getSearchState() == LibraryItemSearchState.LibraryItem)
            libraryMap().remove(item);
	}

	public static void delete(List<LibraryItem> listOfItems) {
        for (LibraryItem i: listOfItems)
			delete(i);
	}
	public static void add(LibraryItem item){
        // A library item that is already mapped is skipped only when the stored copy also matches
        // it by equalsSuper. Every other item, including any search result, goes on to
        // addInternal.
        if (item.getSearchState() != LibraryItemSearchState.LibraryItem || (!libraryMap().containsKey(item) || !libraryMap().get(item).equalsSuper(item)))
            addInternal(item);
	}

	public static void addSearchResults(Search search) {
        StatusBar bar = Transaction.getStatusBar();
        int count = 0;
        // A double, so count / total is a fraction: 3 of 4 results gives 0.75. Merged results are
        // not added but still advance the progress. An empty result list never reaches the
        // division.
        double total = search.getResults().size();
        for (LibraryItem item : search.getResults()) {
            if (!item.isMerged())
			    LibraryManager.add(item);
            count++;
            if (bar != null)
                bar.update(count / total);
        }
	}
    private static void initLibraryItems() {
        List<LibraryItem> list = LibraryItemRetrieval.get();
        mapOfLibraryItems = new HashMap<>();
        for(LibraryItem item : list)
            mapOfLibraryItems.put(item, item);
    }
	/**
	 * An unmapped library-state item is mapped as it is, with no save. Other unmapped items are
	 * copied, and the copy is saved and becomes the key. An item that is already mapped is merged
	 * into the stored copy.
	 */
	private static void addInternal(LibraryItem item) {
        if (!libraryMap().containsKey(item)) {
            if (item.getSearchState() != LibraryItemSearchState.LibraryItem) {
                item = new LibraryItem(item);
                Hibernate.save(item);
            }
            mapOfLibraryItems.put(item, item);
        } else {
            LibraryItem source = mapOfLibraryItems.get(item);
            mergeItems(source, item);
            Hibernate.save(source);
        }
	}

	/**
	 * Compares the two field states by ordinal (NotRetrieved < MissingInformation < Complete).
	 * Example: source MissingInformation and item Complete gives true, so the item's value wins.
	 * When the states are equal, the item's value wins only if the source is not dominant.
	 */
	private static boolean discardSourceValue(LibraryItem source, LibraryItem item, LibraryItemFieldName fieldName, boolean sourceDominant) {
		LibraryItemFieldState sourceState = source.getFieldState(fieldName);
		LibraryItemFieldState itemState = item.getFieldState(fieldName);
		return sourceState.ordinal() < itemState.ordinal() || (sourceState.ordinal() == itemState.ordinal() && !sourceDominant);
	}

	private static void mergeItems(LibraryItem source, LibraryItem item) {
		// The source wins ties when it compares less than or equal to the item.
		boolean sourceDominant = source.compareTo(item) <= 0;
		if (discardSourceValue(source, item, LibraryItemFieldName.TYPE, sourceDominant))
			source.setType(item.getType());
		if (discardSourceValue(source, item, LibraryItemFieldName.DOI, sourceDominant))
			source.setDoi(item.getDoi());
		if (discardSourceValue(source, item, LibraryItemFieldName.TITLE, sourceDominant))
			source.setTitle(item.getTitle());
		if (discardSourceValue(source, item, LibraryItemFieldName.URL, sourceDominant))
			source.setUrl(item.getUrl());
		if (discardSourceValue(source, item, LibraryItemFieldName.ABSTRACT, sourceDominant))
			source.setItemAbstract(item.getItemAbstract());
		if (discardSourceValue(source, item, LibraryItemFieldName.YEAR, sourceDominant))
			source.setItemYear(item.getItemYear());
        if (discardSourceValue(source, item, LibraryItemFieldName.VENUE, sourceDominant))
            source.setPublicationVenue(item.getPublicationVenue());
		if (discardSourceValue(source, item, LibraryItemFieldName.AUTHORS, sourceDominant)) {
			source.getListOfAuthors().clear();
			source.getListOfAuthors().addAll(item.getListOfAuthors());
		}
        // Keywords and online resources are merged as a union, whatever the field states; contains
        // prevents duplicate entries.
        for (AuthorKeyword ak: item.getListOfKeywords()) {
			if (!source.getListOfKeywords().contains(ak))
                source.getListOfKeywords().add(ak);
		}
		if (discardSourceValue(source, item, LibraryItemFieldName.AUTHORS, sourceDominant)) {
			source.getListOfAuthors().clear();
			source.getListOfAuthors().addAll(item.getListOfAuthors());
		}
		for (OnlineResource or: item.getListOfResources()) {
			if (!source.getListOfResources().contains(or))
                source.getListOfResources().add(or);
		}
		// Re-points the item's search-round records to the kept source, so they stay attached to
		// the item that survives.
		for (SearchRoundData srd: item.getListOfSearches())
			srd.setConnectedItem(source);
	}

	public static void deleteInternal(LibraryItem item) {
        // prepareDelete runs before the database delete.
        item.prepareDelete();
		Hibernate.delete(item);
	}

    public static Map<LibraryItem, LibraryItem> libraryMap() {
        if (mapOfLibraryItems == null)
            initLibraryItems();
        return mapOfLibraryItems;
    }

}
