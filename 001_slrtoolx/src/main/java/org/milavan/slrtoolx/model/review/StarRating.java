/*
 * Stores one star per reviewer and library item, and offers static helpers to set, clear and test
 * stars. Each helper builds a temporary StarRating for the reviewer and item. It then checks
 * whether the item's star-rating collection contains it, using equals, which compares the reviewer
 * name and the item id. Changes are written by saving the item, not the rating.
 */
package org.milavan.slrtoolx.model.review;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "rating_star")
public class StarRating implements Serializable{
    
    /**
     * Starts at -1 until the increment generator assigns an id when the rating is saved.
     */
    private Long id = (long) -1;
    private String reviewer = "Unknown";
    private LibraryItem item = null;
    
    public StarRating(){}
    
    /**
     * Private, so ratings outside this class come from the static helpers; the id stays -1 here.
     */
    private StarRating(String reviewer, LibraryItem item){
        this.reviewer = reviewer;
        this.item = item;
    }

    @Id
    @GeneratedValue(generator = "increment")
    @GenericGenerator(name = "increment", strategy = "increment")
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    
    @Column(name = "reviewer", nullable = false)
    public String getReviewer() { return reviewer; }
    public void setReviewer(String reviewer) { this.reviewer = reviewer; }
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "item_id", nullable = false)
    public LibraryItem getItem() { return item; }
    public void setItem(LibraryItem item) { this.item = item; }
    
    @Override
    public int hashCode(){
	int hash = 7;
	hash = 89 * hash + Objects.hashCode(this.reviewer);
	hash = 89 * hash + Objects.hashCode(this.item);
	return hash;
    }
    
    @Override
    public boolean equals(Object obj){
	if (this == obj) return true;
	if (obj == null || (this.getClass() != obj.getClass())) return false;
	final StarRating other = (StarRating) obj;
	// Equality ignores id, so a freshly built rating matches a stored one for the same reviewer
	// and item id.
	return reviewer.equals(other.reviewer) && item.getId().equals(other.item.getId());
    }
    
    @Override
    public String toString(){
        return reviewer;
    }
    
    public static void addStarRating(String reviewer, LibraryItem item){
        StarRating starRating = new StarRating(reviewer,item);
        // Adding only when absent keeps at most one star per reviewer and item; a repeated call
        // saves nothing.
        if(!item.getStarRatings().contains(starRating)){
	    item.getStarRatings().add(starRating);
	    Hibernate.save(item);
	}
    }
    
    public static boolean isStarred(LibraryItem item){
	// True as soon as any reviewer has starred the item, that is, when the collection holds at
	// least one rating.
	return item.getStarRatings().size() > 0;
    }
    
    public static boolean isStarred(String reviewer, LibraryItem item){
	StarRating starRating = new StarRating(reviewer,item);
	return item.getStarRatings().contains(starRating);
    }
    
    /**
     * Passes the flag on to add or remove; both do nothing and save nothing when the state already
     * matches.
     */
    public static void setStarRating(String reviewer, LibraryItem item, boolean isStarred){
	if(isStarred)
	    addStarRating(reviewer,item);
	else
	    removeStarRating(reviewer,item);
    }
    
    public static void removeStarRating(String reviewer, LibraryItem item){
	StarRating starRating = new StarRating(reviewer,item);
	// Built on the same equality as adding, so removal finds the stored rating even though this
	// instance was never saved.
	if(item.getStarRatings().contains(starRating)){
	    item.getStarRatings().remove(starRating);
	    Hibernate.save(item);
	}
    }
            
}
