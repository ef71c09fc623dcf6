/*
 * A persistent pairing of a SearchSource, stored by enum constant name, with an integer result
 * limit. Equality, hashing and natural ordering consider only the source, so a set holds at most
 * one entry per source whatever its limit. A static set is filled once from the database on first
 * access. The set is then given a handler that saves each added entry and deletes each removed
 * one, so changing the set changes the stored rows.
 */
package org.milavan.slrtoolx.model.base;

import de.bpetry.data.observer.CollectionEvent;
import de.bpetry.data.observer.ObservableSetWrapper;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.hibernate.annotations.GenericGenerator;

/**
 * Entity class for managing selected search sources.
 * This defines which search sources should be used during the search.
 */
@Entity
@Table(name = "selected_search_source")
public class SelectedSearchSource implements Serializable, Comparable {
    
    // class body ------------------------------------------------------------
    private SearchSource source = SearchSource.None;
    /**
     * Holds -1 unless the constructor or setter supplies another value.
     */
    private int resultLimit = -1;
    private Long id;

    // standard methods ------------------------------------------------------
    public SelectedSearchSource() { }
    public SelectedSearchSource(SearchSource source, int resultLimit) {
        this.source = source;
        this.resultLimit = resultLimit;
    }

    @Id
    @GeneratedValue(generator = "increment")
    @GenericGenerator(name="increment", strategy = "increment")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    /**
     * Rows hold the constant's name, so renaming a SearchSource constant leaves existing rows
     * unreadable by the enum mapping, while reordering constants does not.
     */
    @Column(name = "source", nullable = false)
    @Enumerated(EnumType.STRING)
    public SearchSource getSource() {
        return this.source;
    }
    
    public void setSource(SearchSource source) {
        this.source = source;
    }
    
    @Column(name = "result_limit", nullable = false)
    public int getResultLimit() {
        return this.resultLimit;
    }
    
    public void setResultLimit(int limit) {
        this.resultLimit = limit;
    }
    
    @Override
    public String toString() {
        // A default instance prints as "None (-1)".
        return this.source.toString() + " (" + this.resultLimit  + ")";
    }

    /**
     * The hash uses only the source, matching equals. An entry with the same source but a
     * different limit is equal to one already in a set and is not added beside it.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(this.source);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (getClass() == obj.getClass())) {
            final SelectedSearchSource other = (SelectedSearchSource) obj;
            return Objects.equals(this.source, other.source);
        }
        return false;
    }

    @Override
    public int compareTo(Object o) {
        if ((o != null) && (getClass() == o.getClass())) {
            final SelectedSearchSource other = (SelectedSearchSource) o;
            // Enum comparison follows the declaration order of SearchSource constants. A null or
            // other class yields 0.
            return this.source.compareTo(other.source);
        }
        return 0;
    }
    
    
    // statics ---------------------------------------------------------------
    private static ObservableSetWrapper<SelectedSearchSource> setOfSource = null;
    
    /**
     * The first call loads from the database; every later call returns that same set instance.
     */
    public static Set<SelectedSearchSource> getSelectedSearchSources() {
        if (setOfSource == null) {
            initSelectedSearchSources();
        }
        return setOfSource;
    }
    
    private static void initSelectedSearchSources() {
        setOfSource = new ObservableSetWrapper<>();
        // The stored rows are added before any handler is attached, so loading them does not
        // trigger saves.
        setOfSource.addAll(Hibernate.get("from SelectedSearchSource"));
        setOfSource.setAction((CollectionEvent<SelectedSearchSource> event) -> {
            switch (event.getActionCategory()) {
                // Add saves the element and Remove deletes it; other event categories change
                // nothing in the database.
                case Add:
                    Hibernate.save(event.getElement());
                    break;
                case Remove:
                    Hibernate.delete(event.getElement());
                    break;
                default:
                    break;
            }
        });
    }
}
