/*
 * Lists seven agreement levels; toString prints each one by its label.
 */
package org.milavan.slrtoolx.model.review.enums;

import org.apache.commons.lang3.ArrayUtils;

public enum LikertScale {
        StronglyDisagree("Strongly disagree"),
	Disagree("Disagree"),
	SomewhatDisagree("Somewhat disagree"),
	NeitherAgreeNorDisagree("Neither agree nor disagree"),
	SomewhatAgree("Somewhat agree"),
	Agree("agree"),
	StronglyAgree("Strongly agree");
        
        private String label;
        private LikertScale(String label){
            this.label = label;
        }
        
        /**
         * Position within the given scale, counted from 1: in Likert3, NeitherAgreeNorDisagree
         * gives 2, and a level the scale lacks gives 0 because indexOf returns -1.
         */
        public int getValue(RatingScale scale){
            int index = ArrayUtils.indexOf(scale.getValues(), this);
            return index + 1;
        }
        
        @Override
        public String toString(){ return label; }
    }
