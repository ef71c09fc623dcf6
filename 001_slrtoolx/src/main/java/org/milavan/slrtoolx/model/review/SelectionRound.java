/*
 * Entity configuring one selection round. It holds the round's position, a finished flag, its
 * include or exclude type, the statement reviewers rate, the rating scale, how ratings are
 * summarized and compared with a threshold, the criterion that triggers discussion, and which
 * library item fields reviewers see. isStatementMet and isDiscussionRequired reduce a collection
 * of ratings through Rating's static helpers, and RoundTag calls both when it tags an item.
 * isLastRound queries the database for any round with a higher number.
 */
package org.milavan.slrtoolx.model.review;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.review.enums.DiscussionCriterion;
import org.milavan.slrtoolx.model.review.enums.RatingScale;
import org.milavan.slrtoolx.model.review.enums.RatingSummary;
import org.milavan.slrtoolx.model.review.enums.SelectionRoundType;
import org.milavan.slrtoolx.model.search.criterion.Comparator;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "selection_round")
@SuppressWarnings("serial")
public class SelectionRound implements Serializable {
	private Long id = -1L;
	/**
	 * Position of the round in order; stays -1 until SelectionRoundManager writes the list index
	 * into it on add or update.
	 */
	private int round = -1;
	private boolean finished = false;
	private SelectionRoundType type = SelectionRoundType.Include;
	private String ratingStatement = "";
	private RatingScale ratingScale = RatingScale.Likert3;
	private RatingSummary ratingSummary = RatingSummary.Mean;
	/**
	 * With the defaults, the statement is met when the mean rating is at least 2.
	 */
	private Comparator ratingComparator = Comparator.GreaterEqual; 
	private double ratingThreshold = 2;
	/**
	 * With the defaults, discussion is required when two ratings differ by 2 or more.
	 */
	private DiscussionCriterion discussionCriterion = DiscussionCriterion.MaxDiff;
	private Comparator discussionComparator = Comparator.GreaterEqual; 
	private double discussionThreshold = 2;
	private Set<LibraryItemFieldName> visibleFields = new HashSet<>();
	
	/**
	 * A new round shows the URL, title and abstract fields unless setVisibleFields replaces the
	 * set.
	 */
	public SelectionRound() {
		visibleFields.add(LibraryItemFieldName.URL);
		visibleFields.add(LibraryItemFieldName.TITLE);
		visibleFields.add(LibraryItemFieldName.ABSTRACT);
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

	@Column(name = "round", nullable = false)
	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}
	
	@Column(name = "is_finished", nullable = false)
	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	@Column(name = "type", nullable = false)
	public SelectionRoundType getType() {
		return type;
	}
	
	public void setType(SelectionRoundType type) {
		this.type = type;
	}

	@Column(name = "rating_statement", nullable = false, columnDefinition = "TEXT")
	public String getRatingStatement() {
		return ratingStatement;
	}

	public void setRatingStatement(String ratingStatement) {
		this.ratingStatement = ratingStatement;
	}

	@Column(name = "rating_scale", nullable = false)
	public RatingScale getRatingScale() {
		return ratingScale;
	}

	public void setRatingScale(RatingScale ratingScale) {
		this.ratingScale = ratingScale;
	}

	@Column(name = "rating_summary", nullable = false)
	public RatingSummary getRatingSummary() {
		return ratingSummary;
	}

	public void setRatingSummary(RatingSummary ratingSummary) {
		this.ratingSummary = ratingSummary;
	}

	@Column(name = "rating_comparator", nullable = false)
	public Comparator getRatingComparator() {
		return ratingComparator;
	}

	public void setRatingComparator(Comparator ratingComparator) {
		this.ratingComparator = ratingComparator;
	}

	@Column(name = "rating_threshold", nullable = false)
	public double getRatingThreshold() {
		return ratingThreshold;
	}

	public void setRatingThreshold(double ratingThreshold) {
		this.ratingThreshold = ratingThreshold;
	}
	
	@Column(name = "discussion_criterion", nullable = false)
	public DiscussionCriterion getDiscussionCriterion() {
		return discussionCriterion;
	}

	public void setDiscussionCriterion(DiscussionCriterion discussionCriterion) {
		this.discussionCriterion = discussionCriterion;
	}

	@Column(name = "discussion_comparator", nullable = false)
	public Comparator getDiscussionComparator() {
		return discussionComparator;
	}

	public void setDiscussionComparator(Comparator discussionComparator) {
		this.discussionComparator = discussionComparator;
	}

	@Column(name = "discussion_threshold", nullable = false)
	public double getDiscussionThreshold() {
		return discussionThreshold;
	}

	public void setDiscussionThreshold(double discussionThreshold) {
		this.discussionThreshold = discussionThreshold;
	}
	
	@ElementCollection(targetClass = LibraryItemFieldName.class)
	@CollectionTable(name = "search_round_visible_fields")
	@Column(name = "visible_fields")
	public Set<LibraryItemFieldName> getVisibleFields() {
		return visibleFields;
	}

	public void setVisibleFields(Set<LibraryItemFieldName> visibleFields) {
		this.visibleFields = visibleFields;
	}
	
	/**
	 * 
	 * @return TRUE if no selection round with a higher round number exists, FALSE otherwise
	 */
	@Transient
	public boolean isLastRound() {
		// Counts rounds numbered above this one across the whole table; a count of 0 means this is
		// the last round.
		return (Hibernate.count("from " + SelectionRound.class.getSimpleName() + " WHERE round > ?",
				this.round) <= 0);
	}
	
	public boolean isStatementMet(Collection<Rating> ratings) {
		// A zero rating short-circuits the summary. The method returns true only for Exclude
		// rounds, which RoundTag's XOR turns into "not included" for both types.
		if(Rating.containsZero(ratings)) {
			return this.type == SelectionRoundType.Exclude;
		}

		double value = 0;
		switch(ratingSummary) {
			case Majority:
				// Majority returns directly because it compares each rating with the threshold
				// instead of comparing one summary value.
				return Rating.calculateMajority(ratings, ratingComparator, ratingThreshold);
			case Min: 
				value = Rating.calculateMin(ratings);
				break;
			case Max: 
				value = Rating.calculateMax(ratings);
				break;
			case Mean:
				value = Rating.calculateAverage(ratings);
				break;
			default:
				// A summary not handled here leaves value at 0, so 0 is compared with the
				// threshold.
				break;
		}
		
		// For example, ratings 2, 3, 1 under Mean give 2.0, and GreaterEqual 2 returns true.
		return ratingComparator.compare(value, ratingThreshold);
	}

	public boolean isDiscussionRequired(Collection<Rating> ratings) {
		// A mix of zero and non-zero ratings always forces discussion. If every rating is zero,
		// the method falls through to the configured criterion; for example, MaxDiff then yields
		// 0.
		if(Rating.containsZero(ratings) && Rating.containsNonZero(ratings)) {
			return true;
		}
		double value = 0;
		switch(discussionCriterion) {
			case None:
				return false;
			case MaxDiff: 
				// Under the defaults, ratings 1 and 3 give a difference of 2, which is at least 2,
				// so discussion is required.
				value = Rating.calculateMaximumDifference(ratings);
				break;
			case Deviation: 
				// Sample deviation, which is NaN when only one rating is present.
				value = Rating.calculateDeviation(ratings);
				break;
			case Majority: 
				return Rating.calculateMajority(ratings, discussionComparator, discussionThreshold);
			case Min: 
				value = Rating.calculateMin(ratings);
				break;
			case Max: 
				value = Rating.calculateMax(ratings);
				break;
			case Mean:
				value = Rating.calculateAverage(ratings);
				break;
			default:
				// Like isStatementMet, an unhandled criterion compares 0 with the threshold.
				break;
		}
		
		return discussionComparator.compare(value, discussionThreshold);
	}
}
