/*
 * Lists the criteria offered for discussion; toString shows each one by its label.
 */
package org.milavan.slrtoolx.model.review.enums;

public enum DiscussionCriterion{
    None("None"),
    MaxDiff("Max(diff)"),
    Deviation("Deviation"),
    Mean("Average"),
    Min("Minimum"),
    Max("Maximum"),
    Majority("Majority");
    
    private String label;
    
    /**
     * Display order puts Min before Mean, unlike the declaration order; each call returns a new
     * array.
     */
    public static DiscussionCriterion[] valuesSorted(){
        return new DiscussionCriterion[]{
            None,MaxDiff,Deviation,Min,Mean,Max,Majority
        };
    }
    
    private DiscussionCriterion(String label){    
        this.label = label;
    }
    
    @Override
    public String toString(){ return label; }
}
