package org.milavan.slrtoolx.controller.parser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.AuthorKeyword;

/**
 * A Utility class to parse information from BibTeX files.
 *
 */
public class ParseUtil {
    
    /**
     * Transforms a string to a string to be used in file names.
     * @param s input string
     * @return string for files
     */
    public static String makeFileString(String s) {
        return s.replaceAll("[^\\w\\s]", "").replaceAll("[\\s]", "_");
    }

    /**
     * Tests if a string representation of a month is part of the given string
     * @param testString to be used for testing
     * @return if string contains a month
     */
    public static boolean containsMonth(String testString) {
        testString = testString.toLowerCase();
        return testString.matches(".*\\b(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?|(nov|dec)(?:ember)?)\\b.*");
    }
    
    /**
     * Takes string of authors and extracts a list with authors from it
     *
     * @param authorString to parse
     * @return a list of authors
     */
    public static List<Author> parseAuthors(String authorString) {
        List<Author> result = new LinkedList<>();
        String[] authorListSplit = authorString.split(",");
        for (String author : authorListSplit) {
            String authorName = author.trim();
            if (!authorName.isEmpty()) {
                result.add(Author.get(authorName, null));
            }
        }
        return result;
    }

    /**
     * Transforms the keywords string to a list of keywords.
     *
     * @param keywordsS to parse
     * @return list of keywords for the given keword string
     */
    public static List<AuthorKeyword> parseKeywords(String keywordsS) {
        List<AuthorKeyword> result = new LinkedList<>();
        String[] keywordSplit = keywordsS.split(",");
        for (String kw : keywordSplit) {
            String kwString = kw.trim();
            if (!kwString.isEmpty()) {
                result.add(AuthorKeyword.get(kwString));
            }
        }
        return result;
    }

    /**
     * Extracts a year from a string
     * @param s input string
     * @return the year that occurs most often, or -1 if none is found
     */
    public static int extractYear(String s) {
        return extractYear(s, -1);
    }
    /**
     * Finds a potential year in a string
     * @param s string to test
     * @param yearHint some year helping to determine the year (such as the year in a DOI)
     * @return the most likely year
     */
    public static int extractYear(String s, int yearHint) {
        //fill year-possibility hashmap
        Pattern pattern = Pattern.compile("((?<!\\w)[12][890123]\\d\\d(\\W+|$))(?!\\s)|((?<!\\w)[']\\d\\d(\\W+|$))");
        Matcher matcher = pattern.matcher(s);
        Map<Integer, Integer> yearToOccurence = new HashMap<>();
        while (matcher.find()) {
            String match = matcher.group().replaceAll("[^\\d]", "").trim();
            boolean abbreviationYear = match.length() < 4;
            if (match.startsWith("'")) {
                match = match.substring(1);
            }
            int year = Integer.parseInt(match);
            if (abbreviationYear) {
                if (yearHint != -1) {
                    int base = yearHint - (yearHint % 100);
                    int year1 = year + base - 100;
                    int year2 = year + base;
                    int year3 = year + base + 100;
                    if (Math.abs(year2 - yearHint) <= Math.abs(year1 - yearHint)
                            && Math.abs(year2 - yearHint) <= Math.abs(year3 - yearHint)) {
                        year = year2;
                    } else if (Math.abs(year1 - yearHint) < Math.abs(year3 - yearHint)) {
                        year = year1;
                    } else {
                        year = year3;
                    }
                } else {
                    year += (year < 50) ? 2000 : 1900;
                }
            }
            //log year
            if (yearToOccurence.containsKey(year)) {
                yearToOccurence.put(year, yearToOccurence.get(year) + 1);
            } else {
                yearToOccurence.put(year, 1);
            }
        }
        //find year
        int year = -1;
        int min = Integer.MAX_VALUE; //smallest distance to yearHint
        int max = Integer.MIN_VALUE; //max num of occurence
        for (Integer cYear : yearToOccurence.keySet()) {
            if (yearHint == -1 && yearToOccurence.get(cYear) > max) { // search most occurences
                max = yearToOccurence.get(cYear);
                year = cYear;
            } else if (yearHint != -1 && Math.abs(yearHint - cYear) < min) { //search nearest to yearHint
                min = Math.abs(yearHint - cYear);
                year = cYear;
            }
        }
        return year;
    }

    /**
     * Does a string start or end with the character '…'.
     *
     * @param str to check
     * @return if str starts or ends with '…'
     */
    public static boolean startsOrEndWithTrippleDot(String str) {
        return str.charAt(0) == '…' || str.charAt(str.length() - 1) == '…';
    }

    /**
     * Removes the characters '…' from the begin and end of a string.
     *
     * @param str to work on
     * @return string without '…'
     */
    public static String removeTrippleDots(String str) {
        while (!str.isEmpty() && str.charAt(0) == '…') {
            str = str.substring(1).trim();
        }
        while (!str.isEmpty() && str.charAt(str.length() - 1) == '…') {
            str = str.substring(0, str.length() - 1).trim();
        }
        return str;
    }

    /**
     * Parses an int from a string. Uses only many letters as they represent
     * number and ignores other.
     *
     * @param s string to parse an int.
     * @return the parse int
     */
    public static int parseInt(String s) {
        String noS = s.replaceAll("\\D", "");
        return noS.isEmpty() ? 0 : Integer.parseInt(noS);
    }

    /**
     * Parses an double from a string. Uses only many letters as they represent
     * number and ignores other. Keeps only the first '.'.
     *
     * @param text string to parse an dob
     * @return the parsed double
     */
    public static double parseDouble(String text) {
        String numberText = text.replaceAll("[^\\d.]", "");
        int pos = numberText.indexOf(".");
        if (pos != -1) {
            numberText = numberText.substring(0, pos + 1) + numberText.substring(pos + 1).replaceAll("[.]", "");
        }
        return numberText.replace(".", "").isEmpty() ? 0 : Double.parseDouble(numberText);
    }

}
