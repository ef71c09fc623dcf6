/*
 * Holds a process-wide list of all selection rounds, loaded lazily from the database in ascending
 * round order. The list's change handler persists each add, update and removal. When a round is
 * added or updated, the handler overwrites its round number with its list index, so lookups by
 * position and round numbers stay aligned. The remaining methods find the first unfinished round
 * and derive a round's state from its finished flag and from whether ratings or round tags exist
 * for it.
 */
package org.milavan.slrtoolx.model.review;

import de.bpetry.data.observer.ListEvent;
import de.bpetry.data.observer.ObservableListWrapper;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.review.enums.SelectionRoundState;

public class SelectionRoundManager {
	
	/**
	 * Stays null until the first call to getSelectionRounds, then is loaded once and reused.
	 */
	private static ObservableListWrapper<SelectionRound> listOfSelectionRounds = null;
	
	public static ObservableListWrapper<SelectionRound> getSelectionRounds() {
		if (listOfSelectionRounds == null) {
			initSelectionRounds();
		}
		return listOfSelectionRounds;
	}
		
	public static SelectionRound get(int round) {
		// Out-of-range positions return null instead of throwing.
		if(round < 0 || round >= getSelectionRounds().size()) {
			return null;
		}
		return getSelectionRounds().get(round);
	}
	
	public static boolean isReviewStarted(SelectionRound round) {
		// Rounds still holding id -1 have never been saved, so they are reported as not started
		// without querying.
		return round != null && round.getId() >= 0 && Hibernate.count("from Rating WHERE round = ?", round) > 0;
	}
	
	public static boolean isEvaluationStarted(SelectionRound round) {
		return round != null && round.getId() >= 0 && Hibernate.count("from RoundTag WHERE round = ?", round) > 0;
	}

	/**
	 * The order of checks matters: a round under evaluation also has ratings, so the tag check
	 * must come before the rating check.
	 */
	public static SelectionRoundState getRoundState(SelectionRound round) {
		if (round == null) {
			return SelectionRoundState.NULL_ROUND;
		} else if (round.isFinished()) {
			return SelectionRoundState.FINISHED;
		} else if (isEvaluationStarted(round)) {
			return SelectionRoundState.UNDER_EVALUATION;
		} else if (isReviewStarted(round)) {
			return SelectionRoundState.UNDER_REVIEW;
		}
		return SelectionRoundState.NOT_STARTED;
	}
	
	public static SelectionRound getCurrentSelectionRound() {
		for (SelectionRound sr : getSelectionRounds()) {
			if (!sr.isFinished()) {
				return sr;
			}
		}
		return null;
	}

	
	private static void initSelectionRounds() {
		listOfSelectionRounds = new ObservableListWrapper<SelectionRound>();
		// The rows are loaded before the handler is installed, so loading them does not trigger
		// the save logic.
		listOfSelectionRounds.addAll(Hibernate.get("from " + SelectionRound.class.getSimpleName() + " ORDER BY round ASC"));

		listOfSelectionRounds.setAction(event -> {
			// Events that are not ListEvents carry no position and use -1.
			int index = event instanceof ListEvent ? ((ListEvent<?>) event).getIndex() : -1;

			switch (event.getActionCategory()) {
				case Add: // no break
				case Update:
					((SelectionRound) event.getElement()).setRound(index);
					Hibernate.save(event.getElement());
					break;
				case Remove:
					Hibernate.delete(event.getElement());
					break;
				default:
					break;
			}
		});
	}
}
