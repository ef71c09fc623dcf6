/*
 * Searches Google Scholar: queries are formatted with a space in place of AND, rejected when
 * longer than 256 characters, and paged with an offset of 10 per page. Each result block becomes a
 * LibraryItem whose result type, item type, title, authors, venue, year and full-text links come
 * from the block's header, author line and side links. Before each next-page lookup the thread
 * sleeps 10 to 15 seconds.
 */
package org.milavan.slrtoolx.controller.search.source.impl;

import de.bpetry.util.Util;

import java.util.List;
import java.util.Random;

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

public class GoogleScholarSource extends SearchSourceImplHTML {
	
	/**
	 * Returned by getQueryFormatter for both isQueryExecutable and createSearchURL, so the length
	 * check measures the same text that is sent.
	 */
	private class GoogleScholarQueryFormatter extends DefaultQueryFormatter {

		@Override
		protected String formatKeywordQuery(KeywordQuery query, int searchLevel, char encloseLeft, char encloseRight, String andS, String orS,
				String exclude, char bracketL, char bracketR) {
			// GoogleScholar combines keywords with a space instead of an AND operator
			return super.formatKeywordQuery(query, searchLevel, encloseLeft, encloseRight, " ", orS, exclude, bracketL, bracketR);
		}
	}
	
	@Override
	public SearchSource getType() {
		return SearchSource.GoogleScholar;
	}
	
	@Override
	protected IQueryFormatter getQueryFormatter() {
		return new GoogleScholarQueryFormatter();
	}
	
	@Override
	protected Elements getListOfPapers() {
		return getDocument().select("#gs_res_ccl_mid > div");
	}

	@Override
	protected LibraryItem parsePaper(Element paper) {
		Elements header = paper.select("div.gs_ri > h3");
		Elements link = header.select("a");
		Elements authors = paper.select("div.gs_ri > div.gs_a");
		String authorLine = authors.text().trim();
		Elements onlineSources = paper.select("div.gs_ggs > div > div");
		
		// Result Type: Link, PDF or Citation
		SearchResultType type = getResultType(header);
		// A citation entry's title is the header text, so its citation marker is removed first.
		if (type == SearchResultType.Citation) {
			header.select(".gs_ctu").remove();
		}
		
		// Create Library Item
		LibraryItem item = new LibraryItem(getSearchRound(), getResultCounter(), type);
		
		// The end of the author line decides the item type: patents and books get their own types,
		// others keep the default.
		if (authorLine.endsWith("Google Patents")) {
			item.setType(LibraryItemType.Patent);
			
		} else if (authorLine.endsWith("books.google.com")) {
			item.setType(LibraryItemType.Book);
			
		}
		
		// Citations carry no link, so they get a null URL.
		item.setUrl(type == SearchResultType.Citation ? null : link.attr("href"));
		item.setTitle(type == SearchResultType.Citation ? header.text() : link.text());
		
		// Splits on a hyphen with a non-word character on each side: the first part is the author
		// list, the second holds venue and year, and later parts are ignored; a line with no
		// separator leaves venue and year empty.
		String[] authorLineSplit = authorLine.split("\\W-\\W");
		String authorList = authorLineSplit[0];
		String pubVenueAndYear = authorLineSplit.length > 1 ? authorLineSplit[1] : "";
		
		int year = ParseUtil.extractYear(pubVenueAndYear);
		if (year != -1) {
			item.setItemYear(year);
		}
		
		// The venue is the second part up to its last comma, so "Journal of X, Vol 2" yields
		// "Journal of X"; with no comma no venue is set.
		int lastIndex = pubVenueAndYear.lastIndexOf(",");
		
		String pubVenueS = lastIndex == -1 ? "" : pubVenueAndYear.substring(0, lastIndex).trim();
		
		// Skip empty venues and venues starting or ending with triple dots
		if (!pubVenueS.isEmpty() && !ParseUtil.startsOrEndWithTrippleDot(pubVenueS)) {
			PublicationVenue pubVenue = PublicationVenue.get(pubVenueS, year, pubVenueS);
			
			if (pubVenue != null) {
				item.setPublicationVenue(pubVenue);
			}
		}
		
		// Authors
		authorList = ParseUtil.removeTrippleDots(authorList);
		List<Author> listOfAuthors = ParseUtil.parseAuthors(authorList);
		item.getListOfAuthors().addAll(listOfAuthors);
		
		for (Element onlineSource : onlineSources) {
			OnlineResource resource = parseOnlineResource(onlineSource);
			if (resource != null) {
				item.getListOfResources().add(resource);
			}
		}
		
		return item;
	}
	
	@Override
	protected boolean isQueryExecutable(IQuery query) {
		String queryS = getQueryFormatter().format(query, getSearchLevel());
		
		// A 300-character query returns false, so run marks the round KeywordLimit and later runs
		// skip it.
		if (queryS.length() > 256) {
			warn("Query has " + queryS.length() + " characters. GoogleScholar cannot conduct queries with more than 256 characters.", null);
			return false;
		}
		
		return true;
	}
	
	@Override
	protected String createSearchURL(IQuery query, int page) {
		// Page 3 requests start=20&, at 10 results per page; page 1 sends no offset.
		String pageString = page <= 1 ? "" : "start=" + ((page-1)*10) + "&";
		String queryS = query == null ? getSearchRound().getQuery() : getQueryFormatter().format(query, getSearchLevel());
		return createURL("scholar?" + pageString + "hl=en&q=" + Query.encodeQueryUTF8(queryS) + "&btnG=&as_sdt=1%2C5&as_sdtp=");
	}
	
	@Override
	protected int getNumberOfResults() {
		Element counterNode = getDocument().getElementById("gs_ab_md");
		String counterText = counterNode.text();
		int pos = counterText.indexOf(" result");
		
		// Without " result" in the counter text the count is 0, which run reports as
		// NoResultsFound.
		if (pos < 0) {
			return 0;
		}
		
		// The digits before " result" are the count, with or without a leading "About ".
		return ParseUtil.parseInt(counterText.substring(0, pos));
	}

	@Override
	protected String getURLNextWebpage() {
		// The wait runs on every call, also when no next link exists, and the action reads
		// Waiting... meanwhile.
		setCurrentAction("Waiting...");
		// wait 10 to 15 seconds before loading the next page
		Util.sleep(10000 + new Random().nextInt(5000));
		
		Elements links = getDocument().select("#gs_n > center > table > tbody > tr > td > a");
		for (Element link : links) {
			// The next-page link is the one holding the next-arrow icon class, not one matched by
			// number.
			if (link.select(".gs_ico_nav_next").size() > 0) {
				return createURL(link.attr("href"));
			}
		}
		
		return null;
	}
	
	@Override
	protected String baseURL() {
		// The system property slrtoolx.scholar.url overrides the default host.
		return System.getProperty("slrtoolx.scholar.url", "https://scholar.google.ch");
	}
	
	/**
	 * Type labels come from the .gs_ctg2 span: "[PDF]" entries drop the first 6 title characters
	 * and "[HTML]" entries 7, the label plus one more. One fixed full-text title gets its own
	 * type, and everything else is Others. Resources are looked up by URL through
	 * OnlineResource.getByURL.
	 */
	private OnlineResource parseOnlineResource(Element e) {
		Elements link = e.select("a");
		Elements type = link.select(".gs_ctg2");
		String title = link.text();
		String href = link.attr("href");
		OnlineResourceType rType = OnlineResourceType.Others;
		String typeText = type.size() > 0 ? type.text() : "";
		if (typeText.equals("[PDF]")) {
			rType = OnlineResourceType.PDF;
			title = title.substring(6);
		} else if (typeText.equals("[HTML]")) {
			rType = OnlineResourceType.HTML;
			title = title.substring(7);
		} else if (title.equals("Fulltext available @ SUTD")) {
			rType = OnlineResourceType.SUTD;
		}
		return OnlineResource.getByURL(href, title, rType);
	}
	
	/**
	 * A PDF marker wins over a citation marker; with neither the result is a plain Link.
	 */
	private SearchResultType getResultType(Elements header) {
		Elements citation = header.select(".gs_ctu");
		Elements pdf = header.select(".gs_ctc");
		SearchResultType t = SearchResultType.Link;
		if (!pdf.isEmpty()) {
			t = SearchResultType.PDF;
		} else if (!citation.isEmpty()) {
			t = SearchResultType.Citation;
		}
		return t;
	}
}
