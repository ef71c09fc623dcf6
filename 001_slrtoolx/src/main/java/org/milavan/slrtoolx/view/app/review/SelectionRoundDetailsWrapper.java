/*
 * Adapts one reviewer's SelectionStatisticDetails into JavaFX properties for a per-reviewer table.
 * get builds one wrapper per reviewer of a SelectionStatistic, and each wrapper takes the
 * statistic's paper count as its total. The getters build a fresh property from the stored values
 * on each call, so the properties do not follow later changes to details.
 */
package org.milavan.slrtoolx.view.app.review;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

import org.milavan.slrtoolx.model.review.SelectionStatistic;

public class SelectionRoundDetailsWrapper {
    
    private final SelectionStatistic.SelectionStatisticDetails details;
    private final String reviewer;
    private final long total;
    
    public SelectionRoundDetailsWrapper(SelectionStatistic.SelectionStatisticDetails details,
            String reviewer, long totalItems) {
        this.details = details;
        this.total = totalItems;
        this.reviewer = reviewer;
    }
    
    public SelectionStatistic.SelectionStatisticDetails getDetails() {
        return details;
    }
    
    public SimpleStringProperty getReviewer() {
        return new SimpleStringProperty(reviewer);
    }
    
    /**
     * Example: 12 rated items out of 40 papers gives "12/40".
     */
    public SimpleStringProperty getRatedAll() {
        return new SimpleStringProperty(details.totalRated + "/" + total);
    }
    
    public SimpleLongProperty getUnusable() {
        return new SimpleLongProperty(details.ratedUnusable);
    }
    
    public SimpleLongProperty getRatingCount(int rating) {
        return new SimpleLongProperty(details.getRatingCount(rating));
    }
    
    /**
     * Wrappers come out in the order that getReviewers returns the reviewers.
     */
    public static List<SelectionRoundDetailsWrapper> get(SelectionStatistic statistic) {
        List<SelectionRoundDetailsWrapper> result = new ArrayList<>();
        long totalItems = statistic.getNumberOfPapers();
        for (String reviewer : statistic.getReviewers()) {
            SelectionStatistic.SelectionStatisticDetails srd = statistic.getStatisticDetails(reviewer);
            result.add(new SelectionRoundDetailsWrapper(srd, reviewer, totalItems));
        }
        return result;
    }
    
}
