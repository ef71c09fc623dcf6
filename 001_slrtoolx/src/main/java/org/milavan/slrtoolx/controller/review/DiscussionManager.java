/*
 * Coordinates the discussion step of a selection round through static state that all callers
 * share. next() and previous() move an index over a cache of DiscussionInformation records, and
 * the getters read the record at that index. checkRound() empties the cache whenever
 * SelectionRoundManager reports a different round. evaluateRound() creates RoundTag rows and
 * resetEvaluation() deletes them, in batches of ten, while updating the status bar; both stop
 * early once cancelRunningProcess() clears the shared flag. saveRoundTag() and finishRound() store
 * the final decisions.
 */
package org.milavan.slrtoolx.controller.review;

import de.bpetry.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryItemRetrieval;
import org.milavan.slrtoolx.model.library.enums.LibraryItemSearchState;
import org.milavan.slrtoolx.model.review.Rating;
import org.milavan.slrtoolx.model.review.RoundTag;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;
import org.milavan.slrtoolx.view.Transaction;

/**
 * Keeps one static cursor over the items that still need discussion in the current selection
 * round. Items are loaded one at a time, only when the cursor moves past the end of the list, and
 * they stay cached until the round changes or its evaluation is reset.
 */
public class DiscussionManager {

    /**
     * Snapshot of one item's ratings and round tag, queried once at construction, so later
     * database changes to ratings are not seen through a cached record.
     */
    public static class DiscussionInformation {

        public final LibraryItem item;
        public final List<Rating> rating;

        public final RoundTag tag;

        public DiscussionInformation(LibraryItem item, SelectionRound round) {
            this.item = item;
            this.rating = Hibernate.get("from Rating WHERE round = ? and item = ?", round, item);

            List<RoundTag> tags = Hibernate.get("from RoundTag WHERE round = ? and item = ?", round, item);

            // Zero or several tags are logged as a warning rather than rejected; the first tag is
            // kept, or null when there is none, and a null tag makes saveRoundTag() do nothing for
            // that item.
            if (tags.size() != 1) {
                Log.warning("RoundTag size is not 1 for round " + round.getRound() + " and item " + item.getId(), null);

                tag = tags.isEmpty() ? null : tags.get(0);
            } else {
                tag = tags.get(0);
            }
        }
    }

    private static final ArrayList<DiscussionInformation> items = new ArrayList<>();
    /**
     * -1 means the cursor is before the first item; the first next() moves it to 0 and triggers
     * loading. It may also equal items.size() after next() runs past the last loadable item.
     */
    private static int currentIndex = -1;

    private static SelectionRound currentRound = null;

    /**
     * Volatile so that a write to the flag from another thread is seen by the loops in
     * evaluateRound() and resetEvaluation().
     */
    private static volatile boolean runningProcess = false;

    static {
        // Reads the round once when the class loads; checkRound() keeps it current afterwards.
        currentRound = SelectionRoundManager.getCurrentSelectionRound();
    }

    public static SelectionRound getRound() {
        return currentRound;
    }

    public static LibraryItem getItem() {
        // Bounds check covers both -1 and the past-the-end position, so callers get null instead
        // of an exception.
        return (currentIndex < items.size() && currentIndex >= 0) ? items.get(currentIndex).item : null;
    }

    public static List<Rating> getListOfRating() {
        return (currentIndex < items.size() && currentIndex >= 0) ? items.get(currentIndex).rating : null;
    }

    public static RoundTag getRoundTag() {
        return (currentIndex < items.size() && currentIndex >= 0) ? items.get(currentIndex).tag : null;
    }

    public static boolean isNext() {
        // False before the first next() as well, because getListOfRating() returns null while the
        // index is -1.
        return currentIndex < items.size() && getListOfRating() != null;
    }

    public static boolean isPrevious() {
        return currentIndex > 0;
    }

    public static boolean next() {
        checkRound();

        // The index never passes items.size(), so repeated calls at the end stay there and each
        // call retries loading. Example: 2 cached items at index 1 give index 2, updateItems()
        // adds at most one record, and the result is true only if one was found.
        if (currentIndex < items.size()) {
            currentIndex++;
        }

        updateItems();

        return currentIndex < items.size();
    }

    public static boolean previous() {
        checkRound();

        // From index 0 or -1 the cursor does not move and false is returned.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }

        return false;
    }

    public static void saveRoundTag(boolean include, boolean corrupt) {
        // An item without a tag in this round has no decision to store.
        if (currentIndex >= items.size() || currentIndex < 0 || getRoundTag() == null) {
            return;
        }

        RoundTag tag = getRoundTag();

        tag.setCorrupted(corrupt);
        tag.setFinallyIncluded(include);
        // A finalized tag no longer matches the query in loadLibraryItems(), so the item is not
        // offered again.
        tag.setFinalized(true);

        Hibernate.save(tag);
    }

    public static void finishRound() {
        SelectionRound round = getRound();

        if (round == null) {
            return;
        }

        round.setFinished(true);
        Hibernate.save(round);
    }

    public static void cancelRunningProcess() {
        runningProcess = false;
    }

    public static void evaluateRound() {
        // The round is not checked for null here. Each batch holds up to ten items from
        // getUnevaluated(); the loop ends on an empty batch or once the flag is cleared.
        runningProcess = true;

        SelectionRound round = getRound();
        int count = 0;
        double total = LibraryItemRetrieval.countUnevaluated(round);
        do {
            List<LibraryItem> list = LibraryItemRetrieval.getUnevaluated(round, 10);
            for (LibraryItem item : list) {
                Hibernate.save(new RoundTag(item, round));
                count++;
                // total is a double, so count / total is a fraction. Example: 5 of 20 items gives
                // 0.25.
                Transaction.getStatusBar().update(count / total);
                if (!runningProcess) {
                    // Leaves only the inner loop; the outer while condition then reads the same
                    // cleared flag and exits too.
                    break;
                }
            }
            if (list.size() <= 0) {
                break;
            }
        } while (runningProcess);

        runningProcess = false;
    }

    public static void resetEvaluation() {
        SelectionRound round = getRound();

        if (round == null) {
            return;
        }

        runningProcess = true;

        int count = 0;
        // Counted once before deleting; each batch re-queries up to ten of the tags that are still
        // left, because deleted ones no longer match.
        double total = Hibernate.count("from RoundTag WHERE round = ?", round);
        do {
            List<RoundTag> roundTags = Hibernate.getWithLimit("from RoundTag WHERE round = ?", 10, round);
            for (RoundTag rt : roundTags) {
                Hibernate.delete(rt);
                count++;
                Transaction.getStatusBar().update(count / total);
                if (!runningProcess) {
                    break;
                }
            }
            if (roundTags.size() <= 0) {
                break;
            }
        } while (runningProcess);

        runningProcess = false;
        // the cached items hold the deleted tags
        items.clear();
        currentIndex = -1;
    }

    public static void checkRound() {
        SelectionRound selectedRound = SelectionRoundManager.getCurrentSelectionRound();

        if (currentRound != selectedRound) {
            currentRound = selectedRound;
            // Resetting to -1 makes the next call to next() start at index 0 with a fresh load.
            currentIndex = -1;
            items.clear();
        }
    }

    private static void updateItems() {
        if (currentIndex >= items.size()) {
            List<LibraryItem> newList = loadLibraryItems(getRound());

            if (newList == null || newList.isEmpty()) {
                return;
            }

            for (LibraryItem li : newList) {
                items.add(new DiscussionInformation(li, getRound()));
            }
        }
    }

    private static List<LibraryItem> loadLibraryItems(SelectionRound round) {
        if (round == null) {
            return null;
        }

        // Picks one random item of this round whose tag asks for discussion, is not yet finalized
        // and is not cached yet. Of size + 1 random picks at least one is not cached, and only the
        // first of those is kept, so each call to next() adds at most one entry.
        List<LibraryItem> list = Hibernate.getWithLimit("select lib from LibraryItem lib right join RoundTag tag WITH tag.item = lib AND tag.round = ? AND tag.discussionRequired = TRUE AND tag.finalized = FALSE WHERE lib.searchState = ? ORDER BY RAND()", items.size() + 1, round, LibraryItemSearchState.LibraryItem);
        // Matches by id, so a pick that is already cached is dropped even if it is a different
        // object instance.
        list.removeIf(li -> items.stream().anyMatch(di -> di.item.getId().equals(li.getId())));

        // Returns a view of the first remaining item, or the empty list when every pick was
        // already cached.
        return list.isEmpty() ? list : list.subList(0, 1);
    }
}
