/*
 * Turns ScienceDirect's HTML search result page into library entries for the HTML search source
 * base class. It builds search URLs that request RETRIEVE_PER_PAGE entries and page through them
 * with an offset parameter. It reads the result count and each result entry from the document
 * returned by getDocument, and gets the next page by rewriting the offset in the current URL.
 * Every query is accepted, and queries are formatted with the default keyword rules.
 */
package org.milavan.slrtoolx.controller.search.source.impl;

import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.controller.search.source.SearchSourceImplHTML;
import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.OnlineResource;
import org.milavan.slrtoolx.model.library.PublicationVenue;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;
import org.milavan.slrtoolx.model.search.enums.SearchResultType;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.query.DefaultQueryFormatter;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.model.search.query.IQueryFormatter;
import org.milavan.slrtoolx.model.search.query.KeywordQuery;
import org.milavan.slrtoolx.model.search.query.Query;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;


public class ScienceDirectSource extends SearchSourceImplHTML {


    /**
     * Used both as the show= page size and as the offset step between pages, so the two must stay
     * equal for pages to line up.
     */
    public static final int RETRIEVE_PER_PAGE = 100;

    private class ScienceDirectQueryFormatter extends DefaultQueryFormatter {
        public ScienceDirectQueryFormatter() {
            super();
        }

        @Override
        protected String formatKeywordQuery(KeywordQuery query, int searchLevel, char encloseLeft, char encloseRight, String andS, String orS, String exclude, char bracketL, char bracketR) {
            // Passes every argument through unchanged, so keyword formatting behaves exactly like
            // DefaultQueryFormatter.
            return super.formatKeywordQuery(query, searchLevel, encloseLeft, encloseRight, andS, orS, exclude, bracketL, bracketR);
        }
    }

    public ScienceDirectSource() {
        super();
    }


    @Override
    public SearchSource getType() {
        return SearchSource.ScienceDirect;
    }

    @Override
    protected IQueryFormatter getQueryFormatter() {
        return new ScienceDirectQueryFormatter();
    }

    @Override
    protected Elements getListOfPapers() {
        return getDocument().select("#main_content > main > div > div > div.ResultList > ol > li.ResultItem");
    }

    @Override
    protected LibraryItem parsePaper(Element paper) {

        // get(0) throws IndexOutOfBoundsException if a result item has no content block.
        Element mainElement = paper.select("div > div.result-item-content").get(0);

        Elements link = mainElement.select("h2 > a");
        Elements pubVenueYear = mainElement.select("ol.SubType.hor > li");
        Elements authors = mainElement.select("ol.Authors.hor > li > span.author");

        Elements pdf = mainElement.select("ol > li.DownloadPdf > span > a");

        LibraryItem item = new LibraryItem(getSearchRound(), getResultCounter(), SearchResultType.Link);


        // The type is inferred from the title, so "Chapter 3: Methods" becomes a book chapter,
        // whatever its case.
        LibraryItemType type = parseType(link.text());
        if (type != LibraryItemType.None) item.setType(type);

        String url = createURL(link.attr("href"));
        item.setUrl(url);
        item.setTitle(link.text());
        int year = -1;

        // A year given together with a month takes precedence
        for (Element e : pubVenueYear) {
            String yearS = e.text().trim();
            int parseYear = ParseUtil.extractYear(yearS);
            if (parseYear != -1) {
                // With "Information Sciences, 2014" followed by "May 2015", the first sets 2014
                // because no year is known yet. The second contains a month and replaces it with
                // 2015. A later year without a month would not replace it.
                if (ParseUtil.containsMonth(yearS) || year == -1) year = parseYear;
            }
        }

        if (year != -1) item.setItemYear(year);


        if (pubVenueYear.size() > 0) {

            // The first list element is taken as the venue. A trailing comma is dropped, so
            // "Journal of Systems and Software," becomes "Journal of Systems and Software".
            String pubVenueString = pubVenueYear.get(0).text().trim();
            if (pubVenueString.endsWith(","))
                pubVenueString = pubVenueString.substring(0, pubVenueString.length() - 1);

            // The year chosen by the loop above is passed as the second argument.
            int pubYear = ParseUtil.extractYear(pubVenueString, year);
            PublicationVenue pubVenue = PublicationVenue.get(pubVenueString, pubYear, pubVenueString);

            if (pubVenue != null)
                item.setPublicationVenue(pubVenue);

        }

        for (Element authorElement : authors) {
            String authorName = authorElement.text().trim();
            item.getListOfAuthors().add(Author.get(authorName, null));
        }


        if (!pdf.isEmpty()) {
            // Only the first PDF anchor is considered, and it is added only if parseOnlineResource
            // accepts it.
            OnlineResource resource = parseOnlineResource((pdf.get(0)));
            if (resource != null) item.getListOfResources().add(resource);

        }
        return item;
    }


    private LibraryItemType parseType(String title) {
        if (title.toLowerCase().startsWith("chapter")) {
            return LibraryItemType.BookChapter;
        }

        return LibraryItemType.None;
    }

    private OnlineResource parseOnlineResource(Element e) {
        // Anchors whose text does not contain "download pdf", in any case, are rejected with null.
        if (!e.text().toLowerCase().contains("download pdf")) return null;
        String title = e.text();
        String href = createURL(e.attr("href"));
        return OnlineResource.getByURL(href, title, OnlineResourceType.PDF);
    }


    @Override
    protected boolean isQueryExecutable(IQuery query) {
        // No limit on query size is applied for this source.
        return true;

    }

    @Override
    protected String createSearchURL(IQuery query, int page) {


        // Offsets count entries, not pages, so page 3 becomes "&offset=200" and page 1 or below
        // adds nothing.
        String pageString = page <= 1 ? "" : "&offset=" + (page - 1) * RETRIEVE_PER_PAGE;
        String queryS = query == null ? getSearchRound().getQuery() : getQueryFormatter().format(query, getSearchLevel());

        return createURL("search?show=" + RETRIEVE_PER_PAGE + "&qs=" + Query.encodeQueryUTF8(queryS) + pageString);

    }

    @Override
    protected int getNumberOfResults() {

        Elements noResults = getDocument().select("#main_content > div.SearchStatusMessage.col-xs-24.col-sm-16.col-lg-18 > div > div");

        // A "no results found" status, in any case, short-circuits to zero before the count
        // element is read.
        if (!noResults.isEmpty() && noResults.get(0).text().toLowerCase().contains("no results found")) {
            return 0;
        }


        Elements resultCountNodes = getDocument().select("#facets > div.ResultsFound > h1 > span");


        // get(0) throws if the count element is absent, so a page that is neither empty nor
        // showing a count fails here.
        Element numberNode = resultCountNodes.get(0);

        String numberString = numberNode.text();
        int pos = numberString.indexOf(" ");
        // The count is the text before the first space, so "1,234 results" gives "1,234". Text
        // with no space makes substring(0, -1) throw.
        return ParseUtil.parseInt(numberString.substring(0, pos));
    }

    @Override
    protected String getURLNextWebpage() {


        Elements links = getDocument().select("div.SearchNavigation > div > ol > li.next-link > a");

        for (Element link : links) {
            if (link.text().toLowerCase().contains("next")) {

                // Paging reuses the current URL rather than the link's href, so only the offset
                // changes. If the current page is 2, the offset becomes 100.
                String oldURL = getCurrentURL();

                int pos = oldURL.indexOf("offset=");
                int offset = (getCurrentPage() - 1) * RETRIEVE_PER_PAGE;
                if (pos == -1) {
                    oldURL += "&offset=" + offset;
                } else {
                    // Replaces only the first "&offset=" followed by digits, leaving the rest of
                    // the query string intact.
                    oldURL = oldURL.replaceFirst("(&offset=\\d*)", "&offset=" + offset);
                }
                return oldURL;

            }
        }

        // No link labelled "next" means this is the last page, and null ends paging.
        return null;

    }

    @Override
    protected String baseURL() {
        // The system property overrides the default host used by createURL for all search and
        // result links.
        return System.getProperty("slrtoolx.sciencedirect.url", "http://www.sciencedirect.com");
    }


}
