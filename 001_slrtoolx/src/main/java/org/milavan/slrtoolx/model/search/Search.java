/*
 * Stores one search run against a source: its type, result limit, date, exit state, result count
 * and ordered search rounds. The mapping annotations sit on the getters, so Hibernate reads and
 * writes through these properties. Results are not stored on the entity. Instead, getResults
 * queries the library items linked to any of the search's rounds through their search-round data.
 */
package org.milavan.slrtoolx.model.search;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.logger.Console;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.enums.SearchExit;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.model.search.enums.SearchType;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "parent_search")
public class Search implements Serializable {
    
    /**
     * Null until the increment generator assigns an id on the first save.
     */
    private Long id;
    private SearchType type;
    private SearchSource source;
    private int resultLimit;
    private Date searchDate;
    private SearchExit exitState;
    private int noOfResults;
    /**
     * Stays false until SearchManager.save has added the results to the library and persisted the
     * search.
     */
    private boolean isSaved = false;
    private List<SearchRound> searchRounds = new LinkedList<>();

    public Search() {}

    /**
     * Type, date, exit state and result count are left unset here, but their columns are declared
     * non-nullable, so they need values before saving.
     */
    public Search(SearchSource source, int limit) {
        this.source = source;
        this.resultLimit = limit;
        this.isSaved = false;
    }      

    @Id
    @GeneratedValue(generator = "increment")
    @GenericGenerator(name = "increment", strategy = "increment")
    public Long getId() {return id;}

    public void setId(Long id) {this.id = id;}

    @Column(name = "type", nullable = false)
    public SearchType getType() {return type;}

    public void setType(SearchType type) {this.type = type;}

    @Column(name = "source", nullable = false)
    public SearchSource getSource() {return source;}

    public void setSource(SearchSource source) {this.source = source;}
    
    @Column(name = "resultlimit", nullable = false)
    public int getResultLimit() { return resultLimit; }

    public void setResultLimit(int resultLimit) { this.resultLimit = resultLimit; }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "searchdate", nullable = false, columnDefinition="DATETIME")
    public Date getSearchDate() {return searchDate;}

    public void setSearchDate(Date searchDate) {this.searchDate = searchDate;}
    
    /**
     * Transient, so nothing is mapped to a column and the query runs again on every call.
     */
    @Transient
    public List<LibraryItem> getResults(){     
        // Joins each library item through its search-round data to the round and keeps only rounds
        // whose parent search is this one. GROUP BY lib.id returns an item once, even when several
        // rounds found it.
        List<LibraryItem> results = Hibernate.get("select lib from LibraryItem lib left join lib.listOfSearches srd join srd.searchRound sr WHERE sr.parentSearch = ? GROUP BY lib.id",this);                
        Console.print(Console.DEBUG,"Search.getResult()","Result size",results.size()+"");
        return results;
    }
    
    @Column(name = "exitstate", nullable = false)
    public SearchExit getExitState() { return exitState; }

    public void setExitState(SearchExit exitState) { this.exitState = exitState; }
    
    @Column(name = "no_of_results", nullable = false)
    public int getNoOfResults(){ return noOfResults; }
    
    public void setNoOfResults(int results){ this.noOfResults = results; }
    
    /**
     * With cascade ALL and orphan removal, rounds are saved and deleted together with the search,
     * and a round dropped from this list is deleted. Rounds are loaded ordered by searchLevel.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "parentSearch", orphanRemoval = true)
    @OrderBy("searchLevel")
    public List<SearchRound> getSearchRounds() { return searchRounds; }

    public void setSearchRounds(List<SearchRound> rounds) { this.searchRounds = rounds; }
    
    @Column(name = "is_saved", nullable = false)
    public boolean isIsSaved(){ return isSaved; }

    public void setIsSaved(boolean isSaved){ this.isSaved = isSaved; }

}
