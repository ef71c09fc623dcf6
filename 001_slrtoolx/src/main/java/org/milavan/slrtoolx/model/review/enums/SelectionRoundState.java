/*
 * Lists the lifecycle states of a selection round. gtEq compares states by declaration order, so
 * FINISHED.gtEq(UNDER_REVIEW) is true.
 */
package org.milavan.slrtoolx.model.review.enums;

public enum SelectionRoundState {	
    NULL_ROUND,
    NOT_STARTED,
    UNDER_REVIEW,
    UNDER_EVALUATION,
    FINISHED;
    
    public boolean gtEq(SelectionRoundState s){
        return this.compareTo(s) >= 0;
    }
}
