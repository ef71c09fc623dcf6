/*
 * Each helper call saves rows in one shared database. round stores a SelectionRound left at its
 * constructor defaults apart from type, summary and criterion. rate stores a new item with one
 * Rating per given value, from reviewer0, reviewer1 and so on. tag wraps that item in a RoundTag
 * and spells out its flags as letters. The expected tags depend on the default 3-point scale and
 * the thresholds of 2, unless a test overrides them.
 */
package org.milavan.slrtoolx.model.review;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.review.enums.DiscussionCriterion;
import org.milavan.slrtoolx.model.review.enums.RatingScale;
import org.milavan.slrtoolx.model.review.enums.RatingSummary;
import org.milavan.slrtoolx.model.review.enums.SelectionRoundType;

/** How a round's settings turn ratings into its tags, and how its statistic pairs two reviewers for kappa. */
class ReviewRulesTest {

	@BeforeAll
	static void open() {
		TestDatabase.open();
	}

	private static SelectionRound round(final SelectionRoundType type, final RatingSummary summary, final DiscussionCriterion criterion) {
		final SelectionRound round = new SelectionRound(); // 3-point scale, threshold >= 2 for both
		round.setRound(0);
		round.setType(type);
		round.setRatingSummary(summary);
		round.setDiscussionCriterion(criterion);
		Hibernate.save(round);
		return round;
	}

	private static LibraryItem rate(final SelectionRound round, final int... ratings) {
		final LibraryItem item = new LibraryItem();
		Hibernate.save(item);
		for (int n = 0; n < ratings.length; n++) {
			// Reviewers are named by position, so every item rated with two values has the same
			// two reviewers, which the kappa pairing needs.
			Hibernate.save(new Rating("reviewer" + n, item, round, ratings[n], ""));
		}
		return item;
	}

	/** @return preliminary inclusion, discussion, corruption and finalisation of a new tag, as "PDCF" letters or "-" */
	private static String tag(final SelectionRound round, final int... ratings) {
		final RoundTag t = new RoundTag(rate(round, ratings), round);
		// A trailing "!" marks a tag whose final inclusion differs from its preliminary one; none
		// of the expected values has one.
		return (t.isPreliminaryIncluded() ? "P" : "-") + (t.isDiscussionRequired() ? "D" : "-") + (t.isCorrupted() ? "C" : "-")
				+ (t.isFinalized() ? "F" : "-") + (t.isFinallyIncluded() == t.isPreliminaryIncluded() ? "" : "!");
	}

	@Test
	void roundTagFollowsTheRoundsSummaryCriterionAndType() {
		final SelectionRound mean = round(SelectionRoundType.Include, RatingSummary.Mean, DiscussionCriterion.MaxDiff);
		// The mean of 3 and 2 is 2.5, which meets the threshold of 2, and the difference of 1 is
		// below the discussion threshold, so the item is included and finalized.
		assertEquals("P--F", tag(mean, 3, 2));
		assertEquals("-D--", tag(mean, 3, 1, 1)); // mean 5/3, diff 2
		assertEquals("-DC-", tag(mean, 0, 3)); // unusable next to a rating asks for discussion
		// Two unusable ratings mark the tag corrupted, but with no usable rating to disagree it is
		// still finalized.
		assertEquals("--CF", tag(mean, 0, 0));
		// With no ratings at all, the tag is finalized and not included.
		assertEquals("---F", tag(mean));
		final SelectionRound exclude = round(SelectionRoundType.Exclude, RatingSummary.Mean, DiscussionCriterion.MaxDiff);
		// In an Exclude round, meeting the threshold (mean 2.5) means no inclusion, while ratings
		// of 1 and 1, with mean 1, give P.
		assertEquals("---F", tag(exclude, 3, 2));
		assertEquals("P--F", tag(exclude, 1, 1));
		assertEquals("--CF", tag(exclude, 0, 0));
		final SelectionRound majority = round(SelectionRoundType.Include, RatingSummary.Majority, DiscussionCriterion.None);
		// Two of the three ratings, 3 and 2, meet the threshold, which is a majority.
		assertEquals("P--F", tag(majority, 3, 2, 1));
		assertEquals("---F", tag(majority, 3, 1)); // a tie is no majority; None never asks for discussion
		// The minimum of 3 and 1 is 1, below 2, so the item is not included; a deviation of 1.41
		// stays under the default discussion threshold.
		assertEquals("---F", tag(round(SelectionRoundType.Include, RatingSummary.Min, DiscussionCriterion.Deviation), 3, 1));
		final SelectionRound max = round(SelectionRoundType.Include, RatingSummary.Max, DiscussionCriterion.Deviation);
		// With the discussion threshold lowered to 1, the same ratings of 3 and 1 ask for
		// discussion, while their maximum of 3 includes them.
		max.setDiscussionThreshold(1);
		assertEquals("PD--", tag(max, 3, 1)); // sample deviation of 3 and 1 is 1.41
		final SelectionRound yesNo = round(SelectionRoundType.Include, RatingSummary.Mean, DiscussionCriterion.MaxDiff);
		yesNo.setRatingScale(RatingScale.YesNo);
		// The mean of 2 and 1 is 1.5, which meets the 1.5 threshold, and their difference of 1
		// reaches the discussion threshold of 1; two ratings of 2 need no discussion.
		yesNo.setRatingThreshold(1.5);
		yesNo.setDiscussionThreshold(1);
		assertEquals("PD--", tag(yesNo, 2, 1));
		assertEquals("P--F", tag(yesNo, 2, 2));
	}

	@Test
	void kappaPairsTheTwoReviewersRatingsOfEachItem() {
		final SelectionRound round = round(SelectionRoundType.Include, RatingSummary.Mean, DiscussionCriterion.MaxDiff);
		final List<LibraryItem> items = new ArrayList<>();
		// Four items, each rated by reviewer0 and reviewer1 in the order of the pair.
		for (final int[] pair : new int[][] {{1, 1}, {2, 2}, {3, 3}, {3, 1}}) {
			items.add(rate(round, pair));
		}
		// (1,1) (2,2) (3,3) (3,1): po = 3/4, pe = (1*2 + 1*1 + 2*1) / 16
		assertEquals((0.75 - 5 / 16.0) / (1 - 5 / 16.0), new SelectionStatistic(round).getKappa(), 1e-9);
		// A rating by reviewer2 gives the round three distinct reviewers.
		Hibernate.save(new Rating("reviewer2", items.get(0), round, 1, ""));
		assertEquals(0.0, new SelectionStatistic(round).getKappa()); // only with exactly two reviewers
	}
}
