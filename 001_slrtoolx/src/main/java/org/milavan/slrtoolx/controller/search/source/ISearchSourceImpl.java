/*
 * Contract for one search engine adapter run as a process: it names its engine, reports the result
 * limit, takes a round, query and criteria before running, and formats queries per search level.
 */
package org.milavan.slrtoolx.controller.search.source;

import java.util.Set;

import org.milavan.slrtoolx.controller.base.IRunnableProcess;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.query.IQuery;

public interface ISearchSourceImpl extends IRunnableProcess {
	
	public SearchSource getType();
	
	public int getLimit();
	
	public void prepareSearch(SearchRound round, IQuery query, Set<SearchCriterion> searchCriteria);
	
	public String formatQuery(IQuery query, int searchLevel);
	
}
