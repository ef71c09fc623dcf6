package org.milavan.slrtoolx.model.base;

import de.bpetry.data.observer.CollectionEvent;
import de.bpetry.data.observer.ObservableListWrapper;
import de.bpetry.data.observer.ObservableParentSetWrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.milavan.slrtoolx.config.Hibernate;
import org.hibernate.annotations.GenericGenerator;

/**
 * Entity for managing keyword groups. 
 */
@Entity
@Table(name = "keyword_group")
public class KeywordGroup implements Serializable {
    
    /**
     * Matched case-insensitively against the group name by isExclusive, so "Exclusive" also
     * counts.
     */
    public static final String EXCLUSIVE_NAME = "exclusive";
    
    private String name = "";
    private Long id;

    public KeywordGroup() {}
    public KeywordGroup(String name) {
        this();
        this.name = name;
    }

    /**
     * The callback sets this group on each keyword it is handed. Keyword owns the relation through
     * mappedBy, so its group field is what fills the non-nullable keyword_group_id column.
     */
    public final ObservableParentSetWrapper<KeywordGroup, Keyword> setOfKeywords =
            ObservableParentSetWrapper.create(this, (parent, keyword) -> { keyword.setKeywordGroup(parent); });

    @Id
    @GeneratedValue(generator = "increment")
    @GenericGenerator(name="increment", strategy = "increment")
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "name", nullable = false)
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    @Transient
    public int getMaxLevel() {
        // An empty group yields 0.
        int maxLevel = 0;
        
        for (Keyword k : this.getKeywords()) {
            maxLevel = Math.max(maxLevel, k.getPriority());
        }
        
        return maxLevel;
    }
    
    /**
     * Removing a keyword from this set deletes its row through orphanRemoval; rows load ordered by
     * priority.
     */
    @OneToMany(cascade = CascadeType.ALL,
               fetch = FetchType.LAZY,
               mappedBy = "keywordGroup",
               orphanRemoval = true)
    @OrderBy("priority")
    public Set<Keyword> getKeywords() {
        return this.setOfKeywords.getSet();
    }
    
    public void setKeywords(Set<Keyword> setOfKeywords) {
        this.setOfKeywords.setSet(setOfKeywords);
    }

    /**
     * Checking if Group is only for Exclusive purposes. The names of Exclusive Keywords are ignored on queries.
     * Their content will be used in exclusive queries instead of elements of other groups. Check KeywordGroup.EXCLUSIVE_NAME for the exclusive group name.
     * 
     * @return true if this group will be ignored as a presented group during query generation. 
     */
    @Transient
    public boolean isExclusive() {
        return EXCLUSIVE_NAME.equals(name.toLowerCase());
    }

    /**
     * Counting keywords that reaches priority (less or equal)
     * 
     * @param level highest priority level
     * @return count of keywords with a priority level less or equal than level.
     */
    public int count(int level) {
        int counter = 0;

        // Counts the same keywords createGroupQuery includes for this level.
        for (Keyword k : setOfKeywords) {
            if (k.getPriority() <= level) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Create search query string.
     * 
     * @param level highest priority
     * @param encloseLeft left character placed next to keyword before added into query.
     * @param encloseRight right character placed next to keyword before added into query.
     * @param or OR operator for query
     * @param and AND operator for query
     * @param exclude will be only added if it is not null. Possibility for keyword excludes.
     * @return StringBuilder object where built query is stored.
     */
    public StringBuilder createGroupQuery(int level, char encloseLeft, char encloseRight, String or, String and, String exclude) {
        // Exclusive groups join terms with AND and prefix each with exclude; other groups join
        // with OR and no prefix. E.g. level 2, keywords 1 a, 2 b c, 3 d, with " OR " and '"' give
        // a OR "b c". Term order follows set iteration. No qualifying keyword gives an empty
        // builder.
        final boolean excluding = isExclusive();
        final String connector = excluding? and : or;
        final StringBuilder groupQuery = new StringBuilder();

        for (Keyword k : setOfKeywords) {
            if (k.getPriority() <= level) {
                // The connector goes only between terms, never first.
                if (groupQuery.length() > 0) {
                    groupQuery.append(connector);
                }
                k.addKeywordToQuery(groupQuery, encloseLeft, encloseRight, excluding ? exclude : null);
            }
        }

        return groupQuery;
    }
    

    // statics ---------------------------------------------------------------
    private static ObservableListWrapper<KeywordGroup> listOfGroups = null;
    
    /**
     * Loaded on the first call only; later calls return the same list. Concurrent first calls are
     * not guarded.
     */
    public static List<KeywordGroup> getKeywordGroups() {
        if (listOfGroups == null) {
            initKeywordGroups();
        }
        return listOfGroups;
    } 

    private static void initKeywordGroups() {
        listOfGroups = new ObservableListWrapper<>();
        listOfGroups.setAction((CollectionEvent<KeywordGroup> event) -> {
            // Only Add and Remove reach the database; edits to a group already in the list are not
            // saved here.
            switch (event.getActionCategory()) {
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
        listOfGroups.setList(Hibernate.get("from KeywordGroup"));
    }
}
