// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.util.function.Function;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Fills a TableView whose columns read their values from the row objects through functions.
 */
public class TableViewWrapper<T> {

	private final TableView<T> table;

	public TableViewWrapper(TableView<T> table) {
		this.table = table;
	}

	public <S> void registerColumn(TableColumn<T, S> column, Function<T, ObservableValue<S>> extractor) {
		column.setCellValueFactory(cd -> extractor.apply(cd.getValue()));
	}

	/** The listener gets null as the new value when nothing is selected. */
	public void addSelectionListener(ChangeListener<T> listener) {
		table.getSelectionModel().selectedItemProperty().addListener(listener);
	}

	public ObservableList<T> getItems() {
		return table.getItems();
	}

	public void setDisable(boolean disable) {
		table.setDisable(disable);
	}
}
