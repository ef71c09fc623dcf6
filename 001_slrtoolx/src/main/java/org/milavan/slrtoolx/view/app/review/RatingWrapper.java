package org.milavan.slrtoolx.view.app.review;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

import org.milavan.slrtoolx.model.review.Rating;

// Wraps Rating objects for use in a table view.

public class RatingWrapper {

    private SimpleStringProperty reviewer;
    private SimpleIntegerProperty rating;
    private SimpleStringProperty comment;

    /**
     * Constructor, creates the properties from a rating.
     */

    public RatingWrapper(Rating rating) {
        // Values are read from the Rating once here; later changes to it do not reach the table
        // row.
        this.reviewer = new SimpleStringProperty(rating.getReviewer());
        this.rating = new SimpleIntegerProperty(rating.getRating());
        this.comment = new SimpleStringProperty(rating.getComment());
    }

    /**
     * Getter with property
     */
    public SimpleStringProperty getReviewer() {
        // Returns the property itself so the table's cell value factory can observe it.
        return reviewer;
    }

    public SimpleIntegerProperty getRating() {
        return rating;
    }

    public SimpleStringProperty getComment() {
        return comment;
    }
}
