/*
 * Wraps one Search as a row of the result table, building its checkbox and a bar of view, save,
 * delete and export buttons, plus continue for incomplete searches, once at construction. The
 * buttons only call the handlers passed in, and their enabled states come from the eligibility
 * rules of SearchResultTable at that moment, so a row shows later changes only when the table
 * builds new wrappers. The checkbox and button bar are each held in one property; the other
 * getters build a fresh property from the search on every call.
 */
package org.milavan.slrtoolx.view.app.search;

import de.bpetry.util.gui.Icon;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

import org.milavan.slrtoolx.model.search.Search;

/**
 * Represents a single searchUIItem in the result table
 * @see SearchResultTable
 */
public class SearchUIWrapper
{
	/** Reference to the search.*/
	private Search search = null;

	/** Action menu with buttons.*/
	private HBox actionMenu = null;

	/** Checkbox.*/
	private CheckBox cb = new CheckBox();

	/**
	 * Creates an instance of this class.
	 * @param search - reference to search (non null)
	 */
	public SearchUIWrapper(Search search, SearchUIWrapperAction onView, SearchUIWrapperAction onSave, SearchUIWrapperAction onDelete, SearchUIWrapperAction onExport,
			SearchUIWrapperAction onRefresh)
	{
		this.search = search;

		//Build menu button
		actionMenu = new HBox();

		Button viewButton = Icon.createIconTooltipButton("\uf00e", "View summary");
		viewButton.setOnAction(event -> onView.handle(search));

		Button saveButton = Icon.createIconTooltipButton("\uf0c7", "Use these results for evaluation (can't be undone!)");
		saveButton.setOnAction(event -> onSave.handle(search));
		// Disabled unless the search is unsaved, complete and not ad hoc.
		saveButton.setDisable(!SearchResultTable.isSearchEligibleForSave(search));

		Button deleteButton = Icon.createIconTooltipButton("\uf00d", "Delete search (can't be undone!)");
		deleteButton.setOnAction(event -> onDelete.handle(search));
		// Disabled once the search is saved.
		deleteButton.setDisable(!SearchResultTable.isSearchEligibleForDelete(search));
		
		Button exportButton = Icon.createIconTooltipButton("\uf1c3", "Export search as CSV");
		exportButton.setOnAction(event -> onExport.handle(search));

		actionMenu.getChildren().add(viewButton);
		actionMenu.getChildren().add(saveButton);
		actionMenu.getChildren().add(deleteButton);
		actionMenu.getChildren().add(exportButton);
		
		//Optional refresh button
		if (SearchResultTable.isSearchEligibleForRefresh(search))
		{
			Button continueSearch = Icon.createIconTooltipButton("\uf021", "Continue search");
			continueSearch.setOnAction(event -> onRefresh.handle(search));
			actionMenu.getChildren().add(continueSearch);
		}
		
		actionMenuProperty = new SimpleObjectProperty(actionMenu);
		checkBoxProperty = new SimpleObjectProperty(cb);
	}

	public ObjectProperty getCheckBox()
	{
		return checkBoxProperty;
	}

	public Search getSearch()
	{
		return search;
	}
	
	public boolean isChecked()
	{
		// Reads the checkbox's live state, which the toolbar buttons query through
		// getSelectedSearches.
		return cb.selectedProperty().get();
	}

	/** Properties.*/
	private final SimpleObjectProperty checkBoxProperty;
	private final SimpleObjectProperty actionMenuProperty;

	public ObjectProperty getDate()
	{
		return new SimpleObjectProperty(search.getSearchDate());
	}

	public StringProperty getSearchSource()
	{
		// Shows the source text followed by the type in parentheses.
		return new SimpleStringProperty(search.getSource().toString() + " (" + search.getType().toString() + ")");
	}

	public IntegerProperty getNoOfResults()
	{
		return new SimpleIntegerProperty(search.getNoOfResults());
	}

	public StringProperty getExitStates()
	{
		return new SimpleStringProperty(search.getExitState().toString());
	}
	
	public ObjectProperty getActionButtons()
	{
		return actionMenuProperty;
	}
	
	//Handler interface
	public interface SearchUIWrapperAction
	{
		void handle(Search search);
	}
}
