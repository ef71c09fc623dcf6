/*
 * Builds a two-column frequency table. For each item in a list, an extractor yields strings, and
 * update counts how often each distinct string occurs. It then replaces the table rows with one
 * entry per string. The TableView sorts through a FilteredList and a SortedList bound to its
 * comparator, and it opens with the most frequent values first. Progress goes to the status bar
 * returned by Transaction.
 */
package org.milavan.slrtoolx.view.app.statistic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;

public class StatisticTable{
    /**
     * Supplies the values one item contributes. Each string in the returned list counts once, so a
     * duplicate raises that value's count again.
     */
    public interface StatisticTableExtractor{
        public List<String> occurences(LibraryItem item);
    } 
    
    private TableView mergeView;
    private TableColumn<StatisticTableEntry, String> colValue;
    private TableColumn<StatisticTableEntry, Number> colFrequency;
    private ObservableList<StatisticTableEntry> logData =
        FXCollections.observableArrayList();
    private FilteredList<StatisticTableEntry> filteredData;
    private SortedList<StatisticTableEntry> sortedData; 
    private StatisticTableExtractor extractor;
    
    public StatisticTable(String topic, StatisticTableExtractor extractor){
        this.extractor = extractor;
        mergeView = new TableView(); 
        colValue = new TableColumn(topic);
        colFrequency = new TableColumn("Frequency");
        colValue.setCellValueFactory(
                    cellData -> cellData.getValue().getValue());
        colFrequency.setCellValueFactory(
                    cellData -> cellData.getValue().getFrequency());
        // Reversing the column comparator makes the default ascending sort show the highest
        // frequency first.
        colFrequency.setComparator(colFrequency.getComparator().reversed());
        mergeView.getColumns().add(colValue);
        mergeView.getColumns().add(colFrequency);

        // The filter accepts every entry, so all rows are shown; ordering comes only from the
        // table comparator through the bound SortedList.
        filteredData = new FilteredList<>(logData, p -> true);
        
        sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(mergeView.comparatorProperty());
        
        mergeView.setItems(sortedData);
        mergeView.getSortOrder().clear();
        mergeView.getSortOrder().add(colFrequency);
    }
    
    public TableView getTableView(){
        return mergeView;
    }
    
    /**
     * Counts into a fresh map and swaps the rows into logData only at the end, so the table keeps
     * its previous content while counting runs. A status bar must be registered, because bar is
     * used without a check.
     */
    public void update(List<LibraryItem> col, double progressStart, double progressEnd){
        StatusBar bar = Transaction.getStatusBar();
        Map<String, StatisticTableEntry> newStatistic = new HashMap<>();
        double range = progressEnd - progressStart;
        int total = col.size();
        int count = 0;
        bar.update(progressStart);
        for (LibraryItem i : col){
            for (String s : extractor.occurences(i)){
                // Keys match as exact strings. A new entry starts at frequency 1, so the first
                // occurrence is counted when the entry is created.
                if (newStatistic.containsKey(s)){
                    newStatistic.get(s).increment();
                }else{
                    newStatistic.put(s, new StatisticTableEntry(s));
                }
            }
            count += 1;
            // A progressStart of -1 suppresses only these intermediate updates. For example, 25
            // items with start 0.01 and end 0.02 report 0.01 + 0.4 * 0.01 = 0.014 at item 10.
            if (progressStart != -1 && count % 10 == 0)
                bar.update((progressStart) + ((double) count / (double) total) * range);
        }
        bar.update(progressEnd);
        logData.clear();
        logData.addAll(newStatistic.values());
    }
        
    /**
     * One row of the table: a value and its occurrence count, held as JavaFX properties that the
     * column cell factories read directly.
     */
    private class StatisticTableEntry{
        private SimpleIntegerProperty frequency = new SimpleIntegerProperty(1);
        private SimpleStringProperty value;
        
        public StatisticTableEntry(String value){
            this.value = new SimpleStringProperty(value);
        }
        
        public SimpleStringProperty getValue(){
            return value;
        }
        
        public SimpleIntegerProperty getFrequency(){
            return frequency;
        }
             
        public void increment(){
            frequency.set(frequency.get()+1);
        }
        
    }   
    
}
