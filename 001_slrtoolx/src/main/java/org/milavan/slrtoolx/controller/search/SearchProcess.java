package org.milavan.slrtoolx.controller.search;

import de.bpetry.util.Log;

import java.util.Date;
import java.util.Set;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.controller.base.IRunnableProcess;
import org.milavan.slrtoolx.controller.search.source.ISearchSourceImpl;
import org.milavan.slrtoolx.controller.search.source.SearchSourceFactory;
import org.milavan.slrtoolx.logger.Console;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.milavan.slrtoolx.model.search.query.IQuery;

/**
 * This class manages processing the parameters of a
 * search and retrieves search rounds from the search source
 * according to the given query. Additionally, the search criteria
 * will filter some unwanted results.
 */
public class SearchProcess implements IRunnableProcess {

    /**
     * A single search, which should be started by this process
     */
    private final Search search;

    /**
     * The query used to search
     */
    private final IQuery query;

    /**
     * The search criteria used to restrict the retrieved list of search results
     */
    private final Set<SearchCriterion> searchCriteria;

    /**
     * Status of the search.
     */
    private RunnableProcessState currentState = RunnableProcessState.NotStarted;

    /**
     * The current level of the search round processed in this process.
     */
    private int currentSearchLevel = 0;

    /**
     * The maximum of all search rounds to process.
     */
    private int maxSearchLevel = -1;
    /**
     * The search engine and proxy to the source, which can be stopped on demand.
     */
    private ISearchSourceImpl searchProcess;

    /**
     * Creates a new search process instance.
     *
     * @param search
     *          The administrative information for the search.
     * @param query
     *          The query used for search.
     * @param searchCriteria
     *          Additional criteria to restrict the search results.
     */
    public SearchProcess(Search search, IQuery query, Set<SearchCriterion> searchCriteria) {
        this.search = search;
        this.query = query;
        this.searchCriteria = searchCriteria;
    }


    /**
     * Sets the search process, which manages the search for a certain source.
     *
     * @param process
     *              The search process instance.
     */
    public synchronized void setProcess(ISearchSourceImpl process) {
        this.searchProcess = process;
    }

    /**
     * Runs the search process and iterates other each search round.
     * Ignores search rounds which are already complete. Other search levels are loaded from
     * the source.
     */
    @Override
    public void run() {
        // The state becomes Running before anything else, so stop() takes effect from here on.
        currentState = RunnableProcessState.Running;
        currentSearchLevel = 1;

        //if the exit state of the search round is more severe, it is more important
        SearchExit result = SearchExit.Normal;//no search level processed before
        // A new search is first saved with exit state Crashed. If the run ends before the final
        // save, the stored search stays marked as crashed. It must be saved before its rounds are
        // created so they refer to a persisted search.
        if (search.getSearchRounds().isEmpty()) {
            // The number of rounds for a new search comes from the query.
            maxSearchLevel = query.getMaxSearchLevel();
            search.setType(query.getType());
            search.setSearchDate(new Date());
            search.setExitState(SearchExit.Crashed);
            search.setNoOfResults(0);
            Hibernate.save(search); //save to extract the id
            createSearchRounds(); //refer to safes search object
        } else {
            // When continuing, the stored rounds define the maximum level and the query is not
            // asked.
            maxSearchLevel = search.getSearchRounds().size();
            Log.info("Continue search...");
            Console.info("Create SearchRounds", "Search already has search rounds:", search.getSearchRounds().size() + "");
        }
        // A completed search ends here without touching its rounds or its exit state.
        if (search.getExitState().isSearchComplete()) {
            Log.warning("The search to continue is already complete");
            Console.warn("Complete Search", "This search is already complete. Results:", search.getNoOfResults() + "");
            currentState = RunnableProcessState.Finished;
            return;
        }
        for (SearchRound round : search.getSearchRounds()) {
            // The level is set before the stop checks, so progress and action texts report the
            // round being processed. A stop request is only seen before the next round starts.
            this.currentSearchLevel = round.getSearchLevel();
            //Stop current search
            if (currentState == RunnableProcessState.Stopping ||
                    result == SearchExit.Canceled ||
                    result == SearchExit.Error ||
                    result == SearchExit.KeywordLimit ||
                    result == SearchExit.LimitReached)
                break;
            // Completed rounds are skipped and do not contribute to the combined exit state.
            if (round.getExitState().isSearchComplete()) {
                System.out.println("Jumped over " + round.getSearchLevel());
                continue;
            }//jump over search round which are already completed

            // A fresh source is fetched for every round. It goes through the synchronized setter
            // so that stop() and getCurrentAction() see it.
            setProcess(SearchSourceFactory.get(search.getSource()));
            //Stop the search when the source is not supported by the application
            if (this.searchProcess == null) {
                Log.error("The source '" + search.getSource().toString() + "' is not supported yet.", null);
                Console.err(search.getSource().toString(), "The given source is not supported yet!", null);
                result = SearchExit.Error; // override the exit state of the last round
                break;
            }
            searchProcess.prepareSearch(round, query, searchCriteria);
            searchProcess.run();
            // The source is cleared after the round, so a later stop() does not reach a finished
            // source.
            setProcess(null);
            //Stop the current search but remember the error
            SearchExit exit = round.getExitState();
            // Enum compareTo follows declaration order, so the constant declared later wins.
            result = exit.compareTo(result) > 0 ? exit : result;
            // Each round and the search are saved after every round, so a continued search can
            // skip completed rounds.
            Hibernate.save(round, search);
        }
        // A requested stop always ends as Canceled, whatever the rounds reported.
        result = currentState == RunnableProcessState.Stopping ? SearchExit.Canceled : result;
        search.setExitState(result);
        Hibernate.save(search);
        currentState = RunnableProcessState.Finished;
    }

    @Override
    public RunnableProcessState getCurrentState() {
        return currentState;
    }

    /**
     * Returns the current process task running in the search process.
     *
     * @return The current action.
     */
    @Override
    public synchronized String getCurrentAction() {
        if (currentState == RunnableProcessState.Running && this.searchProcess != null)
            return this.searchProcess.getType().toString()+ " - Round "+(this.currentSearchLevel)+": " + this.searchProcess.getCurrentAction();
        return currentState.toString();
    }

    @Override
    public synchronized float getCurrentProgress() {
        // Completed rounds give the base fraction. Example: level 3 of 4 gives (3 - 1) / 4 = 0.5.
        // Before run() has set a level, nothing is complete.
        float percentageLevel = currentSearchLevel > 0 ? (float) (currentSearchLevel - 1) / maxSearchLevel : 0;
        // With a non-zero source limit, the source's own progress is returned. Otherwise it is
        // scaled into the current round: source 0.5 at level 3 of 4 gives 0.5 / 4 + 0.5 = 0.625.
        if (currentState == RunnableProcessState.Running && this.searchProcess != null)
            if (this.searchProcess.getLimit() != 0)
                return this.searchProcess.getCurrentProgress();
            else
                return this.searchProcess.getCurrentProgress() / maxSearchLevel + percentageLevel;
        else return (currentState == RunnableProcessState.Finished) ? 1.0f : percentageLevel;
    }

    @Override
    public synchronized void stop() {
        // Only a running process can be stopped. The running source is stopped at once, and the
        // round loop ends before the next round.
        if (currentState != RunnableProcessState.Running) return;
        currentState = RunnableProcessState.Stopping;
        if(searchProcess!=null) searchProcess.stop();
    }

    /**
     * Initializes the search rounds if they do not exist.
     */
    private void createSearchRounds() {
        // Rounds are numbered 1 to maxSearchLevel inclusive.
        currentSearchLevel = 1;
        while(currentSearchLevel <= maxSearchLevel) {
            SearchRound round = new SearchRound(search);
            search.getSearchRounds().add(round);
            round.setNoOfResults(0);
            round.setSearchLevel(currentSearchLevel);
            ISearchSourceImpl impl = SearchSourceFactory.get(search.getSource());
            // An unsupported source leaves the round without a query. run() then ends with Error
            // at that round.
            if(impl != null)
                round.setQuery(impl.formatQuery(query, currentSearchLevel));
            Hibernate.save(round);
            currentSearchLevel++;
        }
        // The search is saved again so its new rounds are stored with it.
        Hibernate.save(search);
    }
}
