package org.milavan.slrtoolx.logger;

import de.bpetry.util.Util;
import de.bpetry.util.gui.Icon;

import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

/**
 * Log table with a vertical toolbar of type filters. Entries live in logData, and the table shows
 * a filtered, then sorted view of them.
 */
public class ConsoleUI {
    private final BorderPane mainPane = new BorderPane(); // Main panel

    private final ToolBar toolBar = new ToolBar(); // Vertical ToolBar with filter buttons

    private final TableView<ConsoleEntry> logTable = new TableView(); // Logtable

    private final TableColumn<ConsoleEntry, Date> columnTime = new TableColumn<>("Time"); // Time
    private final TableColumn<ConsoleEntry, String> columnType = new TableColumn<>("Type"); // Type
    private final TableColumn<ConsoleEntry, String> columnCategory = new TableColumn<>("Category"); // Category
    private final TableColumn<ConsoleEntry, String> columnMessage = new TableColumn<>("Message"); // Message
    private final TableColumn<ConsoleEntry, String> columnData = new TableColumn<>("Data"); // Data
    private final TableColumn<ConsoleEntry, String> columnAction = new TableColumn<>("Copy"); // Actions

    private final ToggleButton btnError = new ToggleButton(); // Show error Entries Button
    private final ToggleButton btnWarning = new ToggleButton(); // Show warning Entries Button
    private final ToggleButton btnInfo = new ToggleButton(); // Show info Entries Button
    private final ToggleButton btnDebug = new ToggleButton(); // Show debug Entries Button

    private ObservableList<ConsoleEntry> logData = FXCollections.observableArrayList(); // List of all Log Entries
    private FilteredList<ConsoleEntry> filteredData; // Filtered list
    private SortedList<ConsoleEntry> sortedData; // Sorted and filtered list

    // Creates an empty ConsoleUI
    public ConsoleUI() {
        this(null);
    }

    // Creates an empty ConsoleUI inside a Pane
    public ConsoleUI(Pane parent) {
        // toolbar
        toolBar.setOrientation(Orientation.VERTICAL);
        addToolBarButton(btnDebug, "\uf00e", "Filter for Debug Information");
        addToolBarButton(btnInfo, "\uf05a", "Filter for Informations");
        addToolBarButton(btnWarning, "\uf071", "Filter for Warnings");
        // Only warnings and errors are shown at start; debug and info stay hidden until toggled.
        btnWarning.setSelected(true);
        addToolBarButton(btnError, "\uf06a", "Filter for Errors");
        btnError.setSelected(true);

        mainPane.setLeft(toolBar);

        // table colums
        setupColumn(columnTime, 80, 80F, cellData -> cellData.getValue().getTime());
        columnTime.setCellFactory(tc -> new TableCell<ConsoleEntry, Date>() {
            @Override
            protected void updateItem(Date date, boolean empty) {
                super.updateItem(date, empty);
                setText(empty ? null : Util.formatDate(date, "HH:mm:ss"));
            }
        });
        setupColumn(columnType, 60, 60F, cellData -> cellData.getValue().getType());
        setupColumn(columnCategory, 140, 140F, cellData -> cellData.getValue().getCategory());
        setupColumn(columnMessage, 100, 450F, cellData -> cellData.getValue().getMessage());
        setupColumn(columnData, 120, 120F, cellData -> cellData.getValue().getData());
        setupColumn(columnAction, 40, 40F, cellData -> cellData.getValue().getCopyButton());

        // table
        logTable.getSortOrder().add(columnTime);

        mainPane.setCenter(logTable);

        // create the database for the entries
        // ObservableList wrapped into FilteredList
        filteredData = new FilteredList(logData, p -> true);
        // The table cannot reorder a FilteredList, so sorting goes through this SortedList, whose
        // comparator follows the column headers.
        sortedData = new SortedList(filteredData);

        // bind the SortedList comparator to the TableView comparator.
        sortedData.comparatorProperty().bind(logTable.comparatorProperty());

        // add sorted (and filtered) data to the table.
        logTable.setItems(sortedData);

        // add this element to the parent
        if (parent != null) {
            mainPane.prefWidthProperty().bind(parent.widthProperty());
            mainPane.prefHeightProperty().bind(parent.heightProperty());

            parent.getChildren().add(mainPane);
        }

        // apply the initial filter
        updateFilter();
    }

    // returns the JavaFX node
    public Node getNode() {
        // The main pane holds the filter toolbar and the table.
        return mainPane;
    }

    // clears the log
    public void clear() {
        // Unlike add, this changes the list on the calling thread; the filtered and sorted views
        // follow logData.
        logData.clear();
    }

    // used for adding a new log entry to the log
    // useing the JavaFX concurrent model
    public void add(ConsoleEntry entry) {
        // List changes are posted to the JavaFX application thread, so loggers on other threads
        // can call this.
        Platform.runLater(() -> {
            logData.add(entry);
            // Scrolls to the last row of the filtered, sorted view to follow new output.
            logTable.scrollTo(logTable.getItems().size() - 1);
        });
    }

    // add button to the toolBar
    private void addToolBarButton(ToggleButton button, String icon, String hint) {
        Icon.setIcon(button, icon);
        button.setTooltip(new Tooltip(hint));
        button.setOnAction((ActionEvent t) -> {
            updateFilter();
        });
        toolBar.getItems().add(button);
    }

    /**
     * Columns appear in the order this is called.
     */
    private <T> void setupColumn(TableColumn<ConsoleEntry, T> column, float minWidth, float prefWidth, Callback<TableColumn.CellDataFeatures<ConsoleEntry, T>, ObservableValue<T>> extraction) {
        column.setCellValueFactory(extraction);
        column.setMinWidth(minWidth);
        column.setPrefWidth(prefWidth);
        logTable.getColumns().add(column);
    }

    // update the filter predicate using the current settings of the button
    private void updateFilter() {
        // With no filter selected, everything is shown, including OTHER and unknown types.
        if(!(btnDebug.isSelected() || btnError.isSelected() || btnInfo.isSelected() || btnWarning.isSelected())) {
            filteredData.setPredicate(p -> true);
            return;
        }

        filteredData.setPredicate(logEntry -> {
            String filter = logEntry.getType().getValue();

            // A switch on a null string throws, so every entry needs a non-null type. OTHER and
            // any other value are hidden while a filter is active.
            switch(filter) {
                case Console.DEBUG:
                    return btnDebug.isSelected();
                case Console.ERROR:
                    return btnError.isSelected();
                case Console.INFO:
                    return btnInfo.isSelected();
                case Console.WARNING:
                    return btnWarning.isSelected();
                default:
                    return false;
            }
        });
    }
}
