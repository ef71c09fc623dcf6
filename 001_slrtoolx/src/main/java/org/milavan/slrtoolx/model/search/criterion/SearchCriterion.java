/*
 * Persistent filter rule that decides whether a library item passes one condition. includeResult
 * picks a check by the field's kind, runs the stored Comparator on the item's value and the
 * compare value, then flips the outcome for Exclude rules. The compare value is kept as text and
 * converted on demand, either to a LibraryItemType from a "LibraryItemType." prefix or to a whole
 * number. Items whose field is not marked complete pass either kind of rule.
 */
package org.milavan.slrtoolx.model.search.criterion;

import de.bpetry.util.Log;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldState;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldType;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.hibernate.annotations.GenericGenerator;
import org.jsoup.helper.StringUtil;

@Entity
@Table(name = "search_criteria")
public class SearchCriterion implements Serializable{

    private Long id = -1L;
    /**
     * These defaults describe an Include rule on TYPE with =, and apply when the no-argument
     * constructor builds an entity.
     */
    private SearchCriterionType type = SearchCriterionType.Include;
    private LibraryItemFieldName field = LibraryItemFieldName.TYPE;
    private Comparator comparator = Comparator.Equal;
    private String compareValue = null;

    /**
     * JPA needs a no-argument constructor to build entities when loading rows.
     */
    public SearchCriterion(){

    }

    public SearchCriterion(SearchCriterionType type, LibraryItemFieldName field, Comparator comparator, String compareValue){
        this.type = type;
        this.field = field;
        this.comparator = comparator;
        this.compareValue = compareValue;
    }

    /**
     * The mapping annotations sit on getters, so JPA reads and writes state through these
     * properties rather than the fields.
     */
    @Id
    @GeneratedValue(generator = "increment")
    @GenericGenerator(name = "increment", strategy = "increment")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(name = "type", nullable = false)
    public SearchCriterionType getType() {
        return type;
    }

    public void setType(SearchCriterionType type) {
        this.type = type;
    }

    @Column(name = "field", nullable = false)
    public LibraryItemFieldName getField() {
        return field;
    }

    public void setField(LibraryItemFieldName field) {
        LibraryItemFieldName old = this.field;
        this.field = field;
        if(!old.equalsType(field)){
           //REVISIT: Check for correct comparator according to field type
        }
    }

    @Column(name = "comparator", nullable = false)
    public Comparator getComparator() {
        return comparator;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Keeps the comparator valid for the field kind, falling back to the first allowed one; e.g.
     * Contains on a numeric field becomes Equal. An unlisted kind leaves the list empty, so
     * nothing changes.
     */
    private void adjustComparator(LibraryItemFieldType type){
        Comparator[] correct = new Comparator[]{};
        switch(type){
            case Enumeration:
                correct = Comparator.enumComparators();
                break;
            case Numeric:
                correct = Comparator.numericComparators();
                break;
            case String:
            case ListOfStrings:
                correct = Comparator.stringComparators();
                break;
        }
        if(!Arrays.asList(correct).contains(comparator) && correct.length > 0){
            setComparator(correct[0]);
        }
    }

    @Column(name = "compare_value", nullable = true)
    public String getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(String value){
        this.compareValue = value;
    }

    private void adjustCompareValue(LibraryItemFieldType type){
        switch(type){
            case Enumeration:
                if(getEnum() == LibraryItemType.None)
                    compareValue = "LibraryItemType.None";
                break;
            case Numeric:
                // Strips all but digits and dots, so "2015a" becomes "2015".
                if(!StringUtil.isNumeric(compareValue)){
                    //try and clean compare value
                    compareValue = compareValue.replaceAll("[^0-9.]","");
                }
                break;
        }
    }

    @Transient
    private LibraryItemType getEnum(){
        // The text after the first dot is the constant name, e.g. "LibraryItemType.None" gives
        // None; without the prefix, or with an unknown name, the result is None.
        if(compareValue.startsWith("LibraryItemType.")){
            try{
                return LibraryItemType.valueOf(compareValue.substring(compareValue.indexOf('.') + 1));
            }catch (IllegalArgumentException e){
                Log.error("Trying to parse not valid LibraryItemType enum",e);
            }
        }
        return LibraryItemType.None;
    }

    @Transient
    private int getInt(){
        // The whole part of the number counts, so "2015.5" gives 2015; no value or no digits give 0.
        return compareValue == null ? 0 : (int) ParseUtil.parseDouble(compareValue);
    }

    public boolean includeResult(LibraryItem item){
        boolean result = false;
        switch(field.getType()){
            case Enumeration:
                result = checkEnumField(item);
                break;
            case Numeric:
                result = checkIntField(item);
                break;
            case String:
            case ListOfStrings:
                result = checkStringField(item);
                break;
        }
        //XOR(result,type = Exclude)
        return result ^ (type == SearchCriterionType.Exclude);
    }


    private boolean checkEnumField(LibraryItem item){
        LibraryItemFieldState state = item.getFieldState(field);
        if(state == LibraryItemFieldState.Complete){
            // Enumeration fields compare the item's type with the parsed constant by identity,
            // using = or !=.
            return comparator.compare(item.getType(),getEnum());
        }else{
            // Incomplete fields return true for Include and false for Exclude, which the XOR in
            // includeResult turns into true either way, so this rule never filters such items out.
            return type == SearchCriterionType.Include;
        }
    }

    private boolean checkIntField(LibraryItem item){
        LibraryItemFieldState state = item.getFieldState(field);
        if(state == LibraryItemFieldState.Complete){
            // Compares the item's year with the whole-number compare value, e.g. >= with "2015"
            // keeps items from 2015 on.
            return comparator.compare(item.getItemYear(),getInt());
        }else{
            return type == SearchCriterionType.Include;
        }
    }

    private boolean checkStringField(LibraryItem item){
        LibraryItemFieldState state = item.getFieldState(field);
        if(state != LibraryItemFieldState.Complete)
            return type == SearchCriterionType.Include;

        switch(field){
            case ABSTRACT:
                return comparator.compare(item.getItemAbstract(),compareValue);
            case DOI:
                return comparator.compare(item.getDoi(),compareValue);
            case TITLE:
                return comparator.compare(item.getTitle(),compareValue);
            case AUTHORS:
                return comparator.compare(item.getAuthorStringList(),compareValue);
            case KEYWORDS:
                // Keywords are joined with ", " so the string operators see one text; e.g.
                // StartsWith tests only the first keyword.
                return comparator.compare(StringUtil.join(item.getListOfKeywords(),", "),compareValue);
            case URL:
                return comparator.compare(item.getUrl(),compareValue);
            case VENUE:
                return comparator.compare(item.getPublicationVenue().getDescription(),compareValue);
        }
        // Fields outside this switch pass in the same way as incomplete ones after the XOR.
        return type == SearchCriterionType.Include;

    }
}
