/*
 * Computes, in its constructor, a snapshot of statistics for one selection round. It records how
 * many papers are in scope, how many RoundTags are included, excluded, corrupted or discussed,
 * each reviewer's rating distribution, and Cohen's kappa when exactly two reviewers rated. Every
 * count is stored in a final field, so later database changes need a new instance. The exception
 * is isReadyForDiscussion, which queries again. A null round is allowed and yields fallback
 * values.
 */
package org.milavan.slrtoolx.model.review;

import de.bpetry.util.math.FrequencyTable;
import de.bpetry.util.math.MathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemSearchState;

public class SelectionStatistic {

	/**
	 * May be null; in that case the inclusion counts fall back to noOfPapers and the remaining
	 * counts to 0.
	 */
	private final SelectionRound round; // required for all calculations
	
	private final long noOfPapers;
	private final long preliminaryIncludedItems;
	private final long currentIncludedItems; // Items which are currently included
	private final long finallyIncludedItems; // Items which are really (finally) included in this round
	private final long corruptedItems;
	private final long discussedItems;
	
	private final double kappa;
	
	/**
	 * Per-reviewer distribution built from one grouped query that counts how many times each
	 * rating value occurs.
	 */
	public class SelectionStatisticDetails {
		public final long ratedUnusable;
		public final long totalRated;
		private final Map<Integer, Long> ratingToOccurance = new HashMap<>();
		
		public SelectionStatisticDetails(String reviewer, SelectionRound round) {
			List<Object[]> result = Hibernate.get(
				"SELECT rat.rating, COUNT(*) "
				+ "from " + Rating.class.getSimpleName() + " rat "
				+ "WHERE rat.reviewer = ? AND rat.round = ? "
				+ "GROUP BY rat.rating",
				reviewer, round);
			
			long unusable = 0;
			long total = 0;
			for(Object[] obj : result) {
				int rating = (int)obj[0];
				long count = (long)obj[1];
				total += count;
				if(rating == 0) {
					// Zero ratings are tallied as unusable and kept out of the map, but they still
					// count toward totalRated.
					unusable = count;
				}else {
					this.ratingToOccurance.put(rating, count);
				}
			}
			this.ratedUnusable = unusable;
			this.totalRated = total;
		}
		
		public long getRatingCount(int rating) {
			if(this.ratingToOccurance.containsKey(rating)) {
				return this.ratingToOccurance.get(rating);
			}
			return 0;
		}
	}
	/**
	 * Keyed by reviewer name exactly as stored, while the kappa query compares names
	 * case-insensitively.
	 */
	private final Map<String, SelectionStatisticDetails> reviewerStatistic = new HashMap<>(); 
	
	public SelectionStatistic(SelectionRound round) {
		this.round = round;
		
		if(round != null) {
			// Collect all details
			List<String> reviewers = Hibernate.get("SELECT rat.reviewer FROM " + Rating.class.getSimpleName() + " rat WHERE rat.round = ? GROUP BY rat.reviewer", round);
			for(String reviewer : reviewers) {
				SelectionStatisticDetails ssd = new SelectionStatisticDetails(reviewer, round);
				reviewerStatistic.put(reviewer, ssd);
			}	
		}
		
		
		// In later rounds, the papers in scope are the items finally included and finalized in the
		// previous round, found by position round - 1. Round 0 and a null round use every library
		// item whose searchState is LibraryItem.
		if(round != null && round.getRound() != 0) {
			SelectionRound previous = SelectionRoundManager.get(round.getRound()-1);
			noOfPapers = Hibernate.count("from RoundTag WHERE round = ? AND finallyIncluded = TRUE AND finalized = TRUE", previous); 
		}else {			
			noOfPapers = Hibernate.count("from LibraryItem WHERE searchState = ?", LibraryItemSearchState.LibraryItem); 
		}

		preliminaryIncludedItems = round == null ? noOfPapers : Hibernate.count("from RoundTag WHERE round = ? AND preliminaryIncluded = TRUE AND finalized = TRUE", this.round);
		// Finalized tags count by their final decision, and unfinalized tags count by their
		// preliminary one.
		currentIncludedItems = round == null ? noOfPapers : Hibernate.count("from RoundTag WHERE round = ? AND ((finallyIncluded = TRUE AND finalized = TRUE) OR (preliminaryIncluded = TRUE AND finalized = FALSE))", this.round);
		finallyIncludedItems = round == null ? noOfPapers : Hibernate.count("from RoundTag WHERE round = ? AND finallyIncluded = TRUE AND finalized = TRUE", this.round);
		// Only finalized tags count as corrupted.
		corruptedItems = round == null ? 0 : Hibernate.count("from RoundTag WHERE round = ? AND corrupted = TRUE AND finalized = TRUE", this.round);
		
		discussedItems = round == null ? 0 : Hibernate.count("from RoundTag WHERE round = ? AND discussionRequired = TRUE", this.round);
		
		// Kappa needs exactly two reviewers; any other number of reviewers yields 0.0.
		if(round == null || reviewerStatistic.size() != 2) {
			kappa = 0.0;
		}else {
			String[] reviewers = reviewerStatistic.keySet().toArray(new String[0]);
			// For all reviewers involved in this round, read the ratings
			
			// Rating Frequency
			List<Object[]> result = Hibernate.get("select rat1.rating, rat2.rating from " + Rating.class.getSimpleName() + " rat1, " + Rating.class.getSimpleName() + " rat2 "
						+ "WHERE rat1.round = ? AND rat1.round = rat2.round AND lower(rat1.reviewer) = lower(?) AND lower(rat2.reviewer) = lower(?) AND rat1.item = rat2.item", 
						round, reviewers[0], reviewers[1]);
			// Each row pairs the two reviewers' ratings on the same item and becomes one cell
			// count in the agreement table.
			FrequencyTable table = new FrequencyTable();
			for(Object[] pair : result) {
				int rat1 = (int) pair[0];
				int rat2 = (int) pair[1];
				table.addValue(rat1, rat2);
			}

			kappa = MathUtil.cohensKappa(table);
		}
	}
	
	public Set<String> getReviewers() {
		return reviewerStatistic.keySet();
	}
	
	/**
	 * For example, with 50 papers, a reviewer who has rated 48 is still counted as pending.
	 */
	public int getReviewersWaitFor() {
		int count = 0;
		
		for(SelectionStatisticDetails ssd : reviewerStatistic.values()) {
			if(ssd.totalRated < noOfPapers) {
				count++;
			}
		}
		
		return count;
	}
	
	public SelectionRound getRound() {
		return round;
	}
	
	public long getNumberOfPapers() {
		return noOfPapers;
	}
	
	public long getPreliminaryIncludedItems() {
		return preliminaryIncludedItems;
	}
	
	public long getCurrentlyIncludedItems() {
		return currentIncludedItems;
	}
	
	public long getFinallyIncludedItems() {
		return finallyIncludedItems;
	}
	
	public long getPreliminaryExcludedItems() {
		// For example, 100 papers with 60 included and 5 corrupted gives 35 excluded.
		return noOfPapers - preliminaryIncludedItems - corruptedItems;
	}
	
	public long getCurrentlyExcludedItems() {
		return noOfPapers - currentIncludedItems - corruptedItems;
	}
	
	public long getFinallyExcludedItems() {
		return noOfPapers - finallyIncludedItems - corruptedItems;
	}
	
	public long getCorruptedItems() {
		return corruptedItems;
	}
	
	public double getKappa() {
		return kappa;
	}
	
	public long getDisagreedItems() {
		return discussedItems;
	}
	
	public double getDisagreedItemsInPercent() {
		// Returns a fraction from 0 to 1, not a value multiplied by 100.
		return ((double)discussedItems) / noOfPapers;
	}
	
	public SelectionStatisticDetails getStatisticDetails(String reviewer) {
		if(this.reviewerStatistic.containsKey(reviewer)) {
			return this.reviewerStatistic.get(reviewer);
		}
		return null;
	}
	
	/**
	 * totalRated includes zero ratings, and with no reviewers the method returns false.
	 */
	public boolean isReadyForEvaluation() {
		for(SelectionStatisticDetails ssd : reviewerStatistic.values()) {
			if(ssd.totalRated < noOfPapers) {
				return false;
			}
		}
		// Make sure at least one is existing
		return !reviewerStatistic.isEmpty();
	}

	public boolean isReadyForDiscussion() {
		if(!isReadyForEvaluation()) {
			return false;
		}
		// Queries at call time instead of using the constructor snapshot, so tags created later
		// are counted.
		long taggedItems = Hibernate.count("from " + RoundTag.class.getSimpleName() + " WHERE round = ?", round);
		return taggedItems >= noOfPapers;
	}
}
