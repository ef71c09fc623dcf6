/*
 * Runs the search workflow end to end through SearchController, SearchManager, LibraryManager and
 * ExportManager. The tests run in a fixed @Order because later tests read static fields that
 * earlier tests fill. Test 1 keeps its IEEE search in ieee, and test 6 deletes it. Test 3 keeps
 * three keyword searches in keywordSearches, and test 4 saves them into the library and exports
 * them. Every search starts through run(), which hands a latch's countDown to startSearch as the
 * end callback and blocks, so each search has finished before the assertions read its rounds and
 * results.
 */
package org.milavan.slrtoolx.controller.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.milavan.slrtoolx.TestProgram;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.controller.base.DataRetrievaProcess;
import org.milavan.slrtoolx.controller.review.ExportManager;
import org.milavan.slrtoolx.model.base.Keyword;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryManager;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchManager;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.criterion.SearchCriteriaManager;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.model.search.query.KeywordQuery;
import org.milavan.slrtoolx.model.search.query.StringQuery;
import org.milavan.slrtoolx.view.StatusBar;

/** The Search window's jobs, run through the program's classes against the stand-in sites. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SearchControllerTest {

	/**
	 * Status bar from TestProgram.start, passed to every startSearch call and to the CSV export.
	 */
	private static StatusBar bar;
	/**
	 * Set by test 1 and read by test 6, so test 6 depends on test 1 having run first.
	 */
	private static Search ieee;
	/**
	 * ACM, ScienceDirect and Scholar searches from test 3, in that order; test 4 relies on the
	 * order and treats index 2 as the Scholar search.
	 */
	private static List<Search> keywordSearches;

	@BeforeAll
	static void start() throws Exception {
		// @BeforeAll runs once for the class, so all ordered tests share one program state and
		// database.
		bar = TestProgram.start();
	}

	/** Starts the searches as the Search window does and waits for the end callback. */
	private static void run(final List<Search> searches, final IQuery query, final Set<SearchCriterion> criteria) throws Exception {
		// A count of one: the end callback fires once, after all the given searches end, and that
		// releases the await below.
		final CountDownLatch done = new CountDownLatch(1);
		SearchController.startSearch(searches, query, criteria, bar, done::countDown);
		// await returns false on timeout, so a search that hangs fails the test here instead of
		// blocking it forever.
		assertTrue(done.await(2, TimeUnit.MINUTES));
	}

	private static Search adHoc(final SearchSource source, final String query, final Set<SearchCriterion> criteria) throws Exception {
		// The caller gets the same Search object back after the run and reads the exit state,
		// rounds and results that the search filled in.
		final Search search = new Search(source, 0);
		run(Arrays.asList(search), new StringQuery(query), criteria);
		return search;
	}

	private static KeywordGroup group(final String name, final String keywords) {
		final KeywordGroup group = new KeywordGroup(name);
		// The keywords are read by parseList, so a line may start with a priority number, as "2
		// mapping study" does in test 3.
		group.setOfKeywords.addAll(Keyword.parseList(keywords));
		return group;
	}

	@Test
	@Order(1)
	void adHocSearchFindsWhatTheQueryMatches() throws Exception {
		// 12 papers at 10 a page: the second page is reached through the ">" anchor
		ieee = adHoc(SearchSource.IEEExplore, "testing OR tests", new HashSet<>());
		final SearchRound round = ieee.getSearchRounds().get(0);
		assertEquals(SearchExit.Normal, ieee.getExitState());
		// The round count and the stored count are both 12, so both pages were read.
		assertEquals(12, round.getNoOfResults());
		assertEquals(12, ieee.getResults().size());

		// Quoted phrases and a leading minus go through the StringQuery exactly as typed.
		final Search sd = adHoc(SearchSource.ScienceDirect, "\"technical debt\" -\"machine learning\"", new HashSet<>());
		assertEquals(SearchExit.Normal, sd.getExitState());
		assertEquals(2, sd.getNoOfResults());
		// get() throws when no title matches, which fails the test.
		final LibraryItem item = sd.getResults().stream().filter(i -> i.getTitle().startsWith("A Mapping Study")).findFirst().get();
		assertEquals(2015, item.getItemYear());
		assertEquals("Sofia Lindqvist, Marco Bellini", item.getAuthorStringList());
		assertEquals("Information and Software Technology", item.getPublicationVenue().getDescription());
		assertEquals(OnlineResourceType.PDF, item.getListOfResources().get(0).getType());
		// Opens the first resource's URL and checks that the bytes start with the PDF header, so
		// the link leads to a PDF file and not to a page.
		assertTrue(new String(new URL(item.getListOfResources().get(0).getUrl()).openStream().readAllBytes()).startsWith("%PDF-"));
	}

	@Test
	@Order(2)
	void canceledSearchContinuesAtTheStoredPage() throws Exception {
		// 46 papers at 20 a page; the status bar's cancel action runs while the 25th is taken
		final Set<SearchCriterion> cancelAt25 = new HashSet<>(Arrays.asList(new SearchCriterion() {
			// The counter belongs to this one criterion instance, so stop runs once, on the 25th
			// result the criterion is asked about.
			private int seen = 0;

			@Override
			public boolean includeResult(final LibraryItem item) {
				if (++seen == 25) {
					DataRetrievaProcess.stop();
				}
				// Returning true keeps every result, so the 25 stored results match what was seen
				// before the stop.
				return true;
			}
		}));
		final Search acm = adHoc(SearchSource.ACM, "software", cancelAt25);
		assertEquals(SearchExit.Canceled, acm.getExitState());
		assertEquals(25, acm.getNoOfResults());
		// With 20 results a page, the 25th result lies on page 2, and the round stores that page
		// for the resume.
		assertEquals(2, acm.getSearchRounds().get(0).getCurrentPage());

		// The same Search with a null query continues the stored round from page 2; the test
		// expects 46 results in total, with the 25 already held not counted twice.
		run(Arrays.asList(acm), null, new HashSet<>());
		assertEquals(SearchExit.Normal, acm.getExitState());
		assertEquals(46, acm.getNoOfResults());
		assertEquals(46, acm.getResults().size());
	}

	@Test
	@Order(3)
	void keywordSearchRunsOneRoundALevelAndKeepsTheYearRange() throws Exception {
		// The year range is set in SearchCriteriaManager and read back through getCriteria below.
		SearchCriteriaManager.setFromYear("2012");
		SearchCriteriaManager.setToYear("2019");
		// Three groups: method and object are joined with AND, and the group named exclusive is
		// negated. The priority 2 on mapping study keeps it out of the level-1 round.
		final KeywordQuery query = new KeywordQuery(Arrays.asList(group("method", "systematic review\n2 mapping study"),
				group("object", "software"), group("exclusive", "microservices")));
		// Scholar gets a result limit of 3, while ACM and ScienceDirect get 0.
		keywordSearches = Arrays.asList(new Search(SearchSource.ACM, 0), new Search(SearchSource.ScienceDirect, 0), new Search(SearchSource.GoogleScholar, 3));
		run(keywordSearches, query, SearchCriteriaManager.getCriteria());

		// Only the ACM and ScienceDirect searches are checked for two rounds; the Scholar search
		// is checked separately below.
		for (final Search search : keywordSearches.subList(0, 2)) {
			assertEquals(SearchExit.Normal, search.getExitState());
			// level 1: 7 papers, level 2 adds "mapping study": 11; 6 of them lie in 2012-2019
			assertEquals(7, search.getSearchRounds().get(0).getNoOfResults());
			// Round 2 counts 11 because its query also has the priority-2 keyword; 6 of those 11
			// fall within 2012-2019 and are kept.
			assertEquals(11, search.getSearchRounds().get(1).getNoOfResults());
			assertEquals(6, search.getNoOfResults());
			assertEquals(6, search.getResults().size());
			for (final LibraryItem item : search.getResults()) {
				// The message argument names the failing title.
				assertTrue(item.getItemYear() >= 2012 && item.getItemYear() <= 2019, item.getTitle());
			}
		}
		// one page only, ended by its limit; the count has no "About" before it
		assertEquals(7, keywordSearches.get(2).getSearchRounds().get(0).getNoOfResults());
		assertEquals(SearchExit.LimitReached, keywordSearches.get(2).getExitState());
		assertEquals(3, keywordSearches.get(2).getResults().size());
	}

	@Test
	@Order(4)
	void savedResultsEnterTheLibraryMergedAndExportAsCSV() throws Exception {
		// URLs of the ACM and ScienceDirect results, used to check that every Scholar result
		// points at one of these same pages.
		final Set<String> publisherUrls = keywordSearches.subList(0, 2).stream().flatMap(s -> s.getResults().stream()).map(LibraryItem::getUrl).collect(Collectors.toSet());
		// every Scholar result links to the paper's page on its publisher's site
		assertTrue(keywordSearches.get(2).getResults().stream().allMatch(i -> publisherUrls.contains(i.getUrl())));
		// Counting from before keeps the check independent of items that earlier tests left in the
		// library.
		final int before = LibraryManager.getLibraryItems().size();
		for (final Search search : keywordSearches) {
			SearchManager.save(search);
		}
		// 6 + 6 + 3 results add only 12 items, because each of the 3 Scholar results shares a URL
		// with a publisher result and is merged into it.
		assertEquals(before + 12, LibraryManager.getLibraryItems().size());
		assertTrue(keywordSearches.get(0).isIsSaved());

		// The summary also has 12 entries, one for each distinct paper across the three searches.
		final List<LibraryItem> summary = SearchManager.getSummarizedResults(keywordSearches);
		assertEquals(12, summary.size());
		final File csv = File.createTempFile("searches", ".csv");
		csv.deleteOnExit();
		assertEquals(ExportManager.ExportResult.SUCCESSFUL, ExportManager.exportCSV(csv, summary, bar));
		final List<String> lines = Files.readAllLines(csv.toPath());
		// 13 lines are a header row plus one row for each of the 12 summarized items.
		assertEquals(13, lines.size());
		assertTrue(lines.get(0).startsWith("Search Source,Rank,Publication Venue"));
	}

	@Test
	@Order(5)
	void followingALinkByItsTextLoadsTheLinkedPage() {
		final Webpage page = new Webpage();
		// The first load brings up a Scholar results page; the second load uses
		// Webpage.JAVASCRIPT_URL plus a link's text to follow that link on the page just loaded,
		// so the order of the two loads matters.
		assertTrue(page.load(System.getProperty("slrtoolx.scholar.url") + "/scholar?hl=en&q=flaky", Webpage.LoadMethod.JSON));
		assertTrue(page.load(Webpage.JAVASCRIPT_URL + "A Systematic Literature Review of Flaky Tests", Webpage.LoadMethod.JSON));
		// After the link is followed, the URL has left Scholar and the page has no #gs_ab_md
		// element.
		assertFalse(page.getURL().contains("scholar"), page.getURL());
		assertEquals(0, page.getDocument().select("#gs_ab_md").size());
	}

	@Test
	@Order(6)
	void deletedSearchTakesItsResults() {
		// The id is read before the delete, because the query below looks the row up by it
		// afterward.
		final Long id = ieee.getId();
		SearchManager.delete(ieee);
		assertTrue(Hibernate.get("from Search WHERE id = ?", id).isEmpty());
		// Deleting the search also removes its library items, found here by the IEEE document path
		// in their URLs.
		assertTrue(Hibernate.get("from LibraryItem WHERE url LIKE ?", "%/ieee/document/%").isEmpty());
	}
}
