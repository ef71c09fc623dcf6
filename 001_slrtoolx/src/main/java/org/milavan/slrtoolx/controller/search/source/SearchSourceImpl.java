/*
 * Runs one search round against a web source as a resumable, stoppable process. prepareSearch must
 * come first: it binds the round, query and criteria and saves the round as Crashed. run then
 * pages through the subclass hooks createSearchURL, getWebpage, parseNextResult and
 * getURLNextWebpage, filters each item through the criteria, stores new items or merges
 * duplicates, and saves the round's page after each page so a later run resumes there. stop sets
 * Canceled, which the loops in run check, and the accumulated exit state is written to the round
 * at the end.
 */
package org.milavan.slrtoolx.controller.search.source;

import de.bpetry.util.Log;

import java.util.Date;
import java.util.Set;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.controller.base.IRunnableProcess;
import org.milavan.slrtoolx.logger.Console;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.SearchRoundData;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.milavan.slrtoolx.model.search.query.DefaultQueryFormatter;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.model.search.query.IQueryFormatter;

public abstract class SearchSourceImpl implements ISearchSourceImpl {
	
	private Search search;
	private SearchRound round;
	private IQuery query;
	private Set<SearchCriterion> searchCriteria;
	
	/**
	 * volatile so that state written by stop() on another thread is seen by run() and the other
	 * way round.
	 */
	private volatile IRunnableProcess.RunnableProcessState state = IRunnableProcess.RunnableProcessState.NotStarted;
	private String currentAction = "Initialization";
	private float currentProgress = 0;
	/**
	 * Total result count when run started; updateProgress subtracts it so an unlimited search
	 * shows progress for this round only.
	 */
	private int foundItemsOffset = 0; 
	private String currentURL = "";
	private int currentPage = 0;
	/**
	 * Null until run sets it to Normal; the page and parse loops continue only while it stays
	 * Normal.
	 */
	private volatile SearchExit currentExitState;
	
	@Override
	public int getLimit() {
		return search.getResultLimit();
	}
	
	protected int getResultCounter() {
		return search.getNoOfResults();
	}
	
	protected String getCurrentURL() {
		return currentURL;
	}
	
	protected int getCurrentPage() {
		return currentPage;
	}
	
	protected int getSearchLevel() {
		return round.getSearchLevel();
	}
	
	protected Search getSearch() {
		return search;
	}
	
	protected SearchRound getSearchRound() {
		return round;
	}
	
	/**
	 * Returns true once a nonzero limit is met: with limit 100 and 99 stored results, the 100th
	 * gives 100 >= 100 and sets LimitReached, which also ends the parsing loop in run. A limit of
	 * 0 means no limit.
	 */
	protected boolean incrementResultCounter() {
		search.setNoOfResults(search.getNoOfResults()+1);
		updateProgress();
		if (getLimit() != 0 && search.getNoOfResults() >= getLimit()) {
			setExitState(SearchExit.LimitReached);
			return true;
		} else {
			return false;
		}
		
	}
	
	private void updateProgress() {
		// With a limit, progress is total over limit, e.g. 30/100 = 0.3. Without one it is this
		// round's new items over the count the engine reported: offset 40, total 55 and 60
		// reported give 15/60 = 0.25; a reported 0 gives 0 instead of dividing.
		if (search.getResultLimit() != 0) {
			currentProgress = (float)search.getNoOfResults() / search.getResultLimit();
		} else {
			if (round.getNoOfResults() == 0) {
				currentProgress = 0;
			} else {
				currentProgress = (float)(search.getNoOfResults() - foundItemsOffset) / round.getNoOfResults();
			}
		}
	}
	
	protected void setError(String message, String data) {
		setExitState(SearchExit.Error);
		err(message, data);
	}
	
	/**
	 * Only replaces the state with one declared later in SearchExit, since enum compareTo follows
	 * declaration order, so a state set first is not overwritten by an earlier-declared one.
	 */
	protected void setExitState(SearchExit exit) {
		if (exit.compareTo(currentExitState) > 0) {
			currentExitState = exit;
		}
	}
	
	protected void setCurrentAction(String action) {
		this.currentAction = action;
	}
	
	/**
	 * Marks the round Crashed and saves it before anything runs. If run() never reaches its end,
	 * the stored round still reads Crashed. A round that ended with KeywordLimit keeps it, so run()
	 * does not execute it again.
	 */
	@Override
	public void prepareSearch(SearchRound round, IQuery query, Set<SearchCriterion> searchCriteria) {
		this.round = round;
		this.query = query;
		this.searchCriteria = searchCriteria;
		this.search = round.getParentSearch();
		
		if (search == null) {
			throw new IllegalStateException("Cannot execute a search round without a parent search!");
		}
		
		// Page 0 means the round never started; a stored page above 0 is kept so run resumes from
		// it.
		if (round.getCurrentPage() == 0) {
			round.setCurrentPage(1);
		}
		
		if (round.getExitState() != SearchExit.KeywordLimit) {
			round.setExitState(SearchExit.Crashed);
		}
		Hibernate.save(round);
	}
	
	@Override
	public void run() {
		// Taken before paging so progress counts only the items this run adds.
		foundItemsOffset = search.getNoOfResults();
		updateProgress();
		
		state = IRunnableProcess.RunnableProcessState.Running;
		currentExitState = SearchExit.Normal;
		
		// A round already marked KeywordLimit is not searched again and keeps that exit state.
		if (round.getExitState() != SearchExit.KeywordLimit) {
		
			// A null query skips the executability check; the subclasses shown then build the URL
			// from the round's stored query text.
			if (query == null || isQueryExecutable(query)) {
				currentPage = round.getCurrentPage();
					
				currentURL = createSearchURL(query, currentPage);
				
				info("## Start Round " + getSearchLevel(), round.getQuery());
				
				do {
					currentAction = "Download Page " + currentPage;
					info("- Download Page " + currentPage, currentURL);
					
					// A failed download leaves the loop before the page number is saved, and the
					// round ends as Error.
					if (!getWebpage(currentURL)) {
						setError("Could not download webpage", currentURL);
						break;
					}
					
					logWebpage(search.getSearchDate(), currentPage);
					
					// Only the first page sets the round's result count, which updateProgress uses
					// as its denominator.
					if (currentPage == 1) {
						int noResults = getNumberOfResults();
						round.setNoOfResults(noResults);
						
						info("- " + noResults + " results retrieved", null);
						
						if (noResults == 0) {
							warn("0 results were retrieved; maybe the webpage has not been retrieved properly", currentURL);
							// NoResultsFound stops the parsing loop below and the page loop, so an
							// empty first page ends the round.
							setExitState(SearchExit.NoResultsFound);
						}
					}
					
					LibraryItem result;
					currentAction = "Parsing Results";
					
					// The exit state is checked before each item, so a reached limit or a stop
					// ends parsing in the middle of a page.
					while (currentExitState == SearchExit.Normal && (result = parseNextResult()) != null) {
						if (inludeLibraryItem(result)) {
							LibraryItem alreadyExisting = LibraryItem.getExistingLibraryItemForSearch(result);
							// Only new items raise the result counter. A duplicate's round data
							// moves to the stored item, each entry is repointed to it and the new
							// object is emptied and not saved, so the stored item carries both
							// rounds.
							if (alreadyExisting == null) { 
								incrementResultCounter();
								Hibernate.save(result);
							} else {
								// == Duplicate ==
								Log.info("Duplicate found: " + result.getTitle() + "; " + result.getItemYear() + "; " + result.getUrl());
								// Move the search data to the existing item, remove it from the current result object and save the existing one
								alreadyExisting.getListOfSearches().addAll(result.getListOfSearches());
								
								for (SearchRoundData data : result.getListOfSearches()) {
									data.setParentItem(alreadyExisting);
								}
								
								result.getListOfSearches().clear();
								
								Hibernate.save(alreadyExisting);
							}
						} else {
							Log.info("Did not include item: " + result.getTitle() + "; " + result.getItemYear() + "; " + result.getUrl());
						}
					}
					
					// The page advances only on a Normal exit; after a stop or reached limit the
					// saved page is the one just parsed, so a resumed run requests it again.
					if (currentExitState == SearchExit.Normal) {
						currentPage++;
						currentURL = getURLNextWebpage();
					}
					
					// Saving after every page lets a crashed or stopped run continue from the
					// stored page.
					round.setCurrentPage(currentPage);
					Hibernate.save(round);
				} while (currentURL != null && currentExitState == SearchExit.Normal);
			} else {
				setExitState(SearchExit.KeywordLimit);
			}
		} else {
			setExitState(SearchExit.KeywordLimit);
		}
		
		// Whatever path was taken, the round gets the accumulated exit state and is saved,
		// replacing the Crashed mark from prepareSearch.
		currentProgress = 1.0f;
		currentAction = "Finished";
		
		round.setExitState(currentExitState);
		
		Hibernate.save(round);
		
		info("## Finished", round.getExitState().toString());
		state = IRunnableProcess.RunnableProcessState.Finished;
	}
	
	/**
	 * Every criterion must accept the item; an empty criteria set accepts all.
	 */
	public boolean inludeLibraryItem(LibraryItem item) {
		for (SearchCriterion criterion : searchCriteria) {
			if (!criterion.includeResult(item)) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void stop() {
		// Does nothing unless run is in progress, so stopping an unstarted or finished process
		// leaves its state alone.
		if (state != IRunnableProcess.RunnableProcessState.Running) {
			return;
		}
		
		// Cancels the running download first, then flags Canceled; run sees the flag at its next
		// check and sets Finished itself.
		stopChild();
		
		state = IRunnableProcess.RunnableProcessState.Stopping;
		setExitState(SearchExit.Canceled);
		currentAction = "Stopping...";
	}
	
	@Override
	public IRunnableProcess.RunnableProcessState getCurrentState() {
		return state;
	}

	@Override
	public String getCurrentAction() {
		return currentAction;
	}
	
	@Override
	public float getCurrentProgress() {
		return currentProgress;
	}
	
	@Override
	public String formatQuery(IQuery query, int searchLevel) {
		return getQueryFormatter().format(query, searchLevel);
	}
	
	protected IQueryFormatter getQueryFormatter() {
		return new DefaultQueryFormatter();
	}
	
	protected abstract void stopChild();
	
	protected abstract boolean isQueryExecutable(IQuery query);
	
	protected abstract String createSearchURL(IQuery query, int page);
	
	protected abstract boolean getWebpage(String searchURL);
	
	protected abstract int getNumberOfResults();
	
	protected abstract LibraryItem parseNextResult();
	
	protected abstract String getURLNextWebpage();
	
	protected abstract void logWebpage(Date searchDate, int page);
	
	protected abstract String baseURL();
	
	protected String createURL(String link) {
		if (link.startsWith(baseURL())) {
			return link;
		} else {
			String linkWOSlash = link.startsWith("/") ? link.substring(1) : link;
			return baseURL() + "/" + linkWOSlash;
		}
	}
	
	/**
	 * Each message goes to both the file log and the console, prefixed with the source type.
	 */
	protected void info(String message, String data) {
		Log.info(getType().toString() + " Search: " + message + " data: " + data);
		Console.info(getType().toString() + " Search", message, data);
	}
	
	protected void err(String message, String data) {
		Log.error(getType().toString() + " Search: " + message + " data: " + data, null);
		Console.err(getType().toString() + " Search", message, data);
	}
	
	protected void warn(String message, String data) {
		Log.warning(getType().toString() + " Search: " + message + " data: " + data);
		Console.warn(getType().toString() + " Search", message, data);
	}
	
}
