/*
 * Stores the link between a library item and the search round that returned it, together with its
 * rank and result type. An optional connected item marks the row as merged. getSearchSource
 * reaches the source through the round's parent search.
 */
package org.milavan.slrtoolx.model.search;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.search.enums.SearchResultType;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "library_item_search_data")
public class SearchRoundData implements Serializable{
    
    private Long id;
    private SearchRound searchRound;
    private int rank;
    private LibraryItem parentItem;
    private SearchResultType type;
    private LibraryItem connectedItem;
    
    public SearchRoundData(){ }
    
    /**
     * Copies every field except id, so the copy is stored as a new row when saved.
     */
    public SearchRoundData(SearchRoundData copy){
        this(copy.getParentItem(),copy.getSearchRound(),copy.getRank(),copy.getType());
        this.connectedItem = copy.getConnectedItem();
    }
    
    /**
     * connectedItem stays null, so a row made here is not merged until setConnectedItem is called.
     */
    public SearchRoundData(LibraryItem parentItem, SearchRound searchRound, int rank, SearchResultType type){
        this.parentItem = parentItem;
        this.searchRound = searchRound;
        this.rank = rank;
        this.type = type;
    }
        
    @Id
    @GeneratedValue(generator = "increment")
    @GenericGenerator(name = "increment", strategy = "increment")
    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "search_round_id",nullable = false)
    public SearchRound getSearchRound() { return searchRound; }

    public void setSearchRound(SearchRound searchRound) { this.searchRound = searchRound; }
    
    @Column(name = "rank", nullable = false)
    public int getRank() { return rank; }

    public void setRank(int rank) { this.rank = rank; }
    
    /**
     * A nullable column, where null means the row is not merged; isMerged tests exactly this.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "connected_item_id",nullable = true)
    public LibraryItem getConnectedItem() { return connectedItem; }

    public void setConnectedItem(LibraryItem connectedItem) { this.connectedItem = connectedItem; }
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "library_item_id",nullable = false)
    public LibraryItem getParentItem() { return parentItem; }

    public void setParentItem(LibraryItem parentItem) { this.parentItem = parentItem; }

    @Column(name = "type", nullable = false)
    public SearchResultType getType() { return type; }

    public void setType(SearchResultType type){ this.type = type; }
    
    /**
     * Transient, so it is computed from connectedItem on each call rather than stored.
     */
    @Transient
    public boolean isMerged(){ return connectedItem != null; }
    
    @Transient
    public SearchSource getSearchSource(){ return searchRound != null && searchRound.getParentSearch() != null ? 
            searchRound.getParentSearch().getSource() : SearchSource.None; }
}
