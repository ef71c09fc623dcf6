/*
 * Searches the ACM digital library: it pages with a start offset of 20 per page, reads the total
 * from the searchtots element, turns each results entry into a LibraryItem with title, link, year,
 * venue, authors, keywords and abstract, and follows the paging link whose label is the next page
 * number. getListOfPapers and createSearchURL together keep the page counter that this link lookup
 * needs. Every query is treated as executable.
 */
package org.milavan.slrtoolx.controller.search.source.impl;

import java.util.List;

import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.controller.search.source.SearchSourceImplHTML;
import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.AuthorKeyword;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.PublicationVenue;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.search.enums.SearchResultType;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.query.IQuery;
import org.milavan.slrtoolx.model.search.query.Query;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ACMSource extends SearchSourceImplHTML {
	
	/**
	 * The number of the page last loaded, counted from the page createSearchURL asks for. It is
	 * separate from the base class page, and getURLNextWebpage uses it to find the link labelled
	 * with the next number.
	 */
	private int currentPage = 0;
	
	@Override
	public SearchSource getType() {
		return SearchSource.ACM;
	}
	
	@Override
	protected Elements getListOfPapers() {
		// Runs once per loaded page, so after loading page 3 of a search resumed there
		// (createSearchURL set 2) the counter reads 3 and getURLNextWebpage looks for a link
		// labelled 4.
		currentPage++;
		return getDocument().select("#results > div.details");
	}
	
	@Override
	protected LibraryItem parsePaper(Element paper) {
		Elements link = paper.select("div.title > a");
		Elements authors = paper.select("div.authors > a");
		Elements publicationDate = paper.select("div.source > .publicationDate");
		Elements publicationVenue = paper.select("div.source");
		Elements keywords = paper.select("div.kw");
		Elements abstractText = paper.select("div.abstract");
		
		LibraryItem item = new LibraryItem(getSearchRound(), getResultCounter(), SearchResultType.Link);
		
		item.setUrl(createURL(link.attr("href")));
		String title = link.text();
		item.setTitle(link.text());
		
		// Type
		if (title.toLowerCase().contains("proceedings of") && ParseUtil.extractYear(title) != -1) {
			// Only a title that contains "proceedings of" and also a year is typed Proceedings;
			// other items keep the default type.
			item.setType(LibraryItemType.Proceedings);
		}
		
		// Year
		int year = ParseUtil.extractYear(publicationDate.text());
		if (year != -1) {
			item.setItemYear(year);
		}
		
		// Publication
		String pubVenueS = publicationVenue.text().substring(publicationDate.text().length()).trim();
		// The venue text is the source text minus as many leading characters as the date text has,
		// so the date is taken to open it; an empty remainder sets no venue.
		if (!pubVenueS.isEmpty()) {
			int venueYear = ParseUtil.extractYear(pubVenueS, year);
			if (venueYear == -1) {
				venueYear = year;
			}
			
			// Splits at the first colon only: "Venue: Part" passes "Venue" and " Part" separately,
			// while text without a colon fills both arguments.
			String[] splitS = pubVenueS.split(":", 2);
			PublicationVenue pubVenue = null;
			if (splitS.length == 1) {
				pubVenue = PublicationVenue.get(pubVenueS, venueYear, pubVenueS);
			} else if (splitS.length == 2) {
				pubVenue = PublicationVenue.get(splitS[0], venueYear, splitS[1]);
			}
			
			if (pubVenue != null) {
				item.setPublicationVenue(pubVenue);
			}
			
		}
		
		// Authors
		for (Element author : authors) {
			String authorName = author.text().trim();
			if (!authorName.isEmpty()) {
				item.getListOfAuthors().add(Author.get(authorName, null));
			}
		}
		
		// Keywords
		String keywordS = keywords.text().trim();
		// The label is stripped so ParseUtil.parseKeywords sees only the keyword list.
		if (keywordS.startsWith("Keywords: ")) {
			keywordS = keywordS.substring("Keywords: ".length()).trim();
		}
		List<AuthorKeyword> listOfKeywords = ParseUtil.parseKeywords(keywordS);
		item.getListOfKeywords().addAll(listOfKeywords);
		
		String abstractS = abstractText.text().trim();
		if (!abstractS.isEmpty()) {
			item.setItemAbstract(abstractS);
		}
		
		item.update();
		return item;
	}
	
	@Override
	protected boolean isQueryExecutable(IQuery query) {
		return true;
	}
	
	@Override
	protected String createSearchURL(IQuery query, int page) {
		// Counts on from the page before the one this URL asks for, so a resumed search seeks the
		// link after its stored page.
		currentPage = Math.max(page, 1) - 1;
		// Page 1 sends no offset; page 3 asks for start=40, at 20 results per page.
		String pageString = page <= 1 ? "" : "&start=" + ((page-1)*20);
		String queryS = query == null ? getSearchRound().getQuery() : getQueryFormatter().format(query, getSearchLevel());
		return createURL("results.cfm?query=" + Query.encodeQueryUTF8(queryS) + pageString + "&Go.x=0&Go.y=0");
	}
	
	@Override
	protected int getNumberOfResults() {
		Element counterNode = getDocument().getElementById("searchtots");
		String counterText = counterNode.text();
		// The total is parsed from the text in front of the first " result".
		int pos = counterText.indexOf(" result");
		return ParseUtil.parseInt(counterText.substring(0, pos));
	}

	@Override
	protected String getURLNextWebpage() {
		Elements links = getDocument().select("#results > div.pagelogic > span > a");
		
		for (Element link : links) {
			// Matches the paging link whose text is the next page number; when none matches, null
			// ends the paging.
			if (link.text().equals((currentPage+1) + "")) {
				return createURL(link.attr("href"));
			}
		}
		
		return null;
	}
	
	@Override
	protected String baseURL() {
		// The system property slrtoolx.acm.url overrides the default host.
		return System.getProperty("slrtoolx.acm.url", "http://dl.acm.org");
	}
}
