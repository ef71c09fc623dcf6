/*
 * Holds one shared set of search criteria, loaded lazily from the database, and mirrors each add
 * and remove back to it through the set's event action. Year bounds are Include criteria on YEAR
 * using >= and <=, while a disabled item type is an Exclude criterion comparing TYPE with =
 * against "LibraryItemType." plus the type name. Setters find criteria by type, field, comparator
 * and optional value, then create, update or remove them.
 */
package org.milavan.slrtoolx.model.search.criterion;

import de.bpetry.data.observer.ObservableSetWrapper;

import java.util.List;
import java.util.Set;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;

public class SearchCriteriaManager {

    /**
     * Null until the first getCriteria call; the setters reach it through getCriterion, which
     * triggers loading first.
     */
    private static ObservableSetWrapper<SearchCriterion> setOfCriteria = null;

    public static Set<SearchCriterion> getCriteria(){
        if(setOfCriteria == null)
            initCriteria();
        return setOfCriteria;
    }

    public static String getFromYear(){
        return getYearCriterion(Comparator.GreaterEqual);
    }

    public static String getToYear(){
        return getYearCriterion(Comparator.SmallerEqual);
    }

    private static String getYearCriterion(Comparator comp){
        SearchCriterion c = getCriterion(true, LibraryItemFieldName.YEAR,comp,null);
        return c == null ? "" : c.getCompareValue();
    }

    public static void setFromYear(String year){
        setYearCriterion(year,Comparator.GreaterEqual);
    }

    public static void setToYear(String year){
        setYearCriterion(year,Comparator.SmallerEqual);
    }

    private static void setYearCriterion(String year, Comparator comp){
        // A null or empty year removes the bound, and the remove event also deletes the row.
        boolean remove = (year == null || year.isEmpty());
        SearchCriterion c = getCriterion(true, LibraryItemFieldName.YEAR,comp,null);
        if(c != null && remove){
            setOfCriteria.remove(c);
        }else if(c != null && !remove){
            // Changing an element in place fires no add or remove event, so the update is saved
            // explicitly.
            c.setCompareValue(year);
            Hibernate.save(c);
        }else if(c == null && !remove){
            SearchCriterion criterion = new SearchCriterion(SearchCriterionType.Include,
                    LibraryItemFieldName.YEAR,comp,year);
            setOfCriteria.add(criterion);
        }
    }

    public static boolean getItemTypeState(LibraryItemType type){
        SearchCriterion c = getCriterion(false, LibraryItemFieldName.TYPE,Comparator.Equal,
                "LibraryItemType." + type);
        // A type counts as included when no Exclude criterion names it; e.g. None looks for
        // compare value "LibraryItemType.None".
        return c == null;
    }

    public static void setItemTypeState(LibraryItemType type, boolean include){
        SearchCriterion c = getCriterion(false, LibraryItemFieldName.TYPE,Comparator.Equal,
                "LibraryItemType." + type);
        if(c == null && !include){
            SearchCriterion criterion = new SearchCriterion(SearchCriterionType.Exclude,
                    LibraryItemFieldName.TYPE,Comparator.Equal,"LibraryItemType." + type);
            setOfCriteria.add(criterion);
        }else if(c != null && include){
            setOfCriteria.remove(c);
        }

    }

    private static SearchCriterion getCriterion(boolean include, LibraryItemFieldName field,
                                                Comparator comp, String value){
        SearchCriterionType sType = include ? SearchCriterionType.Include : SearchCriterionType.Exclude;
        for(SearchCriterion c : getCriteria()){
            if(c.getType() == sType && c.getField() == field && c.getComparator() == comp){
                // With a value given, criteria with a different compare value are skipped; with
                // null, the first criterion matching the key in iteration order wins.
                if(value != null && !c.getCompareValue().equals(value))
                    continue;
                return c;
            }
        }
        return null;
    }

    private static void initCriteria(){
        List<SearchCriterion> list = Hibernate.get("from SearchCriterion");
        setOfCriteria = new ObservableSetWrapper<>();
        setOfCriteria.addAll(list);
        //auto-save criteria
        setOfCriteria.setAction(event -> {
            switch (event.getActionCategory()){
                case Add:
                    Hibernate.save(event.getElement());
                    break;
                case Remove:
                    Hibernate.delete(event.getElement());
                    break;
            }
        });
    }


}
