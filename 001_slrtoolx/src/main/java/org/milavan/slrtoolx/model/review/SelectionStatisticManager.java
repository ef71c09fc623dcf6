/*
 * Keeps one SelectionStatistic per selection round, plus a base statistic built with a null round,
 * in static state that every caller shares. update must run before either getter returns anything.
 * Each update call drops the earlier entries and rebuilds them from SelectionRoundManager's
 * current rounds.
 */
package org.milavan.slrtoolx.model.review;

import java.util.HashMap;
import java.util.Map;

public class SelectionStatisticManager{
    
    private static final Map<SelectionRound, SelectionStatistic> statistic = new HashMap<>();
    private static SelectionStatistic baseRoundStatistic = null;
    
    public static void update(){
        baseRoundStatistic = new SelectionStatistic(null);
        statistic.clear();
        for(SelectionRound sr : SelectionRoundManager.getSelectionRounds()){
            SelectionStatistic ss = new SelectionStatistic(sr);
            statistic.put(sr,ss);
        }
    }
    
    public static SelectionStatistic getRoundStatistic(SelectionRound round){
        // Returns null for a round that was not present at the last update.
        return statistic.containsKey(round) ? statistic.get(round) : null;
    }
    
    public static SelectionStatistic getBaseRoundStatistic() { return baseRoundStatistic; }
}
