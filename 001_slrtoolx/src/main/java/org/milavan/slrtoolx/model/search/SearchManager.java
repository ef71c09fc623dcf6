/*
 * Provides static operations for listing, saving, deleting and merging searches.
 */
package org.milavan.slrtoolx.model.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.logger.Console;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryManager;

public class SearchManager {
    
    public static List<Search> getListOfSearches(){
	return Hibernate.get("from Search");
    }
    
    public static void delete(Search s){
        // Results are deleted first because getResults finds them through the rounds, which the
        // next step removes.
        LibraryManager.delete(s.getResults());
        // Clearing this orphan-removal collection lets the rounds go together with the search.
        s.getSearchRounds().clear();
        Hibernate.delete(s);
    }
    
    public static List<LibraryItem> getSummarizedResults(List<Search> listOfSearches){
        // Each item is stored as both key and value, so a duplicate that compares equal can be
        // swapped for whichever one sorts first.
        HashMap<LibraryItem,LibraryItem> summarizedSortedResult = new HashMap<>();
        //Join results
        for(Search search : listOfSearches){
            for(LibraryItem item : search.getResults()){
                if(!summarizedSortedResult.containsKey(item))
                    summarizedSortedResult.put(item, item);
                else{
                    //duplicate!
                    LibraryItem compare = summarizedSortedResult.get(item);
                    // When an equal item sorts before the stored one, it replaces it. Removing
                    // first makes the new item both the key and the value.
                    if(item.compareTo(compare) < 0){
                        summarizedSortedResult.remove(compare);
                        summarizedSortedResult.put(item, item);
                    }
                }
            }
        }
        
        //return ordered list:
        Console.debug("SearchManager.summarize()","Summary-Size",summarizedSortedResult.size()+"");
        ArrayList<LibraryItem> result = new ArrayList<>(summarizedSortedResult.values());
        // Sorting uses LibraryItem's natural ordering, so the HashMap's iteration order does not
        // affect the result.
        Collections.sort(result);
        return result;
    }
    
    public static void save(Search search){
        // The results go into the library before the search is flagged as saved and persisted.
        LibraryManager.addSearchResults(search);
        search.setIsSaved(true);
        Hibernate.save(search);
    }
}
