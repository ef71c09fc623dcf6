/*
 * Drives the review overview screen: a table with one row for the base search results, then one
 * row per selection round, plus a details table with per-reviewer rating counts for the selected
 * row and a set of CSV, BibTeX and file-download exports. onOpen refreshes the statistics and
 * rebuilds the rows. Choosing a row calls setSelectionRound, which stores the round, fills the
 * details table and enables the specific-export controls only when the row is ready. Each export
 * handler picks a target file or folder, then runs its work through Transaction.start with the
 * shared status bar and registers ExportManager.cancel as the cancel action. onExportSpecific also
 * splits items among reviewers and writes each share through exportCSVBIB and exportData, which
 * queue PDF or HTML downloads; it then fetches the queued files while the shared isRunning flag
 * stays set.
 */
package org.milavan.slrtoolx.view.app.review;

import de.bpetry.util.Dialog;
import de.bpetry.util.Log;
import de.bpetry.util.TableViewWrapper;
import de.bpetry.util.Tuple;
import de.bpetry.util.Util;
import de.bpetry.util.WindowController;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.controller.review.ExportManager;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryItemRetrieval;
import org.milavan.slrtoolx.model.library.LibraryManager;
import org.milavan.slrtoolx.model.library.OnlineResource;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;
import org.milavan.slrtoolx.model.review.Rating;
import org.milavan.slrtoolx.model.review.RoundTag;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;
import org.milavan.slrtoolx.model.review.SelectionStatistic;
import org.milavan.slrtoolx.model.review.SelectionStatisticManager;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchManager;
import org.milavan.slrtoolx.view.IMainModeWindow;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OverviewWindowController extends WindowController implements IMainModeWindow {

    @FXML
    private MenuBar menuBar;
    @FXML
    private BorderPane mainBorderPane;
    @FXML
    private VBox mainVBox;
    @FXML
    private TableView mainTableView;
    @FXML
    private TableColumn<SelectionRoundWrapper, Number> mainColRound;
    @FXML
    private TableColumn<SelectionRoundWrapper, String> mainColComplete;
    @FXML
    private TableColumn<SelectionRoundWrapper, Object> mainColIncluded;
    @FXML
    private TableColumn<SelectionRoundWrapper, Object> mainColExcluded;
    @FXML
    private TableColumn<SelectionRoundWrapper, Object> mainColUnusable;
    @FXML
    private TableColumn<SelectionRoundWrapper, Number> mainColKappa;
    @FXML
    private TableColumn<SelectionRoundWrapper, String> mainColDisagreement;
    @FXML
    private TableColumn<SelectionRoundWrapper, String> mainColStatement;
    /**
     * Binds the overview columns to getter lambdas and reports selection changes; it is built in
     * initialize.
     */
    private TableViewWrapper<SelectionRoundWrapper> mainTable;

    @FXML
    private Label roundStatement;
    @FXML
    private Button btnExport;
    @FXML
    private CheckBox exportCSV;
    @FXML
    private CheckBox exportBIB;
    @FXML
    private CheckBox exportDownload;
    @FXML
    private CheckBox exportReviewers;
    @FXML
    private TextField exportNoReviewers;
    @FXML
    private TableView<SelectionRoundDetailsWrapper> roundTableView;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, String> roundColReviewer;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, String> roundColRated;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColUnusable;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColRated1;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColRated2;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColRated3;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColRated4;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColRated5;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColRated6;
    @FXML
    private TableColumn<SelectionRoundDetailsWrapper, Number> roundColRated7;
    /**
     * Wrapper for the per-reviewer details table; setSelectionRound replaces its rows on each
     * call.
     */
    private TableViewWrapper<SelectionRoundDetailsWrapper> roundTable;

    /**
     * Maps each rating value 1 to 7 to its count column; initialize binds each column to the count
     * for its key, and setSelectionRound hides the columns above the selected round's scale
     * maximum.
     */
    private Map<Integer, TableColumn<SelectionRoundDetailsWrapper, Number>> ratingToColumn = new HashMap<>();

    /**
     * Built over the main border pane in initialize; onOpen hands it to Transaction and onClose
     * clears that again, and every export reports progress and registers its cancel action on it.
     */
    private StatusBar status;
    /**
     * Progress of the download phase in onExportSpecific: files handled so far and files queued,
     * whose quotient is shown on the status bar.
     */
    private int downloadCounter = 0;
    private int downloadTotal = 0;
    /**
     * Set true when a specific export starts and false by its cancel action; the reviewer split,
     * exportCSVBIB, exportData and the download loop all check it to stop early.
     */
    private boolean isRunning = false;

    /**
     * Round of the selected overview row, null for the base search-results row or for no
     * selection; onExportSpecific exports the items of this round.
     */
    private SelectionRound round;

    public void initialize(URL url, ResourceBundle rb) {
        WindowManager.setupViewMenu(menuBar, this);
        status = new StatusBar(mainBorderPane);

        mainTable = new TableViewWrapper<>(mainTableView);
        // Each column is bound to a getter of SelectionRoundWrapper, so getter results must fit
        // the value type declared on the column field.
        mainTable.registerColumn(mainColRound, (item) -> item.getRoundID());
        mainTable.registerColumn(mainColComplete, (item) -> item.isComplete());
        mainTable.registerColumn(mainColIncluded, (item) -> item.getIncluded());
        mainTable.registerColumn(mainColExcluded, (item) -> item.getExcluded());
        mainTable.registerColumn(mainColUnusable, (item) -> item.getUnusable());
        mainTable.registerColumn(mainColKappa, (item) -> item.getKappa());
        mainTable.registerColumn(mainColDisagreement, (item) -> item.getDisagreement());
        mainTable.registerColumn(mainColStatement, (item) -> item.getStatement());

        // A cleared selection resets the details pane and disables the exports; any other row
        // forwards its round (null for the base row) and its statistic.
        mainTable.addSelectionListener((obs, oldSelection, newSelection) -> {
            if (newSelection == null) {
                this.setSelectionRound(null, null);
            } else {
                this.setSelectionRound(newSelection.getRound(), newSelection.getStatistic());
            }
        });

        roundTable = new TableViewWrapper<>(roundTableView);
        roundTable.registerColumn(roundColReviewer, (item) -> item.getReviewer());
        roundTable.registerColumn(roundColRated, (item) -> item.getRatedAll());
        roundTable.registerColumn(roundColUnusable, (item) -> item.getUnusable());
        ratingToColumn.put(1, roundColRated1);
        ratingToColumn.put(2, roundColRated2);
        ratingToColumn.put(3, roundColRated3);
        ratingToColumn.put(4, roundColRated4);
        ratingToColumn.put(5, roundColRated5);
        ratingToColumn.put(6, roundColRated6);
        ratingToColumn.put(7, roundColRated7);
        // The loop variable is a fresh effectively-final value on each pass, so each lambda keeps
        // its own rating; column 3 always shows getRatingCount(3).
        for (int rating : ratingToColumn.keySet()) {
            TableColumn<SelectionRoundDetailsWrapper, Number> column = ratingToColumn.get(rating);
            roundTable.registerColumn(column, (item) -> item.getRatingCount(rating));
        }

        // Checkbox states are restored from AppConfig before the listeners below are added, so
        // restoring them writes nothing back.
        exportCSV.selectedProperty().set(AppConfig.getExportFormatCSV());
        exportBIB.selectedProperty().set(AppConfig.getExportFormatBIB());
        exportDownload.selectedProperty().set(AppConfig.getExportDownloadSetting());
        // The reviewer box follows the saved reviewer string: "3" parses to three reviewers and
        // ticks it, while "1" or "0" leaves it clear.
        exportReviewers.selectedProperty().set(parseReviewerSet(AppConfig.getExportReviewers()).length > 1);
        exportNoReviewers.setText(AppConfig.getExportReviewers());

        // The XOR on old and new value lets only a real change reach AppConfig.
        exportCSV.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue ^ newValue) {
                AppConfig.setExportFormatCSV(newValue);
            }
        });
        exportBIB.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue ^ newValue) {
                AppConfig.setExportFormatBIB(newValue);
            }
        });
        exportDownload.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue ^ newValue) {
                AppConfig.setExportDownloadSetting(newValue);
            }
        });
        // When the box is toggled and the text field disagrees with the new state, the field
        // becomes "2" (two reviewers, block size 1) or "0" (no reviewers); the text listener then
        // saves it and finds the box already matching, so the two listeners do not loop.
        exportReviewers.selectedProperty().addListener((observable, oldValue, newValue) -> {
            boolean areReviewers = parseReviewerSet(exportNoReviewers.getText()).length > 1;
            if ((oldValue ^ newValue) && (areReviewers ^ newValue)) {
                exportNoReviewers.setText(newValue ? "2" : "0");
            }
        });
        exportNoReviewers.textProperty().addListener((observable, oldValue, newValue) -> {
            // Everything but digits and colons is stripped, so typing "2a:3" yields "2:3"; writing
            // the cleaned text back re-enters this listener with the cleaned value, which then
            // needs no further cleaning.
            String value = newValue.replaceAll("[^\\d:]", "");
            if (!value.equals(newValue)) {
                exportNoReviewers.setText(value);
            }
            // Only a changed value is saved, and the box is moved to follow it: "1:1" has two
            // blocks and ticks it, while "1" clears it.
            if (!oldValue.equals(value)) {
                AppConfig.setExportReviewers(value);
                boolean areReviewers = parseReviewerSet(value).length > 1;
                if (areReviewers ^ exportReviewers.selectedProperty().get()) {
                    exportReviewers.selectedProperty().set(areReviewers);
                }

            }
        });
    }

    // "a:b:c" gives per-reviewer block sizes; a plain number n gives n reviewers with block size 1
    private static int[] parseReviewerSet(String reviewerString) {
        // With colons, each part becomes one reviewer's block size and parts parsing to zero or
        // less are dropped, so "2:0:3" gives [2, 3].
        if (reviewerString.contains(":")) {
            String[] reviewersS = reviewerString.split(":");
            List<Integer> blockSizes = new ArrayList<>();
            for (String s : reviewersS) {
                int no = ParseUtil.parseInt(s);
                if (no > 0) {
                    blockSizes.add(no);
                }
            }
            int[] result = new int[blockSizes.size()];
            for (int n = 0; n < result.length; n++) {
                result[n] = blockSizes.get(n);
            }
            return result;
        } else {
            // Without colons the number is the reviewer count, each taking one item at a time: "3"
            // gives [1, 1, 1] and "0" gives an empty array.
            int reviewers = ParseUtil.parseInt(reviewerString);
            int[] result = new int[reviewers];
            Arrays.fill(result, 1);
            return result;
        }
    }

    /**
     * Runs on each activation: refreshes the statistics, then rebuilds the rows with the base
     * round first (no SelectionRound, only its statistic), followed by every selection round in
     * manager order.
     */
    @Override
    public void onOpen() {
        Transaction.setStatusBar(status);
        status.update(StatusBar.READY, false);
        SelectionStatisticManager.update();

        mainTable.getItems().clear();
        mainTable.getItems().add(new SelectionRoundWrapper(null, SelectionStatisticManager.getBaseRoundStatistic(),
                menuBar.disableProperty(), mainVBox.disableProperty()));
        for (SelectionRound sr : SelectionRoundManager.getSelectionRounds()) {
            SelectionStatistic ss = SelectionStatisticManager.getRoundStatistic(sr);
            mainTable.getItems().add(new SelectionRoundWrapper(sr, ss, menuBar.disableProperty(), mainVBox.disableProperty()));
        }

        // The rows were just replaced, so the details pane is reset and the specific-export
        // controls start disabled.
        setSelectionRound(null, null);
    }

    @Override
    public boolean onClose() {
        // Detaches the shared status bar and always returns true.
        Transaction.setStatusBar(null);
        return true;
    }

    @Override
    public ProgramMode getMode() {
        return ProgramMode.Overview;
    }

    /**
     * This mode has no console, so callers get null.
     */
    @Override
    public ConsoleUI getConsole() {
        return null;
    }

    /**
     * Writes a CSV summary of the saved searches only; a null file from the chooser means nothing
     * runs.
     */
    @FXML
    public void onExportSearchSummary(ActionEvent event) {
        File f = ExportManager.getCSVFile();
        if (f == null) {
            return;
        }

        Transaction.start("Export search summary...", () -> {
            List<Search> listOfSearches = new LinkedList<>();
            for (Search s : SearchManager.getListOfSearches()) {
                if (s.isIsSaved()) {
                    listOfSearches.add(s);
                }
            }
            // Registered inside the job, so cancelling through the status bar calls
            // ExportManager.cancel for this export.
            status.registerCancelAction(() -> {
                ExportManager.cancel();
            });
            // Only ERROR is reported to the user; a CANCELLED result ends silently.
            if (ExportManager.exportSearches(f, listOfSearches, status) == ExportManager.ExportResult.ERROR) {
                Log.error("Could not export search summary into " + f.getAbsolutePath(), null);
                Dialog.error("Could not export search summary.");
            }
        }, mainVBox.disableProperty(), menuBar.disableProperty());
    }

    /**
     * Same flow as the search summary, but over all selection rounds from SelectionRoundManager.
     */
    @FXML
    public void onExportRoundSummary(ActionEvent event) {
        File f = ExportManager.getCSVFile();
        if (f == null) {
            return;
        }

        Transaction.start("Export round summary...", () -> {
            List<SelectionRound> listOfSelectionRounds = SelectionRoundManager.getSelectionRounds();
            status.registerCancelAction(() -> {
                ExportManager.cancel();
            });
            if (ExportManager.exportSelectionRounds(f, listOfSelectionRounds, status) == ExportManager.ExportResult.ERROR) {
                Log.error("Could not export round summary into " + f.getAbsolutePath(), null);
                Dialog.error("Could not export round summary.");
            }
        }, mainVBox.disableProperty(), menuBar.disableProperty());
    }

    /**
     * Exports the starred library items as CSV with one extra column, titled "Starred by", whose
     * item cells list the star ratings joined by commas.
     */
    @FXML
    public void onExportStarredItems(ActionEvent event) {
        File f = ExportManager.getCSVFile();
        if (f == null) {
            return;
        }

        Transaction.start("Export starred items...", () -> {
            List<LibraryItem> items = LibraryItemRetrieval.getStarred();
            status.registerCancelAction(() -> {
                ExportManager.cancel();
            });
            // The callback prints the column title when item is null and the item's value
            // otherwise; both branches print one field so titles and values line up.
            if (ExportManager.exportCSV(f, items, (writer, item) -> {
                if (item == null) {
                    writer.print("Starred by");
                } else {
                    writer.print(StringUtils.join(item.getStarRatings(), ", "));
                }
            }, status) == ExportManager.ExportResult.ERROR) {
                Log.error("Could not export starred items into " + f.getAbsolutePath(), null);
                Dialog.error("Could not export starred items.");
            }
        }, mainVBox.disableProperty(), menuBar.disableProperty());
    }

    /**
     * Exports every library item as CSV with, for each selection round, one rating column per
     * reviewer, a comments column and three tag columns.
     */
    @FXML
    public void onExportAll(ActionEvent event) {
        File f = ExportManager.getCSVFile();
        if (f == null) {
            return;
        }
        Transaction.start("Export overall summary...", () -> {
            Set<LibraryItem> items = LibraryManager.getLibraryItems();
            status.registerCancelAction(() -> {
                ExportManager.cancel();
            });
            if (ExportManager.exportCSV(f, items, (writer, item) -> {
                // For each round the null-item branch and the item branch must print the same
                // columns in the same order; a round with reviewers A and B adds A, B, Comments
                // and the three tag columns, six in all.
                for (SelectionRound round : SelectionRoundManager.getSelectionRounds()) {
                    // Round numbers are stored from zero and shown from one, so round 0 is
                    // labelled "1".
                    String roundS = (round.getRound() + 1) + "";
                    // The TreeSet sorts reviewer names, so every row lists them in the same column
                    // order.
                    TreeSet<String> reviewers = new TreeSet<>();
                    reviewers.addAll(SelectionStatisticManager.getRoundStatistic(round).getReviewers());

                    List<Rating> ratings = item == null ? null : Hibernate.get("from Rating where round = ? AND item = ?", round, item);
                    List<String> comments = new LinkedList<>();
                    for (String rev : reviewers) {
                        if (item == null) {
                            writer.print("Rating Round " + roundS + " (" + round.getRatingScale().toString() + ") " + rev);
                        } else {
                            Rating rat = null;
                            // Names are matched ignoring case; a reviewer with no rating for this
                            // item gets an empty cell, and only non-empty comments are collected
                            // as "name: comment".
                            for (Rating r : ratings) {
                                if (r.getReviewer().equalsIgnoreCase(rev)) {
                                    rat = r;
                                    break;
                                }
                            }
                            writer.print(rat == null ? "" : rat.getRating());
                            if (rat != null && !rat.getComment().isEmpty()) {
                                comments.add(rev + ": " + rat.getComment());
                            }
                        }
                    }
                    writer.print(item == null ? "Comments" : StringUtils.join(comments, ", "));

                    List<RoundTag> tags = item == null ? null : Hibernate.get("from RoundTag where round = ? AND item = ?", round, item);
                    // Only the first tag found for the round and item is used; no tag gives empty
                    // cells in all three tag columns.
                    RoundTag tag = tags == null || tags.isEmpty() ? null : tags.get(0);
                    if (item == null) {
                        writer.print(round.getType().toString() + " Round " + roundS + " (" + round.getRatingSummary().toString() + " " + round.getRatingComparator().toString() + " " + round.getRatingThreshold() + ")");
                        writer.print("Disagreement Round " + roundS + " (" + round.getDiscussionCriterion().toString() + " " + round.getDiscussionComparator().toString() + " " + round.getDiscussionThreshold() + ")");
                        writer.print("Final Include Round " + roundS);
                    } else {
                        writer.print(tag == null ? "" : (tag.isPreliminaryIncluded() ? "TRUE" : "FALSE"));
                        writer.print(tag == null ? "" : (tag.isDiscussionRequired() ? "TRUE" : "FALSE"));
                        // This cell stays empty until the tag is finalized, while the two cells
                        // above show TRUE or FALSE as soon as a tag exists.
                        writer.print((tag == null || !tag.isFinalized()) ? "" : (tag.isFinallyIncluded() ? "TRUE" : "FALSE"));
                    }
                }
            }, status) == ExportManager.ExportResult.ERROR) {
                Log.error("Could not export master set into " + f.getAbsolutePath(), null);
                Dialog.error("Could not export master set.");
            }
        }, mainVBox.disableProperty(), menuBar.disableProperty());
    }

    /**
     * Exports the items of the selected round in the ticked formats, as one file or split among
     * reviewers, and can then download each item's PDF or HTML next to the export.
     */
    @FXML
    public void onExportSpecific(ActionEvent event) {
        boolean isCSV = exportCSV.selectedProperty().get();
        boolean isBIB = exportBIB.selectedProperty().get();
        boolean isDownload = exportDownload.selectedProperty().get();

        int[] reviewerSet = parseReviewerSet(exportNoReviewers.getText());

        // At least one file format is required; the download option alone is not enough.
        if (!(isCSV || isBIB)) {
            Dialog.error("You have to choose at least one file format (csv or bib) for export.");
            return;
        }
        File f;
        // More than one reviewer block needs a folder for the reviewer_N subfolders; otherwise a
        // single file is chosen, with CSV taking precedence when both formats are ticked, and the
        // BibTeX path is later derived from it.
        if (reviewerSet.length > 1) {
            f = ExportManager.getDirectory();
        } else if (isCSV) {
            f = ExportManager.getCSVFile();
        } else {
            f = ExportManager.getBibFile();
        }

        if (f == null) {
            return;
        }

        Transaction.start("Export data...",
                () -> {
                    // The download list exists only when downloading is ticked; a null list tells
                    // exportData to queue nothing.
                    List<LibraryItem> list = LibraryItemRetrieval.getByRound(round, true);
                    List<Tuple<File, String>> listToDownload = isDownload ? new LinkedList<>() : null;

                    // isRunning must be set before any export step, since exportCSVBIB and
                    // exportData skip all work while it is false.
                    isRunning = true;
                    status.registerCancelAction(() -> {
                        ExportManager.cancel();
                        isRunning = false;
                    });
                    if (reviewerSet.length > 1) {
                        Map<Integer, List<LibraryItem>> reviewerToItems = new HashMap<>();
                        for (int i = 0; i < reviewerSet.length; i++) {
                            reviewerToItems.put(i, new ArrayList<>());
                        }
                        // hand out items round-robin, each reviewer taking a block of its configured size
                        int counter = 0, reviewerIndex = 0;
                        // For block sizes [2, 3] and seven items, reviewer 1 gets items 1-2,
                        // reviewer 2 gets items 3-5, then the index wraps and reviewer 1 also gets
                        // items 6-7.
                        for (LibraryItem item : list) {
                            if (!isRunning) {
                                return;
                            }
                            reviewerToItems.get(reviewerIndex).add(item);

                            counter++;
                            if (counter >= reviewerSet[reviewerIndex]) {
                                reviewerIndex++;
                                counter = 0;
                                if (reviewerIndex >= reviewerSet.length) {
                                    reviewerIndex = 0;
                                }
                            }
                        }

                        // Each share goes to reviewer_N, counted from one, as library.csv or
                        // library.bib, with the BibTeX file beside the CSV when both are ticked;
                        // the first ERROR or CANCELLED result stops the remaining reviewers and
                        // skips the downloads.
                        for (int i = 0; i < reviewerSet.length; i++) {
                            List<LibraryItem> items = reviewerToItems.get(i);
                            File reviewerDir = new File(f, "reviewer_" + (i + 1) + "/");
                            Util.makeDir(reviewerDir.getAbsolutePath());
                            File fileForExport = new File(reviewerDir, "library." + (isCSV ? "csv" : "bib"));

                            ExportManager.ExportResult result = exportCSVBIB(fileForExport, items, isCSV, isBIB, listToDownload,
                                    "Reviewer " + (i + 1) + " - ");

                            if (result == ExportManager.ExportResult.ERROR) {
                                Log.error("Could not export reviewer's file " + fileForExport, null);
                                Dialog.error("Could not export the reviewers file.");
                                return;
                            }
                            if (result == ExportManager.ExportResult.CANCELLED) {
                                return;
                            }
                        }
                    } else {
                        status.registerCancelAction(() -> {
                            ExportManager.cancel();
                            isRunning = false;
                        });
                        // The single-file path writes straight to the chosen file with no status
                        // prefix.
                        ExportManager.ExportResult result = exportCSVBIB(f, list, isCSV, isBIB, listToDownload, "");
                        if (result == ExportManager.ExportResult.ERROR) {
                            Log.error("Could not export single file " + f, null);
                            Dialog.error("Could not export the file.");
                            return;
                        }
                        if (result == ExportManager.ExportResult.CANCELLED) {
                            return;
                        }
                    }

                    // Downloads start only after every export has finished and only while not
                    // cancelled; files already on disk are skipped but still counted, so 3 of 12
                    // handled shows 0.25 and a full run ends at 1.0.
                    if (listToDownload != null && isRunning) {
                        downloadCounter = 0;
                        downloadTotal = listToDownload.size();
                        status.update("Download files...", 0.0);
                        for (Tuple<File, String> data : listToDownload) {
                            if (!isRunning) {
                                return;
                            }
                            if (data.Item1.exists()) {
                                downloadCounter++;
                                status.update((double) downloadCounter / downloadTotal);
                                continue;
                            }
                            // The parent folder is created first; a failed download is only logged
                            // as a warning and counted, so one bad URL does not stop the rest.
                            Util.makeDir(data.Item1.getParent());
                            try {
                                FileUtils.copyURLToFile(new URL(data.Item2), data.Item1);
                            } catch (Exception ex) {
                                Log.warning("Could not download from " + data.Item2, ex);
                            }
                            downloadCounter++;
                            status.update((double) downloadCounter / downloadTotal);
                        }
                    }
                },
                mainVBox.disableProperty(), menuBar.disableProperty());
    }

    /**
     * Writes the CSV and/or BibTeX file for one item list and merges both results with combine,
     * starting from SUCCESSFUL; each format is skipped once isRunning is false, and statusAdd
     * prefixes the status text, as in "Reviewer 2 - Export csv...".
     */
    private ExportManager.ExportResult exportCSVBIB(File f, List<LibraryItem> items, boolean asCSV, boolean asBIB, 
            List<Tuple<File, String>> listToDownload, String statusAdd) {
        String fileN = f.getAbsolutePath();
        ExportManager.ExportResult result = ExportManager.ExportResult.SUCCESSFUL;
        if (asCSV && isRunning) {
            status.update(statusAdd + "Export csv...");
            result = result.combine(exportData(f, true, items, listToDownload));
        }
        if (asBIB && isRunning) {
            status.update(statusAdd + "Export bib...");
            // With both formats the BibTeX path is the CSV path with its last three characters
            // replaced, so /out/library.csv becomes /out/library.bib; only the first export gets
            // the download list, so each file is queued once.
            File bib = asCSV ? new File(fileN.substring(0, fileN.length() - 3) + "bib") : f;
            result = result.combine(exportData(bib, false, items, asCSV ? null : listToDownload));
        }
        return result;
    }

    /**
     * Queues downloads for the items when a list is given, then writes the file as CSV or BibTeX;
     * cancelling during queuing returns CANCELLED before anything is written.
     */
    private ExportManager.ExportResult exportData(File f, boolean asCSV, List<LibraryItem> items, List<Tuple<File, String>> listToDownload) {
        if (listToDownload != null && isRunning) {
            // Numbering starts at one on each call and follows list order, so a name like
            // 1_Title.pdf in the pdfs folder beside the export file matches the item's position in
            // that export.
            int counter = 1;
            File pdfFolder = new File(f.getParentFile(), "pdfs/");
            for (LibraryItem item : items) {
                if (!isRunning) {
                    return ExportManager.ExportResult.CANCELLED;
                }
                // A URL on the item itself ending in .pdf wins; otherwise the resources are
                // scanned up to the first one typed PDF or ending in .pdf, and the first HTML
                // resource seen before it is kept as a fallback.
                String pdfUrl = (item.getUrl() != null && item.getUrl().endsWith(".pdf")) ? item.getUrl() : null;
                String htmlUrl = null;
                if (pdfUrl == null) {
                    for (OnlineResource or : item.getListOfResources()) {
                        if (pdfUrl == null && (or.getType() == OnlineResourceType.PDF || or.getUrl().endsWith(".pdf"))) {
                            pdfUrl = or.getUrl();
                            break;
                        }
                        if (htmlUrl == null && or.getType() == OnlineResourceType.HTML) {
                            htmlUrl = or.getUrl();
                        }
                    }
                }
                String title = ParseUtil.makeFileString(item.getTitle());
                // The file-safe title is cut to 20 characters; an item with neither a PDF nor an
                // HTML link is skipped but still uses up a number.
                String fileTitle = title.length() > 20 ? title.substring(0, 20) : title;
                if (pdfUrl != null) {
                    File pdfF = new File(pdfFolder, counter + "_" + fileTitle + ".pdf");
                    listToDownload.add(new Tuple<>(pdfF, pdfUrl));
                } else if (htmlUrl != null) {
                    File htmlF = new File(pdfFolder, counter + "_" + fileTitle + ".html");
                    listToDownload.add(new Tuple<>(htmlF, htmlUrl));
                }
                counter++;
            }
        }
        return asCSV ? ExportManager.exportCSV(f, items, status) : ExportManager.exportBIB(f, items, status);
    }

    /**
     * Shows one overview row: stores the round for onExportSpecific, sets the heading, fills the
     * per-reviewer table and enables or disables the specific-export controls.
     */
    public void setSelectionRound(SelectionRound round, SelectionStatistic statistic) {
        this.round = round;
        // No statistic means nothing is selected; a statistic without a round is the base
        // search-results row; otherwise the heading shows the one-based round number and its
        // rating statement.
        roundStatement.setText(statistic == null ? "Select a round for more details"
                : round == null ? "Search Results"
                : ("Round " + (round.getRound() + 1) + ": " + round.getRatingStatement()));
        roundTable.getItems().clear();
        roundTable.setDisable(round == null);
        if (round != null && statistic != null) {
            // Only rating columns up to the scale maximum stay visible, so a maximum of 5 hides
            // columns 6 and 7.
            int max = round.getRatingScale().getMax();
            for (int rating : ratingToColumn.keySet()) {
                TableColumn<SelectionRoundDetailsWrapper, Number> column = ratingToColumn.get(rating);
                column.setVisible(rating <= max);
            }
            List<SelectionRoundDetailsWrapper> list = SelectionRoundDetailsWrapper.get(statistic);
            roundTable.getItems().addAll(list);
        }
        // The base row can always be exported, a round row only once its statistic is ready for
        // discussion, and with no selection every export control is disabled.
        boolean isRoundEvaluated = statistic == null ? false : (round == null ? true : statistic.isReadyForDiscussion());
        exportBIB.setDisable(!isRoundEvaluated);
        exportCSV.setDisable(!isRoundEvaluated);
        exportDownload.setDisable(!isRoundEvaluated);
        exportNoReviewers.setDisable(!isRoundEvaluated);
        exportReviewers.setDisable(!isRoundEvaluated);
        btnExport.setDisable(!isRoundEvaluated);
    }

}
