package org.milavan.slrtoolx.controller.search;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;

import org.milavan.slrtoolx.controller.base.DataRetrievaProcess;
import org.milavan.slrtoolx.controller.base.IRunnableProcess;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.view.StatusBar;

/**
 * The task of this controller is to execute all search processes in a thread
 * which can be observable in a status bar and the search process can be
 * stopped on demand.
 */
public class SearchController {

    /**
     * Starts a new thread and executes the given ISearchProcess
     * (one or several) and updates the given status bar.
     * The search process can be cancelled by the controller.
     *
     * @param search
     *              The search to process
     * @param query
     *              The query used to search
     * @param searchCriteria
     *              Criteria used to restrict the search results
     * @param bar
     *             The status bar used to observe the thread
     * @param callback
     *              Will be executed if all threads are finished.
     * @param disableProperties
     *              Disables/enables all components during the search process is running or not
     */
    public static void startSearch(Search search, IQuery query, Set<SearchCriterion> searchCriteria, StatusBar bar, Runnable callback, BooleanProperty... disableProperties) {
        // A single search is wrapped in a one-element list so both overloads share the same path.
        List<Search> listOfSearches = new LinkedList<>();
        listOfSearches.add(search);
        startSearch(listOfSearches, query, searchCriteria, bar, callback, disableProperties);
    }

    /**
     * Starts a new thread and executes the given IRunnableProcess
     * (one or several) and updates the given status bar.
     * The search process can be cancelled by the controller.
     *
     * @param listOfSearches
     *              A list of searches which should be executed subsequently.
     * @param query
     *              The query used to search
     * @param searchCriteria
     *              Set of search criteria used to restrict the results.
     * @param bar
     *              The status bar used to observe the thread
     * @param callback
     *              Will be executed if all threads are finished.
     * @param disableProperties
     *              Disables/enables all components during the search process is running or not
     */
    public static void startSearch(List<Search> listOfSearches, IQuery query, Set<SearchCriterion> searchCriteria, StatusBar bar, Runnable callback, BooleanProperty... disableProperties) {
        // One process is created per search, in list order. All of them share the same query and
        // criteria set. An empty list produces an empty array.
        IRunnableProcess[] arrayOfProcess = new IRunnableProcess[listOfSearches.size()];
        int index = 0;
        for (Search s : listOfSearches) {
            arrayOfProcess[index] = new SearchProcess(s, query, searchCriteria);
            index++;
        }

        // Running the processes, updating the status bar, the callback and the disable properties
        // are all handed to DataRetrievaProcess unchanged.
        DataRetrievaProcess.start(arrayOfProcess, bar, callback, disableProperties);
    }
}
