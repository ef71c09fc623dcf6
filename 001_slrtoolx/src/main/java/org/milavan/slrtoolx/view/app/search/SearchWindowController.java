/*
 * Controls the search window. Setup in initialize creates the status bar, debug console, ad hoc
 * source list and the result table, while onOpen refreshes everything that depends on stored data:
 * it makes this window's status bar the one Transaction reports to, reloads the table, lists the
 * keyword groups and rebuilds one checkbox per configured search source. The ad hoc and keyword
 * handlers turn user input into Search objects and pass them to startSearch, which
 * SearchResultTable also uses to continue a search; onClose clears the status bar set in onOpen.
 */
package org.milavan.slrtoolx.view.app.search;

import de.bpetry.util.Dialog;
import de.bpetry.util.Tuple;
import de.bpetry.util.Window;
import de.bpetry.util.WindowController;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.controller.search.SearchController;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.model.base.Keyword;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.base.SelectedSearchSource;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.criterion.SearchCriteriaManager;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.model.search.query.KeywordQuery;
import org.milavan.slrtoolx.model.search.query.StringQuery;
import org.milavan.slrtoolx.view.IMainModeWindow;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;

/**
 * Serves as controller for the search-window
 */
public class SearchWindowController extends WindowController implements IMainModeWindow
{
	//UI elements
	@FXML private BorderPane mainBorderPane;
	@FXML private MenuBar menuBar;
	@FXML private AnchorPane logArea;
	@FXML private AnchorPane interactionPane;
	@FXML private ScrollPane keywordSearchEngine;
	@FXML private ScrollPane keywordList;
	@FXML private VBox keywordSearchEngineList;
	@FXML private VBox keywordListArea;

	@FXML private HBox mergeTableToolbar;
	@FXML private TextField adhocQuery;
	@FXML private TextField adhocLimit;
	@FXML private ComboBox adhocComboBox;

	@FXML private TableView mergeView;
	@FXML private TableColumn mergeViewColSelect;
	@FXML private TableColumn mergeViewColDate;
	@FXML private TableColumn mergeViewColSource;
	@FXML private TableColumn mergeViewColDResults;
	@FXML private TableColumn mergeViewColExit;
	@FXML private TableColumn mergeViewColActions;

	/**
	 * Pairs each source checkbox with its configured source; it is cleared and refilled on every
	 * onOpen and read by startKeywordSearch.
	 */
	private List<Tuple<CheckBox, SelectedSearchSource>> checkboxToSearchSource = new ArrayList<>();
	private ConsoleUI log;
	private StatusBar status;
	private SearchResultTable mergeTable;
	private Window searchStatistic;

	public void initialize(URL url, ResourceBundle rb)
	{
		//Setup menu
		WindowManager.setupViewMenu(menuBar, this);

		//Setup status bar
		status = new StatusBar(mainBorderPane);

		//Setup debug log
		log = new ConsoleUI(logArea);

		//Setup Ad hoc search engine
		SearchSource[] searchSources = SearchSource.values();
		// Sorted by display text, so the drop-down lists sources alphabetically as shown; None is
		// left out below.
		Arrays.sort(searchSources, (a,b)->a.toString().compareTo(b.toString()));

		for (SearchSource ss : searchSources)
			if (ss != SearchSource.None)
				adhocComboBox.getItems().add(ss);
		// Starts with GoogleScholar selected.
		adhocComboBox.getSelectionModel().select(SearchSource.GoogleScholar);

		//Setup merge table
		mergeTable = new SearchResultTable(mergeView, mergeViewColSelect, mergeViewColDate, mergeViewColSource, mergeViewColDResults, mergeViewColExit,
				mergeViewColActions, mergeTableToolbar, this);
	}

	@Override
	public void onOpen()
	{
		//Setup status bar
		Transaction.setStatusBar(status);
		status.update(StatusBar.READY, false);

		mergeTable.update();

		// Both lists are cleared first because onOpen runs on each opening and would otherwise add
		// duplicates.
		keywordListArea.getChildren().clear();
		//Setup keyword groups
		for (KeywordGroup group : KeywordGroup.getKeywordGroups())
		{
			Label l = new Label(group.getName());
			l.setFont(Font.font("Verdana", FontWeight.BOLD, l.getFont().getSize()));
			keywordListArea.getChildren().add(l);

			Label area = new Label();
			area.setPadding(new Insets(0,0,10,0));
			area.setText(Keyword.collectionToString(group.getKeywords()));

			keywordListArea.getChildren().add(area);
		}

		keywordSearchEngineList.getChildren().clear();
		checkboxToSearchSource.clear();

		//Order search source
		SortedMap<String, SelectedSearchSource> map = new TreeMap<>();
		for (SelectedSearchSource source : SelectedSearchSource.getSelectedSearchSources())
			map.put(source.getSource().name(), source);
		for (SelectedSearchSource source : map.values())
		{
			// The label shows the source text with its result limit in parentheses, and each box
			// starts checked.
			CheckBox b = new CheckBox(source.getSource().toString() + " (" + source.getResultLimit() + ")");
			b.selectedProperty().set(true);
			keywordSearchEngineList.getChildren().add(b);
			checkboxToSearchSource.add(new Tuple<>(b, source));
		}
	}

	public AnchorPane getInteractionPane()
	{
		return interactionPane;
	}

	public MenuBar getMenuBar()
	{
		return menuBar;
	}

	@Override
	public boolean onClose()
	{
		Transaction.setStatusBar(null);
		return true;
	}

	@Override
	public ProgramMode getMode()
	{
		return ProgramMode.Search;
	}

	@Override
	public ConsoleUI getConsole()
	{
		return log;
	}

	/**
	 * Called when ad hoc search should be started
	 * @param event - not used.
	 */
	@FXML
	private void startAdHocSearch(ActionEvent event)
	{
		String queryS = adhocQuery.getText();
		int limit = 0;
		// An empty limit field is written back as 0 and parsed as zero; text such as 'abc' ends in
		// an error dialog.
		if (adhocLimit.getText().isEmpty())
			adhocLimit.setText("0");

		try
		{
			limit = Integer.parseInt(adhocLimit.getText());
		}
		catch (NumberFormatException e)
		{
			Dialog.error("Please enter a valid number!");
			return;
		}

		//Get selection
		SearchSource source = (SearchSource) adhocComboBox.getSelectionModel().getSelectedItem();

		// The query is checked only after the limit, so a bad limit is reported first.
		if (queryS.isEmpty())
		{
			Dialog.error("Please enter a query.");
			return;
		}

		//Start adhoc search
		IQuery query = new StringQuery(queryS);
		Search search = new Search(source, limit);
		startSearch(Arrays.asList(search), query, new HashSet<>());
	}

	/**
	 * Starts keyword search.
	 * @param event - not used.
	 */
	@FXML
	private void startKeywordSearch(ActionEvent event)
	{
		List<Search> listOfSearches = new LinkedList<>();

		//Collect search objects to be executed (checkbox selected)
		for (Tuple<CheckBox, SelectedSearchSource> pair : checkboxToSearchSource)
		{
			// Only checked sources become new searches, each with its configured result limit.
			if (pair.Item1.selectedProperty().get())
			{
				SelectedSearchSource sss = pair.Item2;
				listOfSearches.add(new Search(sss.getSource(), sss.getResultLimit()));
			}
		}

		//Check if empty
		if (listOfSearches.isEmpty())
		{
			Dialog.error("Please select at least one search source");
			return;
		}



		//Start keyword search
		IQuery query = new KeywordQuery(KeywordGroup.getKeywordGroups());
		startSearch(listOfSearches, query, SearchCriteriaManager.getCriteria());
	}

	public void startSearch(List<Search> listOfSearches, IQuery query, Set<SearchCriterion> searchCriteria)
	{
		//Start search
		SearchController.startSearch(listOfSearches, query, searchCriteria, status, () -> mergeTable.update(),
				new BooleanProperty[]{interactionPane.disableProperty(), menuBar.disableProperty()});
	}
}
