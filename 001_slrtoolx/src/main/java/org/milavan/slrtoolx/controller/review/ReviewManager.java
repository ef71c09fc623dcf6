package org.milavan.slrtoolx.controller.review;

import de.bpetry.util.Tuple;

import java.util.ArrayList;
import java.util.List;

import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.enums.LibraryItemSearchState;
import org.milavan.slrtoolx.model.review.Rating;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;

/**
 * First and foremost this class manages the review sessions
 * for a current user. Next, it is used to retrieve and save
 * ratings for a library item in a specific round.
 */
public class ReviewManager {

    /**
     * Number of items, which should be loaded for this reviewer and
     * current round;
     */
    public static final int LOAD_ITEMS = 10;

    /**
     * Used to cache the library items, which should be shown to the
     * reviewer.
     */
    private static final ArrayList<Tuple<LibraryItem, Rating>> items = new ArrayList<>();

    /**
     * Index of the current library item that should be displayed.
     */
    private static int currentIndex = -1;

    /**
     * Current round this review session belongs to.
     */
    private static SelectionRound currentRound = null;


    static { //initialize the review session hook
        // The round is read once when the class loads. checkRound() replaces it later whenever
        // SelectionRoundManager reports a different round object.
        currentRound = SelectionRoundManager.getCurrentSelectionRound();
    }

    /**
     * Get the current reviewer, which can be used to access the list of rated
     * library items.
     *
     * @return The reviewer's name.
     */
    public static String getReviewer() {
        return AppConfig.getUser();
    }

    /**
     * Gets the round, which is currently used to distinguish different
     * library item ratings within this round.
     *
     * @return The current round.
     */
    public static SelectionRound getRound() {
        return currentRound;
    }

    /**
     * Gets the library item, which should be displayed currently to the
     * reviewer to rate it.
     *
     * @return
     *  The library item.
     */
    public static LibraryItem getItem() {
        // An index of -1 (before the first next()) and an index equal to the cache size (past the
        // end) both give null.
        return currentIndex < items.size() && currentIndex >= 0 ? items.get(currentIndex).Item1 : null;
    }

    /**
     * Gets the current rating of this library item.
     *
     * @return
     *  The rating or null if the library item is not rated yet.
     */
    public static Rating getRating() {
        return currentIndex < items.size() && currentIndex >= 0 ? items.get(currentIndex).Item2:null;
    }

    /**
     * Determines if there are already items loaded, which can be shown to the reviewer.
     *
     * @return
     *  true if there are loaded items to check.
     */
    public static boolean isNext() {
        // This is true only when the current item already has a rating. At index -1, or on an
        // unrated item, it is false, so the reviewer must rate before moving on.
        return currentIndex < items.size() && getRating() != null;
    }

    /**
     * Determines if there are previous items which can be shown to the user.
     *
     * @return
     *  true if there are previous items, which can be checked again.
     */
    public static boolean isPrevious() {
        // Index 0 is the first cached item, so a previous item exists only from index 1 onwards.
        return currentIndex > 0;
    }

    /**
     * Goes to the next item and loads more items when the end of the cache is reached.
     *
     * @return
     *  true if the next item can be shown.
     */
    public static boolean next() {
        // The round is checked first, so a round change clears the cache and index before any
        // stepping.
        checkRound();
        // The index stops at items.size(), one past the last item. Repeated calls at the end
        // therefore retry loading instead of running further past the end.
        if(currentIndex < items.size())
            ++currentIndex; // next item
        // New items are appended only when the index has reached the end, so the index then points
        // at the first new item. Example: size 10, index 9 becomes 10, up to 10 items are added,
        // and index 10 is valid.
        updateItems(); //should can be placed better at a separate thread.
        // This is false when the loader found nothing; the index stays at items.size().
        return currentIndex < items.size();
    }

    /**
     * Goes to the previous item, if there is one.
     *
     * @return
     *  always false.
     */
    public static boolean previous() {
        checkRound();
        // The index never drops below 0, and the return value does not depend on whether it moved.
        if(currentIndex > 0) --currentIndex;
        return false;
    }

    /**
     * Saves the current rating (defined by reviewer and library item) in the current round.
     *
     * @param rating
     *              The score given by the reviewer.
     * @param comment
     *              The reviewer's comment.
     */
    public static void saveRating(int rating,String comment) {
        // Without a current item nothing is created or saved.
        if(currentIndex >= items.size() || currentIndex < 0) return;
        LibraryItem item = getItem();
        Rating r = getRating();
        // The first rating of an item creates a Rating and stores it in the cache. Later calls for
        // the same item then update that object instead of creating another.
        if(r == null) {
            r = new Rating(getReviewer(),getItem(),getRound(),rating,comment);
            items.set(currentIndex,new Tuple<>(item,r));
        } else {
            r.setRating(rating);
            r.setComment(comment);
        }
        // Both new and updated ratings are persisted here.
        Hibernate.save(r);
    }

    /**
     * Rounds are compared by reference. Any different object, including null, empties the cache
     * and resets the index to -1.
     */
    public static void checkRound() {
        SelectionRound selectedRound = SelectionRoundManager.getCurrentSelectionRound();
        if(currentRound != selectedRound) {
            currentRound = selectedRound;
            currentIndex = -1;
            items.clear();
        }
    }

    /**
     * Adds more library items, which do not have a rating for this reviewer and current round yet.
     */
    private static void updateItems() {
        // Items are loaded only when the index is past the last cached item.
        if(currentIndex >= items.size()) {
            // At most LOAD_ITEMS items are fetched per batch. A null result (no round) adds
            // nothing.
            List<LibraryItem> newList =  loadLibraryItems(getReviewer(), getRound(), LOAD_ITEMS);
            if(newList != null && !newList.isEmpty())
                for(LibraryItem li : newList)
                    items.add(new Tuple<>(li,null));
        }
    }

    /**
     * Loads library items which have a special search state (depends on the round) and are not rated yet.
     * Returns only finally included library items from the previous round.
     *
     * @param reviewer
     *                  To retrieve only the items this reviewer has not rated yet.
     * @param round
     *                  Which round to consider.
     * @param limit
     *              Defines the number of items, which should be retrieved.
     * @return
     *  List of items or null if the round could not be found. List can be empty.
     */
    @SuppressWarnings("unchecked")
    private static List<LibraryItem> loadLibraryItems(String reviewer, SelectionRound round, int limit) {
        // Without a round nothing is queried, and callers treat null like an empty result.
        if(round == null) return null;
        List<LibraryItem> list;
        // Round 0 covers every item in state LibraryItem. The right join keeps items without a
        // matching rating by this reviewer (name compared case-insensitively) in this round, and
        // "rat.item IS NULL" keeps only those. The order is random.
        if(round.getRound() == 0) { //select all items and retrieve if right join is null (no match found)
            list = Hibernate.getWithLimit(""
                            + "select lib from "
                            + "Rating rat "
                            + "right join LibraryItem lib WITH lower(rat.reviewer) = lower(?) AND rat.round = ? AND rat.item = lib " // join nothing
                            + "WHERE lib.searchState = ? "
                            + "AND rat.item IS NULL " //no entry found in the rating table > null
                            + "ORDER BY RAND()", /*restrict number of results*/ limit, reviewer, round, /*is first round*/ LibraryItemSearchState.LibraryItem);
        } else {
            // Later rounds only offer items whose tag in round number minus one is finalized and
            // finally included, and which this reviewer has not yet rated in the current round.
            SelectionRound previous = SelectionRoundManager.get(round.getRound() - 1);
            list = Hibernate.getWithLimit(""
                            + "select lib from "
                            + "RoundTag tag "
                            + "left join tag.item as lib "
                            + "left join Rating rat WITH lower(rat.reviewer) = lower(?) AND rat.round = ? AND rat.item = lib " // join nothing
                            + "WHERE tag.round = ? " //the previous tag should be finalized and finally included
                            + "AND tag.finalized = TRUE AND tag.finallyIncluded = TRUE AND lib.searchState = ? "
                            + "AND rat.item IS NULL " //no entry found in the rating table > null
                            + "ORDER BY RAND()",
                    //restrict number of results
                    limit,
                    //left join
                    reviewer, round,
                    //where
                    previous,
                    LibraryItemSearchState.LibraryItem
            );
        }
        return list;
    }

}
