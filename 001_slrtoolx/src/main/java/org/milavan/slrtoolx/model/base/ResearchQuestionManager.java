/*
 * Static-only access to ResearchQuestion rows, with no entity of its own. On first use it caches
 * the list from a Hibernate query ordered by identifier. setResearchQuestions swaps the stored
 * questions for a new list. listToString and parseList convert between questions and text with one
 * question per line.
 */
package org.milavan.slrtoolx.model.base;

import java.util.LinkedList;
import java.util.List;

import org.milavan.slrtoolx.config.Hibernate;
import org.apache.commons.lang3.StringUtils;

/**
 * Manager for research questions. Does no entity existing. It is just a interface to DB for questions.
 */
public class ResearchQuestionManager {
    
    // statics ---------------------------------------------------------------
    private static List<ResearchQuestion> listOfResearchQuestions = null;
    
    public static List<ResearchQuestion> getResearchQuestions() {
        initResearchQuestions();
        return listOfResearchQuestions;
    }
    
    public static void setResearchQuestions(List<ResearchQuestion> rq) {
        initResearchQuestions();
        // The cache is loaded first so the rows deleted are the currently stored ones, then the
        // new list is saved and cached.
        Hibernate.delete(listOfResearchQuestions);
        listOfResearchQuestions = rq;
        Hibernate.save(listOfResearchQuestions);
    }
    
    public static String listToString(List<ResearchQuestion> list) {
        StringBuilder b = new StringBuilder();
        
        for (ResearchQuestion rq : list) {
            if (b.length() != 0) {
                b.append('\n');
            }
            b.append(rq.toString());
        }
        
        return b.toString();
    }
    
    public static List<ResearchQuestion> parseList(String s) {
        String[] arrayOfQuestionS = s.split("\n");
        int counter = 1;
        List<ResearchQuestion> result = new LinkedList<>();
        
        for (String questionS : arrayOfQuestionS) {
            String usedString = questionS.trim();
            
            if (!usedString.isEmpty()) {
                String identifier;
                String rqString;
                int pos = usedString.indexOf(" ");

                // Only the first character is tested, so "2a What?" gives the identifier "2a",
                // while "RQ2 What?" has no numeric start and gets the running counter.
                if ((pos == -1) || !(StringUtils.isNumeric(usedString.substring(0, 1)))) {
                    identifier = counter + "";
                    rqString = usedString;
                } else {
                    identifier = usedString.substring(0, pos);
                    rqString = usedString.substring(pos + 1).trim();
                }

                // The counter continues from the digits of the identifier just used. Lines
                // "What?", "5 Why?" and "How?" get 1, 5 and 6, and "2a" sets the next to 3.
                counter = (Integer.parseInt(identifier.replaceAll("[^\\d]", "")) + 1);
                result.add(new ResearchQuestion(identifier, rqString));
            }
        }
        
        return result;
    }

    private static void initResearchQuestions() {
        if (listOfResearchQuestions == null) {
                // The query runs once; later calls reuse the cached list.
                listOfResearchQuestions = Hibernate.get("from ResearchQuestion ORDER BY identifier");
        }
    }
}
