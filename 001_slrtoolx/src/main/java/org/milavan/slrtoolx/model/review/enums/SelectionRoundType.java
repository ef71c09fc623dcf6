/*
 * Lists the kinds of selection round; valuesSorted returns them in declaration order as a new
 * array.
 */
package org.milavan.slrtoolx.model.review.enums;

public enum SelectionRoundType{
    
    Include,Exclude,Quality;
    
    public static SelectionRoundType[] valuesSorted(){
        return new SelectionRoundType[]{
            Include,Exclude,Quality
        };
    }
}
