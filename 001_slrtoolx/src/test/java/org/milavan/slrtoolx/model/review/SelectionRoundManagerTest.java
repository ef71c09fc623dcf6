/*
 * Checks that SelectionRoundManager's list keeps each round's stored number equal to its position
 * in the list after an add, a moveElement and a remove. round adds a new SelectionRound with the
 * given statement, and ORDER reads the statements sorted by stored number, so the expected lists
 * follow the list order.
 */
package org.milavan.slrtoolx.model.review;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;

class SelectionRoundManagerTest {

	private static final String ORDER = "select ratingStatement from SelectionRound order by round";

	private static SelectionRound round(final String statement) {
		final SelectionRound round = new SelectionRound();
		round.setRatingStatement(statement);
		SelectionRoundManager.getSelectionRounds().add(round);
		return round;
	}

	@Test
	void roundNumbersFollowTheListOnAddMoveAndRemove() {
		TestDatabase.open();
		final SelectionRound a = round("A");
		round("B");
		final SelectionRound c = round("C");
		assertEquals(List.of("A", "B", "C"), Hibernate.get(ORDER));
		// A new round has URL among its visible fields; this checks it on the third round, number
		// 2.
		assertEquals(List.of(LibraryItemFieldName.URL), Hibernate.get(
				"select f from SelectionRound r join r.visibleFields f where r.round = 2 and f = ?", LibraryItemFieldName.URL));

		SelectionRoundManager.getSelectionRounds().moveElement(c, 0);
		assertEquals(List.of("C", "A", "B"), Hibernate.get(ORDER));
		SelectionRoundManager.getSelectionRounds().remove(a);
		assertEquals(List.of("C", "B"), Hibernate.get(ORDER));
		// After the removal the numbers close up to 0 and 1, with no gap.
		assertEquals(List.of(0, 1), Hibernate.get("select round from SelectionRound order by round"));
	}
}
