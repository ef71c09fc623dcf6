/*
 * Drives the review workflow through its managers the way the windows do. Two reviewers rate four
 * items in a three-point first round, the statistics and kappa are checked, the one disputed item
 * is discussed and decided, and the second, yes/no round offers only what the first included. A
 * second test exports two unsaved items to BibTeX and checks each entry's key and fields. The
 * database is shared by the test run, and each reviewer is set as the app.config user before
 * rating.
 */
package org.milavan.slrtoolx.controller.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milavan.slrtoolx.Fx;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.AuthorKeyword;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryItemRetrieval;
import org.milavan.slrtoolx.model.library.OnlineResource;
import org.milavan.slrtoolx.model.library.PublicationVenue;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;
import org.milavan.slrtoolx.model.review.RoundTag;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;
import org.milavan.slrtoolx.model.review.SelectionStatistic;
import org.milavan.slrtoolx.model.review.SelectionStatisticManager;
import org.milavan.slrtoolx.model.review.enums.RatingScale;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;

/** Review, Discussion and Overview as the windows drive them, with two reviewers (the app.config user). */
class ReviewJobsTest {

	@BeforeAll
	static void open() {
		// StatusBar is built from a BorderPane, so it is created on the JavaFX thread.
		TestDatabase.open();
		Fx.run(() -> {
			AppConfig.init();
			Transaction.setStatusBar(new StatusBar(new BorderPane()));
		});
	}

	/** The reviewer rates every item ReviewManager offers, as "save and next" does. */
	private static void review(final String reviewer, final Map<String, Integer> ratings) {
		AppConfig.setUser(reviewer);
		// next returns false once the current round has nothing left for this reviewer, which ends
		// the loop.
		while (ReviewManager.next()) {
			ReviewManager.saveRating(ratings.get(ReviewManager.getItem().getTitle()), reviewer + " read it");
		}
	}

	private static List<String> titles(final List<LibraryItem> items) {
		final List<String> titles = new ArrayList<>();
		items.forEach(i -> titles.add(i.getTitle()));
		return titles;
	}

	@Test
	void twoReviewersTakeTheLibraryThroughBothRounds(@TempDir final Path dir) throws Exception {
		for (final String title : new String[] {"A", "B", "C", "D"}) {
			final LibraryItem item = new LibraryItem();
			item.setTitle(title);
			Hibernate.save(item);
		}
		final SelectionRound first = new SelectionRound(); // 3-point scale, include on mean >= 2, discuss on max diff >= 2
		final SelectionRound second = new SelectionRound();
		second.setRatingScale(RatingScale.YesNo);
		SelectionRoundManager.getSelectionRounds().add(first);
		SelectionRoundManager.getSelectionRounds().add(second);

		// The pairs per item are A 3/3, B 3/1, C 1/1 and D 0/0; only B differs by 2, so B is the
		// only item that goes to discussion.
		review("alice", Map.of("A", 3, "B", 3, "C", 1, "D", 0));
		review("bob", Map.of("A", 3, "B", 1, "C", 1, "D", 0));

		SelectionStatisticManager.update();
		SelectionStatistic statistic = SelectionStatisticManager.getRoundStatistic(first);
		assertTrue(statistic.isReadyForEvaluation());
		assertFalse(statistic.isReadyForDiscussion());
		// Both reviewers rated everything, so no one is waited for.
		assertEquals(0, statistic.getReviewersWaitFor());
		// bob gave 1 to B and C and 0 to D, which counts as unusable.
		assertEquals(2, statistic.getStatisticDetails("bob").getRatingCount(1));
		assertEquals(1, statistic.getStatisticDetails("bob").ratedUnusable);
		// pairs (3,3) (3,1) (1,1) (0,0): po = 3/4, pe = 5/16
		assertEquals((0.75 - 0.3125) / 0.6875, statistic.getKappa(), 1e-9);

		// Discussion opens only after checkRound and evaluateRound; next answering true shows that
		// an item is waiting.
		DiscussionManager.checkRound();
		DiscussionManager.evaluateRound();
		assertTrue(statistic.isReadyForDiscussion());
		assertTrue(DiscussionManager.next());
		DiscussionManager.resetEvaluation(); // then evaluate again: no stale item to go back to
		assertFalse(statistic.isReadyForDiscussion());
		DiscussionManager.evaluateRound();
		assertTrue(DiscussionManager.next());
		assertFalse(DiscussionManager.isPrevious());
		// B is the only disputed item, with one rating from each reviewer.
		assertEquals("B", DiscussionManager.getItem().getTitle());
		assertEquals(2, DiscussionManager.getListOfRating().size());
		assertFalse(DiscussionManager.next()); // moving on without a decision: B is not offered twice
		// Going back to B and saving its tag decides it; afterwards nothing is left, so the round
		// can be finished.
		DiscussionManager.previous();
		DiscussionManager.saveRoundTag(false, false);
		assertFalse(DiscussionManager.next());
		DiscussionManager.finishRound();
		// Finishing the first round makes the second one current.
		assertSame(second, SelectionRoundManager.getCurrentSelectionRound());

		SelectionStatisticManager.update();
		statistic = SelectionStatisticManager.getRoundStatistic(first);
		assertEquals(List.of(1L, 2L, 1L, 1L), List.of(statistic.getFinallyIncludedItems(), statistic.getFinallyExcludedItems(),
				statistic.getCorruptedItems(), statistic.getDisagreedItems()));
		assertEquals(List.of("A"), titles(LibraryItemRetrieval.getByRound(first, true)));
		assertEquals(List.of("B", "C", "D"), titles(LibraryItemRetrieval.getByRound(first, false)));

		// the second round offers only what the first finally included
		AppConfig.setUser("alice");
		assertTrue(ReviewManager.next());
		assertEquals("A", ReviewManager.getItem().getTitle());
		// After this rating the second round has nothing more for alice.
		ReviewManager.saveRating(2, "");
		assertFalse(ReviewManager.next());

		final File csv = dir.resolve("included.csv").toFile();
		assertEquals(ExportManager.ExportResult.SUCCESSFUL, ExportManager.exportCSV(csv, LibraryItemRetrieval.getByRound(first, true), null));
		final List<String> lines = Files.readAllLines(csv.toPath());
		// A header line and one row for the single included item A.
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).contains(",A,"), lines.get(1));

		// a first-round item that waits for discussion again is not offered in the second round
		final RoundTag tagB = (RoundTag) Hibernate.get("from RoundTag WHERE round = ? AND discussionRequired = TRUE", first).get(0);
		tagB.setFinalized(false);
		Hibernate.save(tagB);
		DiscussionManager.checkRound();
		assertFalse(DiscussionManager.next());
	}

	@Test
	void bibtexWritesTheItemsFieldsAndTypeFieldsPerItem(@TempDir final Path dir) throws Exception {
		// The items themselves are never saved; AuthorKeyword.get and OnlineResource.getByURL save
		// a new row when none matches.
		final LibraryItem article = new LibraryItem();
		article.setType(LibraryItemType.JournalArticle);
		article.setTitle("Deep screening of studies");
		article.setItemYear(2019);
		article.setListOfAuthors(new ArrayList<>(List.of(Author.get("Jane Smith", null), Author.get("B. Jones", null))));
		article.setListOfKeywords(new ArrayList<>(List.of(AuthorKeyword.get("screening"), AuthorKeyword.get("tools"))));
		article.setPublicationVenue(PublicationVenue.get("ICSE", 2019, "Proc. ICSE 2019"));
		article.setListOfResources(new ArrayList<>(List.of(OnlineResource.getByURL("http://127.0.0.1:1/d.pdf", "PDF", OnlineResourceType.PDF))));
		final LibraryItem book = new LibraryItem();
		book.setType(LibraryItemType.Book);
		book.setTitle("Handbook of reviews");
		book.setListOfAuthors(new ArrayList<>(List.of(Author.get("Ann Lee", null))));

		final File bib = dir.resolve("items.bib").toFile();
		assertEquals(ExportManager.ExportResult.SUCCESSFUL, ExportManager.exportBIB(bib, List.of(article, book), null));
		// Entries are separated by a blank line; each field sits on its own tab-indented line
		// ending in a comma.
		final String[] entries = Files.readString(bib.toPath()).split("\n\n");
		// The key joins the lowercased first word of the first author, the first word of the title
		// and the year: Jane Smith, Deep screening and 2019 give jane_deep_2019.
		assertTrue(entries[0].startsWith("@article{jane_deep_2019,\n"), entries[0]);
		// Fields without a value are still written, empty: the article has no journal set, so it
		// gets journal = {}.
		for (final String field : new String[] {"title = {Deep screening of studies}", "year = {2019}", "author = {Jane Smith, B. Jones}",
				"keywords = {screening, tools}", "series = {ICSE}", "booktitle = {Proc. ICSE 2019}", "notes = {PDF: http://127.0.0.1:1/d.pdf}",
				"journal = {}"}) {
			assertTrue(entries[0].contains("\t" + field + ",\n"), field);
		}
		// The book's year is unset: the key drops it, giving ann_handbook, while the year field
		// prints 0.
		assertTrue(entries[1].startsWith("@book{ann_handbook,\n"), entries[1]);
		for (final String field : new String[] {"year = {0}", "publisher = {}", "booktitle = {}", "keywords = {}"}) {
			assertTrue(entries[1].contains("\t" + field + ",\n"), field);
		}
		// A book gets no journal field, so the fields written depend on the item type.
		assertFalse(entries[1].contains("journal"), entries[1]);
	}
}
