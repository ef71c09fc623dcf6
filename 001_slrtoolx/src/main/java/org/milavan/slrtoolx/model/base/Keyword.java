/*
 * A persistent search term with a numeric priority, linked to a KeywordGroup through a lazily
 * loaded many-to-one join. addKeywordToQuery writes the term into a caller's query builder,
 * wrapping it in enclosing characters unless it is purely alphanumeric. Equality, hashing and
 * natural ordering use only the keyword text, so two entries that differ only in priority or group
 * count as the same. collectionToString and parseList convert between keywords and text with one
 * "priority keyword" line each.
 */
package org.milavan.slrtoolx.model.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.GenericGenerator;

/**
 * Entity class for managing Keywords for searches.
 */
@Entity
@Table(name = "keywords")
public class Keyword implements Serializable, Comparable {
    
    // class body ------------------------------------------------------------
    private String keyword = "";
    /**
     * Starts at 1, the same priority parseList gives a line with no leading number.
     */
    private int priority = 1;
    private Long id;
    /**
     * The join column is declared non-null, so a group must be set before the keyword is
     * persisted.
     */
    private KeywordGroup keywordGroup;

    // standard methods ------------------------------------------------------
    public Keyword() {
    }

    public Keyword(String keyword, int priority) {
        this.keyword = keyword;
        this.priority = priority;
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

    @Column(name = "keyword", nullable = false)
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Column(name = "priority", nullable = false)
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "keyword_group_id", nullable = false)
    public KeywordGroup getKeywordGroup() {
        return keywordGroup;
    }
    
    public void setKeywordGroup(KeywordGroup keywordGroup) {
        this.keywordGroup = keywordGroup;
    }

    /**
     * Method for adding the Keyword correctly to query.
     *  
     * @param query StringBuilder object where keyword will be added.
     * @param encloseLeft left character placed next to keyword before added into query.
     * @param encloseRight right character placed next to keyword before added into query.
     * @param exclude will be only added if it is not null. Possibility for keyword excludes.
     */
    public void addKeywordToQuery(StringBuilder query, char encloseLeft, char encloseRight, String exclude) {
        if (exclude != null) {
            query.append(exclude);
        }
        // isAlphanumeric is false for empty text or any space or symbol. With '"' on both sides,
        // "agile" goes in bare while "machine learning" becomes "machine learning" in quotes,
        // preceded by exclude when one is given.
        if (StringUtils.isAlphanumeric(keyword)) {
            query.append(keyword);
        } else {
            query.append(encloseLeft).append(keyword).append(encloseRight);
        }
    }

    @Override
    public String toString() {
        // Priority is zero-padded to four digits: priority 7 with "agile" gives "0007 agile".
        return String.format("%04d", priority) + " " + keyword;
    }

    @Override
    public int hashCode() {
        // Only the keyword feeds the hash, which matches equals.
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(this.keyword);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (getClass() == obj.getClass())) {
            final Keyword other = (Keyword) obj;
            return Objects.equals(this.keyword, other.keyword);
        }
        return false;
    }

    @Override
    public int compareTo(Object o) {
        if ((o != null) && (getClass() == o.getClass())) {
            final Keyword other = (Keyword) o;
            // Case-sensitive lexical order. A null or other class yields 0, which reads as equal.
            return keyword.compareTo(other.keyword);
        }
        return 0;
    }

    
    // statics ---------------------------------------------------------------
    public static String collectionToString(Collection<Keyword> collection) {
        List<Keyword> list = new ArrayList<>();
        list.addAll(collection);
        // Sorts by ascending priority and breaks ties by keyword text. For (2,"b"), (1,"z"),
        // (1,"a") the output is "1 a", "1 z", "2 b".
        Collections.sort(list, (Keyword o1, Keyword o2) -> {
            if (o1.getPriority() == o2.getPriority()) {
                return o1.compareTo(o2);
            } else {
                return (o1.getPriority() < o2.getPriority()) ? -1 : 1;
            }
        });
        StringBuilder builder = new StringBuilder();
        for (Keyword word : list) {
            // The newline goes only between entries, so an empty collection gives "".
            if (builder.length() != 0) {
                builder.append('\n');
            }
            builder.append(word.getPriority()).append(" ").append(word.getKeyword());
        }
        return builder.toString();
    }
    
    public static List<Keyword> parseList(String s) {
        List<Keyword> result = new LinkedList<>();
        // Each line is trimmed below, which also drops a trailing carriage return; blank lines are
        // skipped.
        String[] arrayOfKeywords = s.split("\n");
        for (String keywordString : arrayOfKeywords) {
            String keywordS = keywordString.trim();
            if (!keywordS.isEmpty()) {
                int prio = 1;
                String keyword;
                int n = keywordS.indexOf(" ");
                // The text before the first space becomes the priority only if it is all digits.
                // "3 neural nets" gives priority 3 and "neural nets", while "deep learning" or "-3
                // x" keeps the whole line with priority 1. Digits too large for an int make
                // parseInt throw.
                if ((n == -1) || !(StringUtils.isNumeric(keywordS.substring(0, n)))) {
                    keyword = keywordS;
                } else {
                    prio = Integer.parseInt(keywordS.substring(0, n));
                    keyword = keywordS.substring(n + 1).trim();
                }
                result.add(new Keyword(keyword, prio));
            }
        }
        return result;
    }
}
