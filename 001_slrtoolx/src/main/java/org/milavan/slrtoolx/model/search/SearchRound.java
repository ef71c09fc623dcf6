/*
 * Stores one round of a Search: its level, the page reached, the query text, its exit state and
 * its number of results. Results are linked through SearchRoundData rows, which getResults and
 * countResults query instead of reading a mapped collection.
 */
package org.milavan.slrtoolx.model.search;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "search_round")
public class SearchRound implements Serializable{
    
    private long id;
    private Search parentSearch;
    private int searchLevel = 0;
    /**
     * Paging starts at 1.
     */
    private int currentPage = 1;
    private String query = "";
    /**
     * The exit state is Crashed until setExitState is called.
     */
    private SearchExit exitState = SearchExit.Crashed;
    private int noOfResults = 0;

    public SearchRound() {}

    /**
     * Only the parent is set here; the parent's getSearchRounds list is left unchanged.
     */
    public SearchRound(Search search) {
        this.parentSearch = search;
    }
    
    @Id
    @GeneratedValue(generator = "increment")
    @GenericGenerator(name = "increment", strategy = "increment")
    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_search_id", nullable = false)
    public Search getParentSearch() { return parentSearch; }

    public void setParentSearch(Search parentSearch){ this.parentSearch = parentSearch; }

    /**
     * Search loads its rounds ordered by this column.
     */
    @Column(name = "searchlevel", nullable = false)
    public int getSearchLevel() { return searchLevel; }

    public void setSearchLevel(int searchLevel) { this.searchLevel = searchLevel; }
    
    @Column(name = "currentpage", nullable = false)
    public int getCurrentPage() { return currentPage; }

    public void setCurrentPage(int currentPage) { this.currentPage = currentPage; }

    @Column(name = "query", nullable = false, columnDefinition = "TEXT")
    public String getQuery(){ return query; }

    public void setQuery(String query) { this.query = query; }
    
    @Transient
    public List<LibraryItem> getResults(){
        // Uses the same join as Search.getResults but limited to this round; GROUP BY lib.id
        // collapses an item linked by several data rows into one.
        List<LibraryItem> results = Hibernate.get("select lib from LibraryItem lib left join lib.listOfSearches srd WHERE srd.searchRound = ? GROUP BY lib.id",this);
        return results;
    }
    
    public long countResults(){
        // Counts distinct lib.id over the same join, so an item linked twice to this round counts
        // once.
        return Hibernate.countByField("from LibraryItem lib left join lib.listOfSearches srd WHERE srd.searchRound = ?","distinct lib.id",this);
    }

    @Column(name = "exitstate", nullable = false)
    public SearchExit getExitState() { return exitState; }

    public void setExitState(SearchExit exitState) { this.exitState = exitState; }
    
    @Column(name = "no_of_results", nullable = false)
    public int getNoOfResults() { return noOfResults; }

    public void setNoOfResults(int noOfResults) { this.noOfResults = noOfResults; }
    
    public boolean hasBeenConducted(){
        // Reads the stored count, not the query, so a round stored with zero results reports
        // false.
        return noOfResults > 0;
    }
}
