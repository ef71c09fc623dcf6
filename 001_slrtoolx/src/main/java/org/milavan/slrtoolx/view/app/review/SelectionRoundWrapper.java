/*
 * Turns one selection round and its SelectionStatistic into values for a row of a rounds table.
 * The constructor computes the included, unusable and excluded counts and the disagreement figures
 * once, and builds a right-aligned box for each count. The getters wrap these values in new
 * properties on each call. For a finished or null round, the included and excluded boxes carry a
 * button. It loads the matching items through LibraryItemRetrieval inside a Transaction, with the
 * caller's disable properties, and opens them in the statistic window.
 */
package org.milavan.slrtoolx.view.app.review;

import de.bpetry.util.gui.Icon;
import de.bpetry.util.math.MathUtil;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;

import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryItemRetrieval;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionStatistic;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;

public class SelectionRoundWrapper {
    
    /**
     * May be null. The display getters then show "-" or 0.
     */
    private final SelectionRound round;
    private final SelectionStatistic statistic;
    
    private final HBox includedBox;
    private final HBox excludedBox;
    private final HBox unusableBox;
    
    private final long disagreedItems;
    private final double disagreedPercentage;
    
    public SelectionRoundWrapper(SelectionRound round, SelectionStatistic statistic,
            BooleanProperty... disableProperties) {
        // round must be set before createSummaryValue runs, because that method reads it to decide
        // whether to add the summary button.
        this.round = round;
        this.statistic = statistic;
        long included = statistic.getCurrentlyIncludedItems();
        includedBox = createSummaryValue(included, 1, disableProperties);
        long unusable = statistic.getCorruptedItems();
        unusableBox = createSummaryValue(unusable, 0, disableProperties);
        // Excluded is derived. For example, 100 papers with 30 included and 5 unusable gives 65
        // excluded.
        long excluded = statistic.getNumberOfPapers() - included - unusable;
        excludedBox = createSummaryValue(excluded, -1, disableProperties);
        disagreedItems = statistic.getDisagreedItems();
        // Example: 7 disagreed items out of 140 papers gives 5.0. With zero papers, the double
        // division gives NaN or Infinity instead of throwing.
        disagreedPercentage = (double) disagreedItems / (double) statistic.getNumberOfPapers() * 100.0;
    }
    
    private HBox createSummaryValue(long number, int kind, BooleanProperty... disableProperties) {
        HBox hb = new HBox();
        hb.setAlignment(Pos.CENTER_RIGHT);
        hb.setSpacing(5);
        // The unusable box (kind 0) never gets a summary button. Kind 1 opens the included items
        // and kind -1 the excluded ones.
        if ((round == null || round.isFinished()) && kind != 0) {
            Button button = Icon.createIconTooltipButton("\uf00e", "Show summary");
            button.setOnAction(event -> openSummary(kind == 1, disableProperties));
            hb.getChildren().add(button);
        }
        Label label = new Label(number + "");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setTextAlignment(TextAlignment.RIGHT);
        hb.getChildren().add(label);
        HBox.setHgrow(label, Priority.ALWAYS);
        hb.setMaxWidth(Double.MAX_VALUE);
        return hb;
    }

    private void openSummary(boolean include, BooleanProperty... disableProperties) {
        // The retrieval and the window opening both run inside the transaction, with the status
        // text "Summarizing..." and the given properties.
        Transaction.start("Summarizing...", () -> {
            List<LibraryItem> list = LibraryItemRetrieval.getByRound(round, include);
            WindowManager.getInstance().openStatisticWindow(list);
        }, disableProperties);
    }

    public SelectionRound getRound() {
        return round;
    }
    
    public SimpleIntegerProperty getRoundID() {
        // Shows the stored round number plus one, so round 0 appears as 1. A null round shows 0.
        return new SimpleIntegerProperty(round == null ? 0 : round.getRound() + 1);
    }
    
    public SimpleStringProperty isComplete() {
        return new SimpleStringProperty(round == null
                ? "-" : round.isFinished()
                ? "Yes"
                : "No");
    }

    /**
     * Each call wraps the same HBox node, built once in the constructor, in a new property.
     */
    public SimpleObjectProperty getIncluded() {
        return new SimpleObjectProperty(includedBox);
    }
    
    public SimpleObjectProperty getExcluded() {
        return new SimpleObjectProperty(excludedBox);
    }

    public SimpleObjectProperty getUnusable() {
        return new SimpleObjectProperty(unusableBox);
    }
    
    /**
     * The kappa value is passed to MathUtil.round with 2, and the disagreement percentage below
     * with 1.
     */
    public SimpleDoubleProperty getKappa() {
        return new SimpleDoubleProperty(MathUtil.round(statistic.getKappa(), 2));
    }
    
    public SimpleStringProperty getDisagreement() {
        return new SimpleStringProperty(disagreedItems + " / " + MathUtil.round(disagreedPercentage, 1) + "%");
    }
    
    public SimpleStringProperty getStatement() {
        return new SimpleStringProperty(round == null
                ? "-"
                : round.getRatingStatement());
    }

    public SelectionStatistic getStatistic() {
        return statistic;
    }
    
}
