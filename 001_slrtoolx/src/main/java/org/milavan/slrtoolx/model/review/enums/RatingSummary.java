/*
 * Names the ways several ratings are combined into one; toString shows each one by its label.
 */
package org.milavan.slrtoolx.model.review.enums;

public enum RatingSummary{
    Min("Minimum"),
    Max("Maximum"),
    Mean("Average"),
    Majority("Majority");
    
    private String label;
    
    private RatingSummary(String label){    
        this.label = label;
    }
    
    @Override
    public String toString(){ return label; }
    
    /**
     * Returns a new array with Min before Mean, unlike the declaration order.
     */
    public static RatingSummary[] valuesSorted(){
        return new RatingSummary[]{
            Min,Mean,Max,Majority
        };
    }
}
