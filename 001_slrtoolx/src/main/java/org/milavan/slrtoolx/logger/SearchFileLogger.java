/*
 * Saves fetched search result pages as HTML files, one folder per search run and source.
 * logWebpage creates a single shared logger on first use and passes date, source, level and page
 * as positional parameters. The two overrides read them back by index, so that order must stay as
 * it is.
 */
package org.milavan.slrtoolx.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.milavan.slrtoolx.controller.search.Webpage;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.apache.commons.lang3.StringUtils;

public class SearchFileLogger extends WebpageLogger {
    public static final String SEARCH_LOG_PATH = "searches/";

    private static SearchFileLogger logger = null;

    public static void logWebpage(Webpage webpage, Date date, SearchSource type, int searchLevel, int page) {
        if(logger == null) {
            logger = new SearchFileLogger();
        }

        logger.log(webpage, date, type, searchLevel, page);
    }

    protected SearchFileLogger() {
        super(SEARCH_LOG_PATH);
    }

    @Override
    protected String getFolderName(Object... parameters) {
        Date date = (Date) parameters[0];
        SearchSource type = (SearchSource) parameters[1];

        // The folder takes the form "yyyy-MM-dd_HH-mm-ss_<source>/", so runs started within the
        // same second for the same source share a folder.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String dateS = sdf.format(date);

        return dateS + "_" + type.toString() + "/";
    }

    @Override
    protected String getFileName(Object... parameters) {
        int searchLevel = (int) parameters[2];
        int page = (int) parameters[3];

        // Level 3 and page 7 give "level-03_page-007.html". leftPad only pads, so larger numbers
        // keep all their digits.
        String searchLevelS = StringUtils.leftPad(searchLevel + "", 2, '0');
        String pageS = StringUtils.leftPad(page + "", 3, '0');

        return "level-" + searchLevelS + "_page-" + pageS + ".html";
    }

}
