/*
 * Drives the table of past searches in the search window: it binds each column to a property of a
 * SearchUIWrapper row, feeds the table through a filtered and sorted view of the backing list, and
 * adds toolbar buttons that act on every checked row. Row buttons and toolbar buttons reach the
 * same onView, onSave, onDelete, onExport and onRefresh methods, the list forms taking a list and
 * the single forms wrapping one search with asList. Save and delete confirm with the user, drop
 * ineligible searches through check, then run inside a transaction and rebuild the table with
 * update.
 */
package org.milavan.slrtoolx.view.app.search;

import de.bpetry.util.Dialog;
import de.bpetry.util.gui.Icon;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.milavan.slrtoolx.controller.review.ExportManager;
import org.milavan.slrtoolx.logger.Console;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchManager;
import org.milavan.slrtoolx.model.search.criterion.SearchCriteriaManager;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;
import org.milavan.slrtoolx.model.search.enums.SearchType;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;

public class SearchResultTable
{
	private TableView mergeView;
	private TableColumn<SearchUIWrapper, Object> mergeViewColSelect;
	private TableColumn<SearchUIWrapper, Date> mergeViewColDate;
	private TableColumn<SearchUIWrapper, String> mergeViewColSource;
	private TableColumn<SearchUIWrapper, Number> mergeViewColDResults;
	private TableColumn<SearchUIWrapper, String> mergeViewColExit;
	private TableColumn<SearchUIWrapper, Object> mergeViewColActions;
	/**
	 * Owning window; it supplies the panes whose disable properties onAction passes on, and it
	 * runs continued searches.
	 */
	private SearchWindowController searchWindow = null;

	/**
	 * Sets up the table.
	 */
	public SearchResultTable(TableView mergeView, TableColumn<SearchUIWrapper, Object> mergeViewColSelect, TableColumn<SearchUIWrapper, Date> mergeViewColDate,
			TableColumn<SearchUIWrapper, String> mergeViewColSource, TableColumn<SearchUIWrapper, Number> mergeViewColDResults,
			TableColumn<SearchUIWrapper, String> mergeViewColExit, TableColumn<SearchUIWrapper, Object> mergeViewColActions, HBox toolbar,
			SearchWindowController searchWindow)
	{
		this.searchWindow = searchWindow;

		this.mergeView = mergeView;
		this.mergeViewColSelect = mergeViewColSelect;
		this.mergeViewColDate = mergeViewColDate;
		this.mergeViewColSource = mergeViewColSource;
		this.mergeViewColDResults = mergeViewColDResults;
		this.mergeViewColExit = mergeViewColExit;
		this.mergeViewColActions = mergeViewColActions;

		// Each cell factory reads a property from the row's wrapper; the select and actions
		// columns get the wrapper's checkbox and button bar nodes as their cell values.
		this.mergeViewColSelect.setCellValueFactory(cellData -> cellData.getValue().getCheckBox());
		this.mergeViewColDate.setCellValueFactory(cellData -> cellData.getValue().getDate());
		this.mergeViewColSource.setCellValueFactory(cellData -> cellData.getValue().getSearchSource());
		this.mergeViewColDResults.setCellValueFactory(cellData -> cellData.getValue().getNoOfResults());
		this.mergeViewColExit.setCellValueFactory(cellData -> cellData.getValue().getExitStates());
		this.mergeViewColActions.setCellValueFactory(cellData -> cellData.getValue().getActionButtons());

		// logData is already set here because field initializers run before the constructor body;
		// the predicate accepts every row, so nothing is filtered out.
		filteredData = new FilteredList<>(logData, p -> true);
		sortedData = new SortedList<>(filteredData);
		// Binding to the table's comparator makes column-header sorting reorder sortedData, which
		// is the list the table shows.
		sortedData.comparatorProperty().bind(mergeView.comparatorProperty());
		mergeView.setItems(sortedData);

		//Setup toolbar
		Button overallView = Icon.createIconTooltipButton("\uf00e", "View summary");
		Button overallSave = Icon.createIconTooltipButton("\uf0c7", "Use these results for evaluation (can't be undone!)");
		Button overallDelete = Icon.createIconTooltipButton("\uf00d", "Delete searches");
		Button overallExport = Icon.createIconTooltipButton("\uf1c3", "Export searches as CSV");

		// Each toolbar button collects the checked rows at click time, so an empty selection
		// reaches the handlers as an empty list.
		overallView.setOnAction((ActionEvent event)->{onView(getSelectedSearches());});
		overallSave.setOnAction((ActionEvent event)->{onSave(getSelectedSearches());});
		overallDelete.setOnAction((ActionEvent event)->{onDelete(getSelectedSearches());});
		overallExport.setOnAction((ActionEvent event)->{onExport(getSelectedSearches());});

		toolbar.getChildren().add(overallView);
		toolbar.getChildren().add(overallSave);
		toolbar.getChildren().add(overallDelete);
		toolbar.getChildren().add(overallExport);
	}

	public List<Search> getSelectedSearches()
	{
		List<Search> searchList = new LinkedList<>();
		// Walks sortedData, so the result follows the order currently shown; the list is mutable,
		// which check relies on when it removes entries in place.
		for (SearchUIWrapper uiw : sortedData)
			if (uiw.isChecked())
				searchList.add(uiw.getSearch());
		return searchList;
	}

	/** Backing Data. */
	private ObservableList<SearchUIWrapper> logData = FXCollections.observableArrayList();
	private FilteredList<SearchUIWrapper> filteredData;
	private SortedList<SearchUIWrapper> sortedData;

	/**
	 * Updates data.
	 */
	public void update()
	{
		// The rebuild runs later on the JavaFX application thread, whichever thread calls update;
		// every row is replaced by a new wrapper, so checkbox selections are lost and button
		// enable states are recomputed.
		Platform.runLater(() ->
		{
			Collection<? extends Search> col = SearchManager.getListOfSearches();
			logData.clear();

			for (Search s : col)
			{
				//Wrap each search for the table
				logData.add(new SearchUIWrapper(s, (search) -> onView(search), (search)-> onSave(search), (search)-> onDelete(search), (search)-> onExport(search), (search)-> onRefresh(search)));
			}
		});
	}

	public static boolean isSearchEligibleForDelete(Search search)
	{
		// Only unsaved searches can be deleted.
		return !search.isIsSaved();
	}
	
	public static boolean isSearchEligibleForSave(Search search)
	{
		// Saving needs all three: not yet saved, a completed exit state and a type other than
		// AdHoc, so ad hoc results can never be saved.
		return !search.isIsSaved() && search.getExitState().isSearchComplete() && search.getType() != SearchType.AdHoc;
	}
	
	public static boolean isSearchEligibleForRefresh(Search search)
	{
		// Any search whose exit state is not complete may be continued, saved or not.
		return !search.getExitState().isSearchComplete();
	}

	private void onAction(String status, Runnable run)
	{
		// Runs the work as a transaction labelled with status, passing the interaction pane's and
		// menu bar's disable properties along.
		Transaction.start(status, run,
				searchWindow.getInteractionPane().disableProperty(),
				searchWindow.getMenuBar().disableProperty());
	}
	
	public List<Search> asList(Search search)
	{
		// Returns a new mutable list, so check may remove from it without touching any shared
		// collection.
		List<Search> listOfSearches = new LinkedList<>();
		listOfSearches.add(search);
		return listOfSearches;
	}

	/**
	 * Called when the 'view'-button has been selected
	 * @param listOfSearches
	 */
	public void onView(List<Search> listOfSearches)
	{
		onAction("Summarizing", () ->
		{
			// Merges the results of all given searches into one list of library items and opens
			// the statistic window on it.
			List<LibraryItem> items = SearchManager.getSummarizedResults(listOfSearches);
			WindowManager.getInstance().openStatisticWindow(items);
		});
	}
	
	public void onView(Search search)
	{
		onView(asList(search));
	}

	/**
	 * Called when the 'refresh'-button has been selected
	 * @param search
	 */
	public void onRefresh(Search search)
	{
		if (!isSearchEligibleForRefresh(search))
		{
			Dialog.error("The search cannot be continued as it is already completed.");
			return;
		}
		
		//Copy search criteria
		Set<SearchCriterion> searchCriteria = search.getType() == SearchType.Keyword
				? SearchCriteriaManager.getCriteria()
				: new HashSet<>();

		// Restarts the single search through the window with a null query.
		searchWindow.startSearch(asList(search), null, searchCriteria);
	}

	/**
	 * Called when these searches should be saved
	 * @param listOfSearches
	 */
	public void onSave(List<Search> listOfSearches)
	{
		if (listOfSearches.isEmpty())
			return;
		
		// For example, three selected searches give the text 'these 3 searches'.
		String text = (listOfSearches.size() == 1) ?
				"Do you really want to save this search for evaluation?" :
				"Do you really want to save these " + listOfSearches.size() + " searches for evaluation?";
		// The user confirms before eligibility is checked, so a second dialog may follow when some
		// searches are ineligible.
		if (!Dialog.confirm(text))
			return;
		
		//Check if eligible
		if (!check((p) -> !isSearchEligibleForSave(p), listOfSearches, "saved", "already saved"))
			return;

		onAction("Saving results", () ->
		{
			for (Search search : listOfSearches)
				SearchManager.save(search);
			// The table is rebuilt after all saves so the rows reflect the new saved state.
			update();
		});
	}
	
	public void onSave(Search search)
	{
		onSave(asList(search));
	}

	/**
	 * Called when these searches should be deleted
	 * @param listOfSearches
	 */
	public void onDelete(List<Search> listOfSearches)
	{
		if (listOfSearches.isEmpty())
			return;
		
		String text = (listOfSearches.size() == 1) ?
				"Do you really want to delete this search?" :
				"Do you really want to delete these " + listOfSearches.size() + " searches?";
		if (!Dialog.confirm(text))
			return;
		
		//Check if eligible
		if (!check((p) -> !isSearchEligibleForDelete(p), listOfSearches, "deleted", "already saved"))
			return;

		onAction("Deleting", () ->
		{
			for (Search search : listOfSearches)
				SearchManager.delete(search);
			update();
		});
	}
	
	public void onDelete(Search search)
	{
		onDelete(asList(search));
	}
	
	/**
	 * Filters the list of searches and shows a warning message if not all searches match the filter
	 * @param listOfSearches - list of searches
	 * @param filter - filter criterion
	 * @param actionPast - text for the action
	 * @param errorReason - text for the description why it cannot be done
	 */
	private boolean check(Predicate<Search> filter, List<Search> listOfSearches, String actionPast, String errorReason)
	{
		// Trace: 3 searches with 1 ineligible leaves 2, so count 3 differs from 2 and the user is
		// asked to continue, the message reading 1 searches cannot be done; a single ineligible
		// search, or a list where all are ineligible, ends with an error and false.
		int count = listOfSearches.size();
		// The filter marks searches to drop, and removeIf changes the caller's list in place, so
		// callers go on with only the remaining searches.
		listOfSearches.removeIf(filter);
		if (count != listOfSearches.size())
		{
			if (count == 1)
			{
				Dialog.error("The search cannot be " + actionPast + " as it is " + errorReason + "!");
				return false;
			}
			else if (listOfSearches.isEmpty())
			{
				Dialog.error("The searches cannot be " + actionPast + " as they are " + errorReason + "!");
				return false;
			}
			else if (!Dialog.confirm((count - listOfSearches.size()) + " searches cannot be " +actionPast+" as they are " + errorReason + ". Continue with the rest?"))
				return false;
		}
		return true;
	}
	
	public void onExport(List<Search> listOfSearches)
	{
		// A null file ends the export without any further step.
		File file = ExportManager.getCSVFile();
		if (file == null)
			return;
		
		conductExport(listOfSearches, file);
	}

	public void onExport(Search search)
	{
		onExport(asList(search));
	}

	private void conductExport(List<Search> listOfSearches, File file)
	{
		onAction("Exporting", () ->
		{
			List<LibraryItem> items = SearchManager.getSummarizedResults(listOfSearches);
			// Registers a cancel action on the status bar that asks ExportManager to stop the
			// export.
			Transaction.getStatusBar().registerCancelAction(() -> ExportManager.cancel());
			// Only success and error are reported: success with a dialog naming the file, error in
			// the console with its full path; any other result ends quietly.
			switch (ExportManager.exportCSV(file, items, Transaction.getStatusBar()))
			{
			case SUCCESSFUL:
				Dialog.information("Data exported into '" + file.getName() + "'.");
				break;
			case ERROR:
				Console.err("Export Search Result", "Could not write into file", file.getAbsolutePath());
				break;
			default:
				break;
			}
		});
	}
}
