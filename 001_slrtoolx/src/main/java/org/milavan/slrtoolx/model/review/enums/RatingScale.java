/*
 * Defines each rating scale as an ordered array of Likert levels, where a level's number is its
 * 1-based position. LikertScale.getValue and getValue(int) here are inverse lookups over the same
 * array. The minimum is always 1 and the maximum is the array length.
 */
package org.milavan.slrtoolx.model.review.enums;

public enum RatingScale {
	
	YesNo("Yes(2)/No(1)",new LikertScale[]{LikertScale.StronglyDisagree,LikertScale.StronglyAgree}),
	Likert3("3-point Likert-Scale",new LikertScale[]{LikertScale.StronglyDisagree,LikertScale.NeitherAgreeNorDisagree,LikertScale.StronglyAgree}),
	Likert5("5-point Likert-Scale",new LikertScale[]{LikertScale.StronglyDisagree,LikertScale.Disagree,LikertScale.NeitherAgreeNorDisagree,LikertScale.Agree,LikertScale.StronglyAgree}),
	Likert7("7-point Likert-Scale",new LikertScale[]{LikertScale.StronglyDisagree,LikertScale.Disagree,LikertScale.SomewhatDisagree,LikertScale.NeitherAgreeNorDisagree,LikertScale.SomewhatAgree,LikertScale.Agree,LikertScale.StronglyAgree});
        

	private String label;
        private final LikertScale[] values;
        
        private RatingScale(String label, LikertScale[] values){
            this.label = label;
            this.values = values;
        }
	
	public LikertScale[] getValues(){ return values; }
        /**
         * Valid numbers run from 1 to the array length, for example 1 to 5 for Likert5; YesNo maps
         * 1 to StronglyDisagree and 2 to StronglyAgree.
         */
        public boolean isInsideScale(int value){ return value >= 1 && value <= values.length; }
	/**
	 * Has no range check: numbers outside what isInsideScale accepts throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public LikertScale getValue(int value){  return values[value-1]; }
        public int getMin(){ return 1; }
	public int getMax(){ return values.length; }
	
	@Override
	public String toString(){ return label; }
	
        /**
         * Returns a new array, ordered by ascending number of points.
         */
        public static RatingScale[] valuesSorted(){
            return new RatingScale[]{
                YesNo,Likert3,Likert5,Likert7
            };
        }
}
