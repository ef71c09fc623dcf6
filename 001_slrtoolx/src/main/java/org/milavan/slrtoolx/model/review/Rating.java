/*
 * JPA entity for one reviewer's integer rating and comment on a library item within a selection
 * round, plus static helpers that reduce a collection of ratings to a single number or flag.
 * SelectionRound calls these helpers to test its rating statement and its discussion criterion,
 * and RoundTag stores the results. A rating of 0 is a distinct marker: containsZero and
 * containsNonZero look for it, and the other helpers treat it as an ordinary number.
 */
package org.milavan.slrtoolx.model.review;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.criterion.Comparator;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "rating")
@SuppressWarnings("serial")
public class Rating implements Serializable {
	/**
	 * -1 marks an instance that has not yet received an id from the increment generator.
	 */
	private Long id = -1L;
	private String reviewer = "Unknown";
	private LibraryItem item = null;
	private SelectionRound round = null;
	private int rating = 0;
	private String comment = "";
	
	public Rating() {
	}
	
	public Rating(String reviewer, LibraryItem item, SelectionRound round, int rating, String comment) {
		this.reviewer = reviewer;
		this.item = item;
		this.round = round;
		this.rating = rating;
		this.comment = comment;
	}
	
	@Id
	@GeneratedValue(generator = "increment")
	@GenericGenerator(name = "increment", strategy = "increment")
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	@Column(name = "reviewer", nullable = false)
	public String getReviewer() {
		return reviewer;
	}
	
	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "item_id", nullable = false)
	public LibraryItem getItem() {
		return item;
	}
	
	public void setItem(LibraryItem item) {
		this.item = item;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "round_id", nullable = false)
	public SelectionRound getRound() {
		return round;
	}
	
	public void setRound(SelectionRound round) {
		this.round = round;
	}
	
	@Column(name = "rating", nullable = false)
	public int getRating() {
		return rating;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	@Column(name = "comment", nullable = false)
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	// Helper method to calculate minimum
	public static double calculateMin(Collection<Rating> ratings) {
		// Starts at the largest double so the first rating always replaces it; an empty collection
		// returns Double.MAX_VALUE itself.
		double value = Double.MAX_VALUE;
		for (Rating r : ratings) {
			value = Math.min(r.getRating(), value);
		}
		return value;
	}
	
	// Helper method to calculate maximum
	public static double calculateMax(Collection<Rating> ratings) {
		// Uses -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive
		// double, so that any rating replaces it; an empty collection returns -Double.MAX_VALUE.
		double value = -Double.MAX_VALUE;
		for (Rating r : ratings) {
			value = Math.max(r.getRating(), value);
		}
		return value;
	}
	
	// Helper method to calculate mean
	public static double calculateAverage(Collection<Rating> ratings) {
		double value = 0;
		for (Rating r : ratings) {
			value += r.getRating();
		}
		// An empty collection gives 0.0 / 0, which is NaN.
		return value / ratings.size();
	}
	
	// Helper method to calculate majority
	public static boolean calculateMajority(Collection<Rating> ratings, Comparator comp, double threshold) {
		int value = 0;
		for (Rating r : ratings) {
			value += comp.compare(r.getRating(), threshold) ? 1 : 0;
		}

		// Integer division makes this a strict majority, so ties fail: with 4 ratings, 4 / 2 = 2
		// and 3 hits are needed; with 5 ratings, 5 / 2 = 2 and 3 hits are also needed.
		return value > ratings.size() / 2;
	}
	
	// Helper method to calculate standard deviation
	public static double calculateDeviation(Collection<Rating> ratings) {
		// First calculate mean
		double mean = Rating.calculateAverage(ratings);
		double value = 0;
		for (Rating r : ratings) {
			value += (r.getRating() - mean) * (r.getRating() - mean);
		}
		// Divides by n - 1, giving the sample deviation. For ratings 1 and 3 the mean is 2, the
		// sum of squares is 2, 2 / 1 = 2, and sqrt gives about 1.414. A single rating gives 0 / 0
		// = NaN.
		value /= ratings.size() - 1;
		return Math.sqrt(value);
	}
	
	public static double calculateMaximumDifference(Collection<Rating> ratings) {
		// Compares every pair, so the result equals max minus min. For example, ratings 1, 3, 2
		// give 2; zero or one rating gives 0.0.
		Rating[] arrayOfRatings = ratings.toArray(new Rating[0]);
		double value = 0.0;
		for (int n = 0; n < arrayOfRatings.length; n++) {
			for (int i = n + 1; i < arrayOfRatings.length; i++) {
				value = Math.max(value, Math.abs(arrayOfRatings[n].getRating() - arrayOfRatings[i].getRating()));
			}
		}
		return value;
	}
	
	/**
	 * Returns at the first zero found and does not scan the rest.
	 */
	public static boolean containsZero(Collection<Rating> ratings) {
		for (Rating rating : ratings) {
			if (rating.getRating() == 0) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsNonZero(Collection<Rating> ratings) {
		for (Rating rating : ratings) {
			if (rating.getRating() != 0) {
				return true;
			}
		}
		return false;
	}
}
