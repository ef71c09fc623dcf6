/*
 * Identifies which database a URL belongs to and extracts the record id it carries. extractID
 * builds the pattern table on its first call. It then tries each pattern against the whole URL and
 * returns the database with the first captured group of the first match, or null if nothing
 * matches. None and ScienceDirect have no pattern, so neither is ever returned.
 */
package org.milavan.slrtoolx.model.library.enums;

import de.bpetry.util.Tuple;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum ScientificDatabase {
    None(""),
    ACM("ACM Digital Library"),
    IEEExplore("IEEE xplore"),
    ScienceDirect("ScienceDirect");

    private String name;

    ScientificDatabase(String name) {
        this.name = name;
    }

    private static HashMap<ScientificDatabase, Pattern> extractionMap = null;
    public static Tuple<ScientificDatabase, String> extractID(String url)  {
        initExtractionMap();
        String id = null;
        ScientificDatabase database = None;
        // HashMap iteration order is not fixed; the loop stops at the first pattern that matches.
        for(ScientificDatabase db : extractionMap.keySet()) {
            Pattern p = extractionMap.get(db);
            Matcher m = p.matcher(url);
            if (m.matches()) {
                id = m.group(1);
                database = db;
                break;
            }
        }
        return id == null ? null : new Tuple<ScientificDatabase, String>(database, id);
    }

    private static void initExtractionMap() {
        if (extractionMap != null)
            return;
        extractionMap = new HashMap<ScientificDatabase, Pattern>();

        // The host comes from a system property that can be overridden at launch, with its scheme
        // stripped. The leading ".*" then accepts any scheme. The lazy digit group ends at the
        // first non-digit or at the end of the URL.
        extractionMap.put(ACM, Pattern.compile(".*" + System.getProperty("slrtoolx.acm.url", "http://dl.acm.org").replaceFirst("^\\w+://", "") + "/citation.cfm?.*id=(\\d+?)($|\\D).*"));
        extractionMap.put(IEEExplore, Pattern.compile(".*" + System.getProperty("slrtoolx.ieee.url", "http://ieeexplore.ieee.org").replaceFirst("^\\w+://", "") + "/document/(\\d+?)/.*"));

    }
}
