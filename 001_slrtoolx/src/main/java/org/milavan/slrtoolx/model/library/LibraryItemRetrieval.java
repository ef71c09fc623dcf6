/*
 * Runs the read-only database queries over library items whose search state is LibraryItem,
 * through the Hibernate helper's list and count calls. The queries filter items by their
 * selection-round tags and by star ratings, and each list query has a matching count. A null round
 * stands for "no round": every item then counts as evaluated and included, and none as unevaluated
 * or excluded.
 */
package org.milavan.slrtoolx.model.library;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemSearchState;
import org.milavan.slrtoolx.model.review.SelectionRound;

public class LibraryItemRetrieval {
    public static List<LibraryItem> get(){
        return Hibernate.get("from LibraryItem WHERE searchState = ?", LibraryItemSearchState.LibraryItem);
    }

    public static long count() {
        return Hibernate.count("from LibraryItem WHERE searchState = ?", LibraryItemSearchState.LibraryItem);
    }

    public static List<LibraryItem> getUnevaluated(SelectionRound round, int limit) {
        if (round == null)
            return new ArrayList<>();
        // The left join keeps each item and attaches only its tag in this round, so "tag.item IS
        // NULL" leaves the items not yet tagged in the round. The positional parameters bind in
        // order: round, then search state. limit caps the size of the list.
        return Hibernate.getWithLimit("select lib from LibraryItem lib left join RoundTag tag WITH tag.round = ? AND tag.item = lib WHERE lib.searchState = ? AND tag.item IS NULL", limit, round, LibraryItemSearchState.LibraryItem);
    }

    public static long countUnevaluated(SelectionRound round) {
        return countEvaluated(round, false);
    }

    public static long countEvaluated(SelectionRound round) {
        return countEvaluated(round, true);

    }

    /**
     * With a null round, the evaluated count is the whole library and the unevaluated count is 0.
     */
    private static long countEvaluated(SelectionRound round, boolean hasBeenEvaluated) {
        if (round == null)
            return hasBeenEvaluated ? count() : 0;
        String itemCondition = hasBeenEvaluated ? "IS NOT NULL" : "IS NULL";
        // Only the IS NULL / IS NOT NULL test changes between the two counts. Counting "distinct
        // lib.id" counts each item once, even when it matches several tag rows.
        return Hibernate.countByField("from LibraryItem lib left join RoundTag tag WITH tag.round = ? AND tag.item = lib WHERE lib.searchState = ? AND tag.item " + itemCondition, "distinct lib.id", round, LibraryItemSearchState.LibraryItem);
    }

    public static List<LibraryItem> getByRound(SelectionRound round, boolean included) {
        if (round == null)
            return included ? Hibernate.get("from LibraryItem lib WHERE lib.searchState = ? ORDER BY lib.title", LibraryItemSearchState.LibraryItem) : new LinkedList<>();
        // The right join starts from the round's tags and keeps only finalized ones whose
        // finallyIncluded equals the flag, so untagged or unfinalized items appear in neither
        // list.
        return Hibernate.get("select lib from LibraryItem lib right join RoundTag tag WITH tag.item = lib AND tag.finallyIncluded = ? AND tag.finalized = TRUE WHERE tag.round = ? AND lib.searchState = ? ORDER BY lib.title", included, round, LibraryItemSearchState.LibraryItem);
    }

    public static long countByRound(SelectionRound round, boolean included) {
        if (round == null)
            return included ? count() : 0;
        return Hibernate.countByField("from LibraryItem lib right join RoundTag tag WITH tag.item = lib AND tag.finallyIncluded = ? AND tag.finalized = TRUE WHERE tag.round = ? AND lib.searchState = ?", "distinct lib.id", included, round, LibraryItemSearchState.LibraryItem);

    }

    public static List<LibraryItem> getStarred(){
        // An item with several star ratings would repeat once per rating; GROUP BY lib.id lists it
        // once.
        return Hibernate.get("select lib from LibraryItem lib right join lib.starRatings WHERE lib.searchState = ? GROUP BY lib.id ORDER BY lib.title", LibraryItemSearchState.LibraryItem);
    }
    public static long countStarred(){
        return Hibernate.countByField("from LibraryItem lib right join lib.starRatings WHERE lib.searchState = ?", "distinct lib.id", LibraryItemSearchState.LibraryItem);
    }

    public static List<LibraryItem> getStarred(String reviewer){
        return Hibernate.get("select lib from LibraryItem lib right join lib.starRatings WHERE reviewer = ? AND lib.searchState = ? ORDER BY lib.title", reviewer, LibraryItemSearchState.LibraryItem);
    }
    public static long countStarred(String reviewer){
        return Hibernate.countByField("from LibraryItem lib right join lib.starRatings WHERE reviewer = ? AND lib.searchState = ?", "distinct lib.id", reviewer, LibraryItemSearchState.LibraryItem);
    }
}
