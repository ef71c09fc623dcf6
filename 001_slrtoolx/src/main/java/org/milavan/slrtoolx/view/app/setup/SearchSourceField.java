/*
 * Builds one row per SearchSource: a checkbox that decides whether the source is among the
 * selected search sources, and a text field for its result limit. Rows are cached per source in a
 * static map. Ticking the box creates a SelectedSearchSource with the current limit inside a
 * transaction, and unticking removes it. setSource then brings both controls in line. Limit edits
 * are saved onto the selected source with Hibernate.
 */
package org.milavan.slrtoolx.view.app.setup;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.base.SelectedSearchSource;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.view.Transaction;

public class SearchSourceField {

    private HBox box = new HBox();
    private CheckBox cb = new CheckBox();
    private TextField tf = new TextField();
    private SelectedSearchSource selectedSource = null;
    private SearchSource source = SearchSource.None;

    private static Map<SearchSource, SearchSourceField> setOfSearchSourceFields
            = new HashMap<>();

    public SearchSourceField(SearchSource source) {
        this.source = source;

        box.setPrefWidth(200);
        box.setSpacing(5);
        box.setAlignment(Pos.CENTER_LEFT);

        cb.setPrefWidth(120);
        cb.setText(source.toString());
        box.getChildren().add(cb);
        cb.selectedProperty().addListener((observable, oldValue, newValue)
                -> {
            // Acts only on a real change that either adds a first selection or removes one. When
            // setSource ticks the box for a source it already holds, selectedSource is set
            // beforehand, so no second SelectedSearchSource is created.
            if (!Objects.equals(newValue, oldValue)
                    && (selectedSource == null || !newValue)) {
                Transaction.start(() -> {
                    if (!newValue) {
                        SelectedSearchSource.getSelectedSearchSources()
                                .remove(selectedSource);
                        selectedSource = null;
                    } else {
                        selectedSource = new SelectedSearchSource(source,
                                getLimit());
                        SelectedSearchSource.getSelectedSearchSources()
                                .add(selectedSource);
                    }
                    // After unticking, the field is cleared and disabled; after ticking, it shows
                    // the stored limit.
                    Platform.runLater(() -> setSource(selectedSource));
                }, cb);
            }
        });

        tf.setPromptText("Limit");
        tf.setPrefWidth(80);
        tf.setAlignment(Pos.CENTER_RIGHT);
        Transaction.setupAutoSave(tf, () -> {
            // A limit typed while no source is selected is not stored.
            if (selectedSource != null) {
                selectedSource.setResultLimit(getLimit());
                Hibernate.save(selectedSource);
            }
        });
        box.getChildren().add(tf);
    }

    /**
     * Returns 0 if no limit is set.
     *
     * @return the result limit
     */
    public int getLimit() {
        // Every non-digit is dropped, so "1,000" gives 1000 and "-5" gives 5. More digits than an
        // int can hold give the largest int.
        String digits = tf.getText().replaceAll("[^\\d]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        return new BigInteger(digits).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
    }

    public HBox getField() {
        return box;
    }

    public SelectedSearchSource getSource() {
        return selectedSource;
    }

    public void setSource(SelectedSearchSource source) {
        selectedSource = source;
        // A null source unticks the box and empties and disables the limit field.
        tf.setText(source == null ? "" : (source.getResultLimit() + ""));
        cb.selectedProperty().set(source != null);
        tf.setDisable(source == null);
    }

    public static SearchSourceField getSearchSourceField(SearchSource source) {
        // Creates the row on first request; later calls return the same instance.
        if (!setOfSearchSourceFields.containsKey(source)) {
            setOfSearchSourceFields.put(source, new SearchSourceField(source));
        }
        return setOfSearchSourceFields.get(source);
    }

}
