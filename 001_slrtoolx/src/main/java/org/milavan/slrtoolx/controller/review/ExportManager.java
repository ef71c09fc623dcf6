/*
 * Writes library items, selection rounds and searches to CSV or BibTeX files. Target files are
 * chosen in JavaFX dialogs that start at the last export location stored in AppConfig. Every
 * export method sets the shared volatile isRunning flag and checks it between rows or sections. At
 * the end it turns the flag's value into SUCCESSFUL or CANCELLED, so cancel() stops an export
 * without interrupting a row halfway. A file that cannot be opened yields ERROR. Progress goes to
 * an optional StatusBar as a fraction between 0 and 1.
 */
package org.milavan.slrtoolx.controller.review;

import de.bpetry.util.CSVWriter;
import de.bpetry.util.Log;
import de.bpetry.util.Util;
import de.bpetry.util.math.MathUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryManager;
import org.milavan.slrtoolx.model.library.OnlineResource;
import org.milavan.slrtoolx.model.library.PublicationVenueSerie;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionStatistic;
import org.milavan.slrtoolx.model.review.SelectionStatisticManager;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.criterion.SearchCriteriaManager;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.WindowManager;
import org.apache.commons.lang3.StringUtils;

/**
 * make export of library items, search rounds, searches, and selection rounds into files.
 *
 */
public class ExportManager {

    /**
     * exportCSV() calls addContent once with a null item while writing the header row, then once
     * per item before that row ends. Implementations must therefore handle null and should write
     * the same number of cells in both cases so that the columns line up.
     */
    public interface ExportCSVExtension {
        void addContent(CSVWriter csv, LibraryItem item);
    }

    /**
     * the possible results after exporting data into file.
     */
    public enum ExportResult {
        SUCCESSFUL, CANCELLED, ERROR;

        /**
         * combine the current result with the given other result into a merged result.
         * ERROR has precedence over CANCELLED, and CANCELLED has precedence over
         * SUCCESSFUL.
         * 
         * @param other the other result for merging
         * @return the merged result as single result.
         */
        public ExportResult combine(ExportResult other) {
            return combine(this, other);
        }

        /**
         * combine the first ExportResult with the second ExportResult into a merged
         * result. ERROR has precedence over CANCELLED, and CANCELLED has precedence over
         * SUCCESSFUL.
         * 
         * @param r1 the first result to combine
         * @param r2 the other result to combine
         * @return the merged result as single result.
         */
        public static ExportResult combine(ExportResult r1, ExportResult r2) {
            if (r1 == ERROR || r2 == ERROR) {
                return ERROR;
            }
            if (r1 == CANCELLED || r2 == CANCELLED) {
                return CANCELLED;
            }
            return SUCCESSFUL;
        }
    }

    /**
     * this flag indicate if the export process is running or not. this is used
     * internally to stop the exporting process on request.
     */
    private static volatile boolean isRunning = false;

    /**
     * request the cancellation of the export process. The cancellation is done in a soft
     * way: the running export stops the next time it checks the running flag. This
     * method has to be called from another thread than the one executing the export.
     */
    public static void cancel() {
        isRunning = false;
    }

    /**
     * show a dialog to ask for a csv file name to save into.
     * 
     * @return the file to save into.
     */
    public static File getCSVFile() {
        return getFile("CSV file", "csv");
    }

    /**
     * Same save dialog as getCSVFile() with a bib filter; returns null when the dialog is
     * dismissed.
     */
    public static File getBibFile() {
        return getFile("Bib file", "bib");
    }

    /**
     * show a dialogue to ask the user to select a directory.
     * 
     * @return the selected directory, or null if none was selected.
     */
    public static File getDirectory() {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Select directory:");
        // Only getFile() stores the export file, so the directory chooser starts where the last
        // file export went.
        File lastExportFile = AppConfig.getExportFile();
        if (lastExportFile != null) {
            dirChooser.setInitialDirectory(lastExportFile.getParentFile());
        }

        // The chosen directory is returned but not stored in AppConfig.
        return dirChooser.showDialog(WindowManager.getInstance().getCurrentWindow().getWindow());
    }

    public static File getFile(String extensionName, String extension) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save file to:");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(extensionName + " (*." + extension + ")", "*." + extension));
        File lastExportFile = AppConfig.getExportFile();
        if (lastExportFile != null) {
            fileChooser.setInitialDirectory(lastExportFile.getParentFile());
            fileChooser.setInitialFileName(lastExportFile.getName());
        }

        File file = fileChooser.showSaveDialog(WindowManager.getInstance().getCurrentWindow().getWindow());

        if (file == null) {
            return null;
        }

        // The extension is appended only when the name has no dot at all. Example: "results"
        // becomes "results.csv", while "results.v2" and "report.txt" are kept as typed.
        if (!file.getName().contains(".")) {
            file = new File(file.getAbsolutePath() + "." + extension);
        }
        // Stored before anything is written, so the location is remembered even if the export
        // later fails.
        AppConfig.setExportFile(file);

        return file;
    }

    /**
     * export the items into the given file.
     * 
     * @param file the file to save the item to.
     * @param items the items to export.
     * @param bar a status bar showing the progress of the process
     * @return the export result.
     */
    public static ExportResult exportCSV(File file, Collection<LibraryItem> items, StatusBar bar) {
        // Exports only the nine standard columns.
        return exportCSV(file, items, null, bar);
    }

    /**
     * Same as the overload above, plus the columns that extension adds to the header and to each
     * row.
     */
    public static ExportResult exportCSV(File file, Collection<LibraryItem> items, ExportCSVExtension extension, StatusBar bar) {
        CSVWriter csv = new CSVWriter(file);
        if (!csv.open()) {
            return ExportResult.ERROR;
        }
        // Set only after the file opened, so the ERROR return above leaves the flag unchanged.
        isRunning = true;

        csv.print("Search Source", "Rank", "Publication Venue", "Keywords", "Authors", "Year", "Link", "Title", "Abstract");
        if (extension != null) {
            extension.addContent(csv, null);
        }
        csv.println();

        int count = 0;
        int total = items.size();
        if (bar != null) {
            bar.update(0);
        }
        for (LibraryItem item : items) {
            // Checked before each row, so a cancel request never leaves a row half written.
            if (!isRunning) {
                break;
            }

            csv.print(item.getSearchSource());
            // Rank is stored zero-based and written one-based, e.g. 0 becomes 1.
            csv.print(item.getSearchRank() + 1);
            csv.print(
                    item.getPublicationVenue() == null || item.getPublicationVenue().getSeries() == null ? null : item.getPublicationVenue().getSeries().getDescription());
            csv.print(StringUtils.join(item.getListOfKeywords(), ", "));
            csv.print(item.getAuthorStringList());
            csv.print(item.getItemYear());
            csv.print(item.getUrl());
            csv.print(item.getTitle());
            csv.print(item.getItemAbstract());
            if (extension != null) {
                extension.addContent(csv, item);
            }
            csv.println();

            count++;
            if (bar != null) {
                // Cast to double to avoid integer division. Example: 3 of 12 items gives 0.25. An
                // empty collection never reaches this division.
                bar.update(((double) count) / total);
            }
        }
        csv.close();

        // The result depends on the flag at this point, not on how many rows were written.
        ExportResult result = isRunning ? ExportResult.SUCCESSFUL : ExportResult.CANCELLED;
        isRunning = false;
        return result;
    }

    /**
     * Exports the given item into the given bib file.
     * 
     * @param file The file to save items into
     * @param items A list of items to save into bib file
     * @param bar A status bar to show the export process
     * @return the export result
     */
    public static ExportResult exportBIB(File file, Collection<LibraryItem> items, StatusBar bar) {
        // Final and assigned before the try, so the finally block can always close it.
        final FileWriter bib;
        try {
            bib = new FileWriter(file);
        } catch (IOException ex) {
            Log.error("Could not open file to write bib data into.", ex);
            return ExportResult.ERROR;
        }

        isRunning = true;

        try {
            int count = 0;
            int total = items.size();

            if (bar != null) {
                bar.update(0);
            }

            // One map is reused and cleared for each item. As a HashMap it gives no fixed field
            // order in the output.
            HashMap<String, String> fieldData = new HashMap<>();
            for (LibraryItem item : items) {
                if (!isRunning) {
                    break;
                }

                fieldData.clear();

                String type = "@misc";

                String title = item.getTitle();
                final int year = item.getItemYear();
                // A year of zero or below is written as "0" and is left out of the citation key.
                String yearS = (year > 0) ? year + "" : "0";
                String authors = StringUtils.join(item.getListOfAuthors(), ", ");
                fieldData.put("keywords", StringUtils.join(item.getListOfKeywords(), ", "));

                fieldData.put("author", authors);
                fieldData.put("title", title);
                fieldData.put("year", yearS);
                fieldData.put("url", item.getUrl());
                fieldData.put("abstract", item.getItemAbstract());

                PublicationVenueSerie series = item.getPublicationVenue() == null ? null : item.getPublicationVenue().getSeries();
                // booktitle takes the venue's description and series takes its series'
                // description; both are empty strings when absent.
                String venueS = (item.getPublicationVenue() == null) ? "" : item.getPublicationVenue().getDescription();
                String seriesS = series == null ? "" : series.getDescription();

                fieldData.put("series", seriesS);
                fieldData.put("booktitle", venueS);

                List<String> notes = new LinkedList<>();
                for (OnlineResource or : item.getListOfResources()) {
                    notes.add(or.getTitle() + ": " + or.getUrl());
                }
                // One line per online resource, each written as "title: url".
                fieldData.put("notes", StringUtils.join(notes, "\n"));

                // Types not listed keep "@misc". The listed ones add empty values for the fields
                // that their BibTeX entry type requires.
                switch (item.getType()) {
                case Book:
                    type = "@book";
                    // book specific
                    fieldData.put("publisher", ""); // mandatory
                    break;
                case BookChapter:
                    type = "@inbook";
                    // book specific
                    fieldData.put("publisher", ""); // mandatory
                    // chapter mandatory
                    fieldData.put("chapter", "");
                    break;
                case JournalArticle:
                    type = "@article";
                    // journal specific
                    fieldData.put("journal", ""); // mandatory when type = article
                    fieldData.put("volume", "");
                    break;
                case Paper:
                    type = "@inproceedings";
                    break;
                case Proceedings:
                    type = "@proceedings";
                    break;

                }

                // create the reference ID
                List<String> key = new LinkedList<>();

                // first word of the author list
                String authorKeyString = ParseUtil.makeFileString(authors);
                int pos;
                if ((pos = authorKeyString.indexOf("_")) != -1) {
                    key.add(authorKeyString.substring(0, pos).toLowerCase());
                }

                // first word of title.
                String titleKeyString = ParseUtil.makeFileString(title);
                if ((pos = titleKeyString.indexOf("_")) != -1) {
                    key.add(titleKeyString.substring(0, pos).toLowerCase());
                }

                // year if present
                if (year > 0) {
                    key.add(yearS);
                }

                // Key parts are joined by "_", e.g. "smith", "deep" and "2020" give
                // "smith_deep_2020". When all parts are missing the key is empty.
                String itemKey = StringUtils.join(key, "_");

                // output generation
                bib.write(type);
                bib.write("{" + itemKey + ",\n");
                for (String field : fieldData.keySet()) {
                    // Values are written between braces exactly as stored, and each field line
                    // ends with a comma.
                    bib.write("\t" + field + " = {" + fieldData.get(field) + "},\n");
                }
                bib.write("}\n\n");

                count++;
                if (bar != null) {
                    bar.update(((double) count) / total);
                }
            }
        } catch (IOException ex) {
            Log.error("Error writing into bib file", ex);
            return ExportResult.ERROR;
        } finally {
            try {
                // Runs on every path, including the ERROR return above. A failure to close is only
                // logged and does not change the result.
                bib.close();
            } catch (IOException ex) {
                Log.error("Error closing bib file", ex);
            }
        }

        ExportResult result = isRunning ? ExportResult.SUCCESSFUL : ExportResult.CANCELLED;
        isRunning = false;
        return result;
    }

    /**
     * Writes three sections: round settings, round statistics and per-reviewer ratings. Each
     * section advances progress once per round. Example: 4 rounds give a total of 12 steps, so the
     * end of the first section shows 4/12.
     */
    public static ExportResult exportSelectionRounds(File file, List<SelectionRound> listOfSelectionRounds, StatusBar bar) {
        CSVWriter csv = new CSVWriter(file);
        if (!csv.open()) {
            return ExportResult.ERROR;
        }
        isRunning = true;

        double total = (listOfSelectionRounds.size() * 3);
        int count = 0;

        csv.println("Overview of Selection Rounds");
        csv.println(" ");
        csv.println("Round", "Finished", "Type", "Statement", "Rating Scale", "Evaluation Criteria", "Discussion Criteria", "Visible Fields");
        for (SelectionRound s : listOfSelectionRounds) {
            // Round numbers are stored zero-based and written one-based.
            csv.print(s.getRound() + 1);
            csv.print(s.isFinished() ? "Yes" : "No");
            csv.print(s.getType().toString());
            csv.print(s.getRatingStatement());
            csv.print(s.getRatingScale().toString());
            csv.print(s.getRatingSummary().toString() + " " + s.getRatingComparator().toString() + " " + s.getRatingThreshold());
            csv.print(s.getDiscussionCriterion().toString() + " " + s.getDiscussionComparator().toString() + " " + s.getDiscussionThreshold());
            csv.println(StringUtils.join(s.getVisibleFields(), ", "));

            count++;
            if (bar != null) {
                bar.update(count / total);
            }
        }

        // The settings loop does not check the flag, so a cancel request takes effect here,
        // skipping every later section.
        if (isRunning) {
            csv.println(" ");
            csv.println(" ");
            csv.println("Summary of Selection Rounds");
            csv.println(" ");
            csv.println("Round", "Input Items", "Preliminary/Finally Included", "Preliminary/Finally Excluded", "Corrupted", "Discussed Items", "Kappa");

            // base statistic before the first selection round
            SelectionStatisticManager.update();
            // A null round selects the base statistic, written as round 0; this row does not count
            // toward progress.
            exportSelectionRound(null, csv);
            csv.newLine();

            for (SelectionRound r : listOfSelectionRounds) {
                if (!isRunning) {
                    break;
                }
                exportSelectionRound(r, csv);
                csv.newLine();

                count++;
                if (bar != null) {
                    bar.update(count / total);
                }
            }
        }

        if (isRunning) {
            csv.println(" ");
            csv.println(" ");

            SelectionStatisticManager.update();
            for (SelectionRound r : listOfSelectionRounds) {
                if (!isRunning) {
                    break;
                }

                csv.println("Summary of Reviewers Rating for Round " + (r.getRound() + 1));
                csv.print("Reviewer", "Rated Items / Total Items", "Rated Unusable");
                // One column for each rating value from the scale's minimum to its maximum
                // inclusive, e.g. a 1 to 5 scale gives five columns.
                for (int n = r.getRatingScale().getMin(); n <= r.getRatingScale().getMax(); n++) {
                    csv.print("Rated " + n);
                }
                csv.println();

                SelectionStatistic statistic = SelectionStatisticManager.getRoundStatistic(r);
                for (String reviewer : statistic.getReviewers()) {
                    SelectionStatistic.SelectionStatisticDetails details = statistic.getStatisticDetails(reviewer);

                    csv.print(reviewer);
                    // Written as a ratio, e.g. "40/120", of items this reviewer rated to items in
                    // the round.
                    csv.print(details.totalRated + "/" + statistic.getNumberOfPapers());
                    csv.print(details.ratedUnusable);
                    for (int n = r.getRatingScale().getMin(); n <= r.getRatingScale().getMax(); n++) {
                        csv.print(details.getRatingCount(n));
                    }
                    csv.newLine();
                }
                csv.println(" ");

                count++;
                if (bar != null) {
                    bar.update(count / total);
                }
            }
        }

        csv.close();

        ExportResult result = isRunning ? ExportResult.SUCCESSFUL : ExportResult.CANCELLED;
        isRunning = false;
        return result;
    }

    public static ExportResult exportSearches(File file, List<Search> listOfSearches, StatusBar bar) {
        CSVWriter csv = new CSVWriter(file);
        if (!csv.open()) {
            return ExportResult.ERROR;
        }
        isRunning = true;

        // The largest number of rounds across all searches sets how many per-round columns the
        // summary table gets.
        int maxSearchRounds = 0;
        for (Search s : listOfSearches) {
            maxSearchRounds = Math.max(maxSearchRounds, s.getSearchRounds().size());
        }

        // The three sections share the progress bar in thirds: summary up to 1/3, search overview
        // up to 2/3, round overview up to 1.
        if (isRunning) {
            exportSearchSummary(csv, listOfSearches, maxSearchRounds, bar);
        }
        if (isRunning) {
            csv.println(" ");
            csv.println(" ");
            exportSearchOverview(csv, listOfSearches, bar);
        }
        if (isRunning) {
            csv.println(" ");
            csv.println(" ");
            exportSearchRoundOverview(csv, listOfSearches, bar);
        }

        csv.close();

        ExportResult result = isRunning ? ExportResult.SUCCESSFUL : ExportResult.CANCELLED;
        isRunning = false;
        return result;
    }

    // ============================================================
    // PRIVATE METHODS (HELPER)
    // ============================================================

    private static void exportSelectionRound(SelectionRound round, CSVWriter csv) {
        // A null round means the statistic before any selection round.
        SelectionStatistic statistic = (round == null) ? SelectionStatisticManager.getBaseRoundStatistic() : SelectionStatisticManager.getRoundStatistic(round);

        csv.print(round == null ? 0 : round.getRound() + 1);
        csv.print(statistic.getNumberOfPapers());
        csv.print(statistic.getPreliminaryIncludedItems() + "/" + statistic.getFinallyIncludedItems());
        csv.print(statistic.getPreliminaryExcludedItems() + "/" + statistic.getFinallyExcludedItems());
        csv.print(statistic.getCorruptedItems());
        // The share is a fraction turned into a percentage with one decimal, e.g. 0.1234 is shown
        // as 12.3%.
        csv.print(statistic.getDisagreedItems() + "/" + MathUtil.round(statistic.getDisagreedItemsInPercent() * 100, 1) + "%");
        csv.print(MathUtil.round(statistic.getKappa(), 2));
    }

    private static void exportSearchOverview(CSVWriter csv, List<Search> listOfSearches, StatusBar bar) {
        csv.println("Overview Searches");
        csv.println("Search Source", "Search Type", "Date", "Search Exit", "Result Limit", "Retrieved results", "Conducted Search Rounds");

        int counter = 0;
        for (Search s : listOfSearches) {
            if (!isRunning) {
                return;
            }

            csv.print(s.getSource());
            csv.print(s.getType());
            csv.print(Util.formatDate(s.getSearchDate(), "yyyy-MM-dd HH:mm"));
            csv.print(s.getExitState().toString());
            csv.print(s.getResultLimit());
            csv.print(s.getNoOfResults());

            int count = 0;
            for (SearchRound sr : s.getSearchRounds()) {
                // Only rounds that have been conducted are counted.
                if (sr.hasBeenConducted()) {
                    count++;
                }
            }
            csv.println(count);

            counter++;
            if (bar != null) {
                // Maps into the middle third. Example: 2 of 4 searches gives (1 + 0.5) / 3 = 0.5.
                bar.update((1 + ((double) counter / listOfSearches.size())) / 3);
            }
        }
    }

    private static void exportSearchRoundOverview(CSVWriter csv, List<Search> listOfSearches, StatusBar bar) {
        int counter = 0;

        csv.println("Overview Search Rounds");

        for (Search s : listOfSearches) {
            if (!isRunning) {
                return;
            }

            csv.println(" ");
            csv.println("Search Source: " + s.getSource());
            csv.println("Search Level", "Query", "Total Search Results", "Extracted Results");

            for (SearchRound sr : s.getSearchRounds()) {
                if (!isRunning) {
                    return;
                }

                csv.print(sr.getSearchLevel());
                csv.print(sr.getQuery());
                // Rounds not yet conducted show "-" in both result columns.
                csv.print(sr.hasBeenConducted() ? sr.getNoOfResults() : "-");
                csv.println(sr.hasBeenConducted() ? sr.countResults() : "-");
            }

            counter++;
            if (bar != null) {
                // Maps into the last third in the same way as the overview above.
                bar.update((2 + ((double) counter / listOfSearches.size())) / 3);
            }
        }
    }

    private static void exportSearchSummary(CSVWriter csv, List<Search> listOfSearches, int maxRounds, StatusBar bar) {
        csv.println("Search Summary");
        csv.print("Search Source", "Limit");
        for (int n = 0; n < maxRounds; n++) {
            csv.print("Results Round " + (n + 1));
        }
        csv.println("Total results *");

        int count = 0;
        for (Search s : listOfSearches) {
            if (!isRunning) {
                return;
            }
            csv.print(s.getSource());
            // A limit of 0 is shown as "-".
            csv.print(s.getResultLimit() == 0 ? "-" : s.getResultLimit());
            for (int n = 0; n < maxRounds; n++) {
                if (!isRunning) {
                    return;
                }
                // Searches with fewer rounds than the maximum are padded with "-" so that later
                // columns stay aligned.
                if (n >= s.getSearchRounds().size()) {
                    csv.print("-");
                } else {
                    SearchRound sr = s.getSearchRounds().get(n);
                    csv.print(sr.hasBeenConducted() ? sr.getNoOfResults() : "-");
                }
            }
            csv.println(s.getNoOfResults());

            count++;
            if (bar != null) {
                // Maps into the first third, e.g. all searches done gives 1/3.
                bar.update((((double) count / listOfSearches.size())) / 3);
            }
        }

        // maxRounds + 1 blank cells place the label under the last round column and the count
        // under "Total results *". Example: with 2 rounds, 3 blanks put the label in the fourth
        // column and the count in the fifth.
        for (int n = 0; n < (maxRounds + 1); n++) {
            csv.print(" ");
        }
        csv.print("Total items **");
        csv.println(LibraryManager.count());

        csv.println(" ");
        // Builds the footnote from the configured year bounds and every item type switched off in
        // the search criteria, each appended as " and ..."; it stays empty when none apply.
        String excluding = "";
        String fromYear = SearchCriteriaManager.getFromYear();
        String toYear = SearchCriteriaManager.getToYear();
        if (!fromYear.isEmpty()) {
            excluding += " and year < " + fromYear;
        }
        if (!toYear.isEmpty()) {
            excluding += " and year > " + toYear;
        }
        for (LibraryItemType type : LibraryItemType.values()) {
            if (!SearchCriteriaManager.getItemTypeState(type)) {
                excluding += " and type = " + type.toString();
            }
        }
        csv.println("* combined results excluding duplicates" + excluding);
        csv.println("** combined results of all search sources merging duplicates");
    }

}
