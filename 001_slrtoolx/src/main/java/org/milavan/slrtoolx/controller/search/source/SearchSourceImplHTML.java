/*
 * Adapts the search loop to pages parsed as jsoup documents. getWebpage loads a URL into one
 * shared Webpage and caches the subclass's paper elements, then parseNextResult hands them to
 * parsePaper one by one until the cached list is used up. A failed load returns false without
 * touching the cache.
 */
package org.milavan.slrtoolx.controller.search.source;

import java.util.Date;

import org.milavan.slrtoolx.controller.search.Webpage;
import org.milavan.slrtoolx.logger.SearchFileLogger;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class SearchSourceImplHTML extends SearchSourceImpl {
	
	private final Webpage page = new Webpage();
	private Elements listOfPapers = null;
	private int internalCounter = 0;
	
	public Document getDocument() {
		return page.getDocument();
	}
	
	/**
	 * Resetting the counter here makes each new page start at its first paper.
	 */
	protected void setListOfPapers() {
		listOfPapers = getListOfPapers();
		internalCounter = 0;
	}
	
	protected abstract Elements getListOfPapers();
	
	protected abstract LibraryItem parsePaper(Element paper);
	
	protected Webpage.LoadMethod getLoadMethod() {
		return Webpage.LoadMethod.HTML;
	}
	
	@Override
	protected boolean getWebpage(String searchURL) {
		if (!page.load(searchURL, getLoadMethod())) {
			return false;
		}
		
		setListOfPapers();
		return true;
	}
	
	@Override
	protected void stopChild() {
		page.cancel();
	}
	
	@Override
	protected LibraryItem parseNextResult() {
		if (internalCounter >= listOfPapers.size()) {
			return null;
		}
		
		Element paperElement = listOfPapers.get(internalCounter);
		internalCounter++;
		return parsePaper(paperElement);
	}
	
	@Override
	protected void logWebpage(Date searchDate, int page) {
		SearchFileLogger.logWebpage(this.page, searchDate, getType(), getSearchLevel(), page); 
	}
}
