/*
 * Turns the IEEE Xplore search result page into library entries for the JSON-based search source
 * base class. It builds search URLs with a custom NOT operator and decides whether a query is
 * small enough to send. It reads the result count and each result entry from the document returned
 * by getDocument, and reports whether a further page can be reached. Every parsing method works on
 * the page that getDocument currently returns, so their results depend on which page was loaded
 * last.
 */
package org.milavan.slrtoolx.controller.search.source.impl;

import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.controller.search.Webpage;
import org.milavan.slrtoolx.controller.search.source.SearchSourceImplJSON;
import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.PublicationVenue;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.search.enums.SearchResultType;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.query.DefaultQueryFormatter;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.model.search.query.IQueryFormatter;
import org.milavan.slrtoolx.model.search.query.KeywordQuery;
import org.milavan.slrtoolx.model.search.query.Query;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IEEExploreSource extends SearchSourceImplJSON {

    /**
     * Sent as rowsPerPage in every search URL, so it sets how many entries one result page holds.
     */
    public static final int DISPLAY_PER_PAGE = 10;

    private class IEEExploreQueryFormatter extends DefaultQueryFormatter {

        /**
         * Ignores the exclude operator the caller passes and always uses "NOT ", keeping every
         * other formatting argument unchanged.
         */
        @Override
        protected String formatKeywordQuery(KeywordQuery query, int searchLevel, char encloseLeft, char encloseRight, String andS, String orS, String exclude, char bracketL, char bracketR) {
            return super.formatKeywordQuery(query, searchLevel, encloseLeft, encloseRight, andS, orS, "NOT ", bracketL, bracketR);
        }
    }

    public IEEExploreSource() {
        super();
    }


    @Override
    public SearchSource getType() {
        return SearchSource.IEEExplore;
    }

    @Override
    protected IQueryFormatter getQueryFormatter() {
        // A fresh formatter is created on each call; createSearchURL uses it to turn a query
        // object into query text.
        return new IEEExploreQueryFormatter();
    }

    @Override
    protected Elements getListOfPapers() {
        return getDocument().select("#xplMainContent > section.pure-u-14-24 > div > div > div");
    }

    @Override
    protected LibraryItem parsePaper(Element paper) {

        // get(0) throws IndexOutOfBoundsException when an entry lacks this block, so each selected
        // entry must contain it.
        Element mainElement = paper.select("xpl-result > div > div.pure-u-22-24").get(0);
        Elements link = mainElement.select("h2 > a");


        boolean isLink = !link.isEmpty();
        // Entries without a link keep their title in a span, and in that case no URL is set below.
        if (!isLink) link = mainElement.select("h2 > span");


        Elements authors = mainElement.select("p > span > a");
        Elements typeElement = mainElement.select("div.description.u-mb-1 > div:last-child > strong");
        String allText = mainElement.select("div.description.u-mb-1").text();
        Elements pubVenueElements = mainElement.select("div.description.u-mb-1 > a");
        Elements abstractElements = mainElement.select("div.js-displayer-content.u-mt-1.stats-SearchResults_DocResult_ViewMore.ng-scope.hide > span");

        LibraryItem item = new LibraryItem(getSearchRound(), getResultCounter(), SearchResultType.Link);
        LibraryItemType type = parseType(typeElement.text());
        // When no known type label is found, the item keeps whatever type the LibraryItem
        // constructor gave it.
        if (type != LibraryItemType.None) item.setType(type);

        if (isLink) {
            String url = createURL(link.attr("href"));
            item.setUrl(url);
        }
        // For example, "Deep [::learning::] models" becomes "Deep learning models".
        String title = removeBrackets(link.text());
        item.setTitle(title);

        int pos = allText.indexOf("Year:");
        int year = -1;
        if (pos != -1) {
            // Takes the five characters after the label, e.g. "Year: 2015 | Publisher" gives "
            // 2015", trimmed to "2015". The text must have at least five characters after "Year:"
            // or substring throws.
            String subStr = allText.substring(pos + 5, pos + 10).trim();
            year = ParseUtil.extractYear(subStr);
            if (year != -1) item.setItemYear(year);
        }

        // An entry without an abstract span gets an empty abstract rather than none.
        String abstractS = abstractElements.text().trim();

        abstractS = removeBrackets(abstractS);

        item.setItemAbstract(abstractS);

        if (pubVenueElements.size() > 0) {

            String pubVenueString = pubVenueElements.get(0).text().trim();

            pubVenueString = removeBrackets(pubVenueString);
            // Passes the year parsed from the description as a second argument alongside the venue
            // text.
            int pubYear = ParseUtil.extractYear(pubVenueString, year);
            PublicationVenue pubVenue = PublicationVenue.get(pubVenueString, pubYear, pubVenueString);

            if (pubVenue != null)
                item.setPublicationVenue(pubVenue);

        }

        for (Element authorElement : authors) {
            String authorName = authorElement.text().trim();
            // Each author link becomes one author entry, in page order, with null as the second
            // lookup argument.
            item.getListOfAuthors().add(Author.get(authorName, null));
        }

        return item;
    }

    // Strips the "[::" and "::]" markers around highlighted text
    private String removeBrackets(String s) {
        // The lazy group matches each marker pair on its own, so "[::a::] and [::b::]" gives "a
        // and b" instead of one merged match.
        return s.replaceAll("\\[::(.*?)::\\]","$1");
    }


    /**
     * The checks run in order, so a line containing both "Journals" and "Book Chapter" is
     * classified as a journal article.
     */
    private LibraryItemType parseType(String typeLine) {

        if (typeLine.contains("Journals")) {
            return LibraryItemType.JournalArticle;
        } else if (typeLine.contains("IEEE Conference Publications")) {
            return LibraryItemType.Paper;
        }else if (typeLine.contains("Book Chapter")){
            return LibraryItemType.BookChapter;
        }
        return LibraryItemType.None;
    }



    @Override
    protected boolean isQueryExecutable(IQuery query) {


        int searchTerms = 0;
        // Only keyword queries are counted, and the assignment inside the condition keeps the
        // count for the warning. Fifteen terms pass, and sixteen are rejected.
        if (query instanceof KeywordQuery && (searchTerms = ((KeywordQuery) query).countSearchTerms(getSearchLevel())) > 15) {
            warn("Query has " + searchTerms + " search terms. IEEExplore can only deal with a maximum of 15 search terms", null);
            return false;
        }
        return true;
    }

    @Override
    protected String createSearchURL(IQuery query, int page) {
        // Pages 1 and below add no page parameter, while page 3 adds "pageNumber=3&".
        String pageString = page <= 1 ? "" : "pageNumber=" + page + "&";
        // A null query falls back to the raw query text of the current search round.
        String queryS = query == null ? getSearchRound().getQuery() : getQueryFormatter().format(query, getSearchLevel());

        return createURL("search/searchresult.jsp?action=search&sortType=&rowsPerPage=" + DISPLAY_PER_PAGE + "&matchBoolean=true&searchField=Search_All&newsearch=true&" + pageString + "queryText=" + Query.encodeQueryUTF8(queryS));
    }

    @Override
    protected int getNumberOfResults() {

        Elements noResult = getDocument().select("#xplMainContent > section.Dashboard.pure-u-1-1.Dashboard--results.ng-isolate-scope > div.Dashboard-section > div.pure-u-1-1.Dashboard-header.ng-scope > span:nth-child(1)");
        // An explicit "No results found" message is read as zero results before any count is
        // parsed.
        if (!noResult.isEmpty() && noResult.get(0).text().contains("No results found")) return 0;



        Elements resultCountNodes = getDocument().select("#xplMainContent > section.Dashboard.pure-u-1-1.Dashboard--results.ng-isolate-scope > div.Dashboard-section > div.pure-u-1-1.Dashboard-header.ng-scope > span");
        if (resultCountNodes.isEmpty()) {
            // When the header is missing, the method reports one result instead of zero.
            return 1;
        }

        Element numberNode = resultCountNodes.get(0);

        String numberString = numberNode.text();
        int pos = numberString.indexOf("of ");

        // For "Displaying results 1-10 of 1,234", parsing starts after "of " with "1,234". If "of
        // " is absent, indexOf gives -1 and parsing starts at index 2.
        return ParseUtil.parseInt(numberString.substring(pos + 3));


    }

    @Override
    protected String getURLNextWebpage() {


        Elements liNode = getDocument().select("#xplMainContent > section.pure-u-14-24 > nav > ul > li.c-Pagination-node.next.ng-scope");

        // A missing next button, or one marked disabled, means this is the last page, and null
        // tells the caller to stop paging.
        if (liNode.isEmpty() || liNode.get(0).hasClass("disabled")) return null;


        Elements aNode = liNode.get(0).select("a");

        // Without an anchor inside the next button there is nothing to activate, so paging stops.
        if (aNode.isEmpty()) return null;

        // Next page is reached through the page's script, not a plain link
        return Webpage.JAVASCRIPT_URL + ">";


    }

    @Override
    protected String baseURL() {
        // The system property overrides the default host, and every relative URL built by
        // createURL uses that host.
        return System.getProperty("slrtoolx.ieee.url", "http://ieeexplore.ieee.org");
    }
}
