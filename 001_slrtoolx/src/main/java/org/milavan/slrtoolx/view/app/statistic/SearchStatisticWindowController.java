/*
 * Fills a statistics window for a list of library items. Four StatisticTable instances count
 * keywords, author names, years and publication-venue series descriptions, and each one shows its
 * TableView inside tableBox. A sortable item table lists the items as LibraryItemWrapper rows.
 * initialize must run through FXML loading before update is called. update recomputes the tables
 * in a fixed order, reports progress on the shared status bar, and stops early if the user
 * cancels.
 */
package org.milavan.slrtoolx.view.app.statistic;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.AuthorKeyword;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.view.LibraryItemWrapper;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;

public class SearchStatisticWindowController implements Initializable{
    @FXML private HBox tableBox;
    
    @FXML private TableView summaryItemTable;
    @FXML private TableColumn<LibraryItemWrapper, String> itemSource;
    @FXML private TableColumn<LibraryItemWrapper, Number> itemRank;
    @FXML private TableColumn<LibraryItemWrapper, Number> itemYear;
    @FXML private TableColumn<LibraryItemWrapper, String> itemTitle;
    @FXML private TableColumn<LibraryItemWrapper, String> itemAuthor;
    @FXML private TableColumn<LibraryItemWrapper, String> itemVenue;
    @FXML private TableColumn<LibraryItemWrapper, Object> itemToolbar;
    private ObservableList<LibraryItemWrapper> itemTableData = FXCollections.observableArrayList();
    
    private FilteredList<LibraryItemWrapper> filteredData;
    private SortedList<LibraryItemWrapper> sortedData; 
    
    private StatisticTable keywordStatistic;
    private StatisticTable authorStatistic;
    private StatisticTable yearStatistic;
    private StatisticTable pubVenueStatistic;
       
    /**
     * Because this flag is static, every instance shares it. update sets it to true and the
     * registered cancel action sets it to false. Each stage checks it, so a cancellation skips the
     * remaining stages and ends the item loop after the current item.
     */
    private static boolean updateRunning = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each extractor returns the strings that one item contributes to its table. A keyword
        // listed twice for one item is therefore counted twice.
        keywordStatistic = new StatisticTable("Keyword",(item) -> {
            List<String> keywords = new LinkedList<>();
            for (AuthorKeyword kw : item.getListOfKeywords()){
                keywords.add(kw.getKeyword());
            }
            return keywords;
        });
        tableBox.getChildren().add(keywordStatistic.getTableView());

        authorStatistic = new StatisticTable("Author",(item) -> {
            List<String> result = new LinkedList();
            for (Author author : item.getListOfAuthors())
                result.add(author.getName());
            return result;
        });
        tableBox.getChildren().add(authorStatistic.getTableView());
 
        // Years of zero or below are skipped, so items without a positive year add nothing to the
        // year table.
        yearStatistic = new StatisticTable("Year",(item) -> {
            List<String> result = new LinkedList();
            if (item.getItemYear() > 0)
                result.add(item.getItemYear()+"");
            return result;
        });
        tableBox.getChildren().add(yearStatistic.getTableView());
        
        // Items with no publication venue are left out; for the others, the venue's series
        // description is the counted value.
        pubVenueStatistic = new StatisticTable("PublicationVenue", (item) -> {
            List<String> result = new LinkedList();
            if (item.getPublicationVenue() != null)
                result.add(item.getPublicationVenue().getSeries().getDescription());
            return result;
        });
        tableBox.getChildren().add(pubVenueStatistic.getTableView());

        // Each cell reads a property of the wrapper, so the table shows item data through
        // LibraryItemWrapper rather than through LibraryItem itself.
        itemSource.setCellValueFactory(data -> data.getValue().getSource());
        itemRank.setCellValueFactory(data -> data.getValue().getRank());
        itemYear.setCellValueFactory(data -> data.getValue().getYear());
        itemTitle.setCellValueFactory(data -> data.getValue().getTitle());
        itemAuthor.setCellValueFactory(data -> data.getValue().getAuthors());
        itemVenue.setCellValueFactory(data -> data.getValue().getVenue());
        itemToolbar.setCellValueFactory(data -> data.getValue().getToolbar());
        
        // 1. Wrap the ObservableList in a FilteredList (initially display all data).
        filteredData = new FilteredList<>(itemTableData, p -> true);
        
        // 2. Wrap the FilteredList in a SortedList. 
        sortedData = new SortedList<>(filteredData);
        
        // 3. Bind the SortedList comparator to the TableView comparator.
        sortedData.comparatorProperty().bind(summaryItemTable.comparatorProperty());
        
        // 4. Add sorted (and filtered) data to the table.
        summaryItemTable.setItems(sortedData);
        // Rank becomes the only sort key, so items first appear ordered by rank.
        summaryItemTable.getSortOrder().clear();
        summaryItemTable.getSortOrder().add(itemRank);
    }
    
    /**
     * Returns true only if no cancellation arrived before the end. The four statistic tables share
     * progress from 0 to 0.1, and item loading fills the range from 0.1 to 1.0.
     */
    public boolean update(List<LibraryItem> listOfLibraryItems){
        updateRunning = true;
        StatusBar bar = Transaction.getStatusBar();
        // A cancel action is registered only when a status bar exists, so cancellation needs a
        // registered bar.
        if (bar != null)
            bar.registerCancelAction( () -> {updateRunning = false;});
        
        if (updateRunning){
            keywordStatistic.update(listOfLibraryItems, 0.0, 0.01);
        }
        if (updateRunning){
            authorStatistic.update(listOfLibraryItems, 0.01, 0.02);
        }
        if (updateRunning){
            yearStatistic.update(listOfLibraryItems, 0.02, 0.03);
        }
        if (updateRunning){
            pubVenueStatistic.update(listOfLibraryItems, 0.03, 0.1);
        }
        if (updateRunning){
            //load items as LibraryItemWrapper to fit generic table view to item class
            itemTableData.clear();
            // Item loading covers the last 90 percent of the progress bar, starting at 0.1.
            double range = 0.9;
            int count = 0;
            for (LibraryItem i : listOfLibraryItems){
                itemTableData.add(new LibraryItemWrapper(i));
                count += 1;
                // Progress is reported on every tenth item. With 50 items, item 10 reports 0.1 +
                // 0.2 * 0.9 = 0.28 and item 50 reports 1.0.
                if (count % 10 == 0 && bar != null)
                    bar.update(0.1 + ((double) count / (double) listOfLibraryItems.size()) * range);
                // The flag is checked after each add, so a cancelled load leaves the items added
                // so far in the table.
                if (!updateRunning)
                    break;
            }
        }
        // The outcome is captured before the shared flag is reset, so the next update starts from
        // false.
        boolean completed = updateRunning;
        updateRunning = false;
        return completed;
    }
    
    /**
     * Runs the same update on the search's result list.
     */
    public boolean update(Search s){
        return update(s.getResults());
    }
    
}
