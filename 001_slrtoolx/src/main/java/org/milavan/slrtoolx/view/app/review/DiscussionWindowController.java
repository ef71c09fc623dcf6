/*
 * Drives the discussion-mode window, in which the team settles each item's decision for a
 * selection round after looking at every reviewer's rating. On open it refreshes the statistics
 * and asks DiscussionManager for the round. setRound then shows either a status message with
 * evaluate and reset controls, or the rating controls for the item under DiscussionManager's
 * cursor. Back, next and save-and-next move that cursor, and setItem fills the ratings table and
 * sets the toggles from the item's round tag. Three toggles encode one integer rating (0
 * corrupted, 1 include, 2 exclude, -1 none), which setRating writes and getRating reads. Long
 * operations run through Transaction, whose completion callback reloads the current round on the
 * JavaFX thread.
 */
package org.milavan.slrtoolx.view.app.review;

import de.bpetry.util.Dialog;
import de.bpetry.util.WindowController;
import de.bpetry.util.gui.Icon;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.controller.review.DiscussionManager;
import org.milavan.slrtoolx.controller.review.ReviewManager;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryItemRetrieval;
import org.milavan.slrtoolx.model.review.Rating;
import org.milavan.slrtoolx.model.review.RoundTag;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;
import org.milavan.slrtoolx.model.review.SelectionStatistic;
import org.milavan.slrtoolx.model.review.SelectionStatisticManager;
import org.milavan.slrtoolx.model.review.StarRating;
import org.milavan.slrtoolx.view.IMainModeWindow;
import org.milavan.slrtoolx.view.LibraryItemView;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;

public class DiscussionWindowController extends WindowController implements IMainModeWindow {
    



    /**
     * Default text of the evaluate button; setRound switches the text to "Continue Evaluation"
     * once any item of the round has been evaluated, and back to this otherwise.
     */
    public static final String EVALUATE_BUTTON_LABEL = "Evaluate (press only if all reviewers are done in this round)";
    @FXML
    private Button btnBack;
    @FXML
    private Button btnNext;
    @FXML
    private Label ratingStatement;
    @FXML
    private ToggleButton corruptedButton;
    @FXML
    private Button nextButton;
    @FXML
    private MenuBar menuBar;
    @FXML
    private HBox ratingBox;
    @FXML
    private VBox mainVBox;
    @FXML
    private BorderPane mainBorderPane;
    /**
     * Raw-typed table whose items are the sorted view built in initialize, not itemTableData
     * directly.
     */
    @FXML
    private TableView overviewTable;
    @FXML
    private TableColumn<RatingWrapper, String> colReviewer;
    @FXML
    private TableColumn<RatingWrapper, Number> colRating;
    @FXML
    private TableColumn<RatingWrapper, String> colComment;
    /**
     * The observable list (model).
     */
    private ObservableList<RatingWrapper> itemTableData = FXCollections.observableArrayList();
    /**
     * Filtered Data list
     */
    private FilteredList<RatingWrapper> filteredData;
    /**
     * Sorted Data list
     */
    private SortedList<RatingWrapper> sortedData;
    /**
     * Built in code, not FXML, and placed in ratingBox only by setItem when no item is left to
     * discuss.
     */
    private Button btnFinish;
    private Button btnEvaluate;
    private Button btnResetEvaluate;
    /**
     * Together with corruptedButton these toggles hold the rating; setRating leaves at most one of
     * the three selected.
     */
    private ToggleButton btnInclude;
    private ToggleButton btnExclude;
    private StatusBar status;
    private LibraryItemView itemView;
    /**
     * Round being discussed, or null once all rounds are complete; handlers check it before
     * acting.
     */
    private SelectionRound round = null;
    /**
     * Created once and re-added to ratingBox each time the rating controls are rebuilt.
     */
    private final ToggleButton ratingStarButton = new ToggleButton("S");




    public void initialize(URL url, ResourceBundle rb) {
        WindowManager.setupViewMenu(menuBar, this);

        // Status Bar
        status = new StatusBar(mainBorderPane);

        // Item View
        itemView = new LibraryItemView();

        btnFinish = new Button("Finish Round");
        // After finishRound completes, the view reloads whatever round is now current; runLater
        // keeps that UI update on the JavaFX thread.
        btnFinish.setOnAction(event -> {
            if (round != null) {
                Transaction.start("Finish round...",
                        () -> DiscussionManager.finishRound(),
                        () -> Platform.runLater(() -> setRound(SelectionRoundManager.getCurrentSelectionRound())),
                        mainVBox);
            }
        });

        btnEvaluate = new Button(EVALUATE_BUTTON_LABEL);
        btnEvaluate.setOnAction(event -> {
            if (round != null && Dialog.confirm(
                    "You are in DISCUSSION mode and going to finish this round by evaluating reviewers responses. " +
                            "Only continue if all reviewers have provided their reviews. Continue?")) {
                // Lets the status bar's cancel action stop the evaluation through
                // DiscussionManager while it runs.
                status.registerCancelAction(() -> DiscussionManager.cancelRunningProcess());
                Transaction.start("Evaluating round...",
                        () -> DiscussionManager.evaluateRound(),
                        () -> Platform.runLater(() -> setRound(SelectionRoundManager.getCurrentSelectionRound())),
                        mainVBox);
            }
        });

        mainVBox.getChildren().add(itemView.getMainElement());

        btnResetEvaluate = new Button("Reset Evaluation");
        btnResetEvaluate.setOnAction(event -> {
            if (round != null && Dialog.confirm(
                    "You are going to remove any evaluation progress of this selection round. Continue?")) {
                status.registerCancelAction(() -> DiscussionManager.cancelRunningProcess());
                Transaction.start("Reseting Evaluation...",
                        () -> DiscussionManager.resetEvaluation(),
                        () -> Platform.runLater(() -> setRound(SelectionRoundManager.getCurrentSelectionRound())),
                        mainVBox);
            }
        });

        // Corrupted-Button
        corruptedButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // The XOR makes the listener act only on a real change; selecting gives rating 0,
            // while deselecting gives -1, which clears all three toggles.
            if (oldValue ^ newValue)
                setRating(newValue ? 0 : -1);
        });

        // Include-Button
        btnInclude = new ToggleButton("Include");
        btnInclude.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Selecting Include gives rating 1; deselecting it gives -1.
            if (oldValue ^ newValue)
                setRating(newValue ? 1 : -1);
        });

        // Exclude-Button
        btnExclude = new ToggleButton("Exclude");
        btnExclude.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Selecting Exclude gives rating 2; deselecting it gives -1.
            if (oldValue ^ newValue)
                setRating(newValue ? 2 : -1);
        });

        // Set button actions 
        btnBack.setOnAction((event) -> {
            // move can refuse or ask whether to save before the cursor moves, so the buttons do
            // not call previousItem directly.
            move(false);
        });

        btnNext.setOnAction((event) -> {
            move(true);
        });

        // Set data cell values
        colReviewer.setCellValueFactory(data -> data.getValue().getReviewer());
        // Cells bind to the wrapper's properties, so the ratings column sorts numerically.
        colRating.setCellValueFactory(data -> data.getValue().getRating());
        colComment.setCellValueFactory(data -> data.getValue().getComment());

        /**
         * Initialize Filtered Data and Sorted Data
         */
        filteredData = new FilteredList<>(itemTableData, item -> {
            // The predicate accepts every row, so all ratings of the item are shown.
            return true;
        });
        sortedData = new SortedList<>(filteredData);
        // Binding to the table's comparator makes clicks on column headers reorder sortedData and
        // leaves itemTableData in insertion order.
        sortedData.comparatorProperty().bind(overviewTable.comparatorProperty());
        overviewTable.setItems(sortedData);
        // Starts sorted by reviewer.
        overviewTable.getSortOrder().clear();
        overviewTable.getSortOrder().add(colReviewer);

        Icon.setIcon(ratingStarButton, "\uf005");
        ratingStarButton.setTooltip(new Tooltip("Mark this item to access it later"));
        // setItem also sets this property from code, so moving between items whose star states
        // differ writes the stored state back through StarRating.
        ratingStarButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            LibraryItem item = DiscussionManager.getItem();
            if ((oldValue ^ newValue) && item != null) {
                // The Transaction is handed the star button's disable property, so the button is
                // disabled while the star rating is written.
                Transaction.start(
                        () -> StarRating.setStarRating(ReviewManager.getReviewer(), item, newValue),
                        ratingStarButton.disableProperty());
            }
        });
    }

    @Override
    public void onOpen() {
        // Transaction reports to this window's status bar only while it is open; onClose
        // unregisters it.
        Transaction.setStatusBar(status);
        status.update(StatusBar.READY, false);
        itemView.setHighlight(KeywordGroup.getKeywordGroups());
        // Statistics are refreshed before checkRound and setRound, because setRound decides
        // readiness from them.
        SelectionStatisticManager.update();
        DiscussionManager.checkRound();
        setRound(DiscussionManager.getRound());
    }

    @Override
    public boolean onClose() {
        Transaction.setStatusBar(null);
        return true;
    }

    @Override
    public ProgramMode getMode() {
        return ProgramMode.Discussion;
    }

    @Override
    public ConsoleUI getConsole() {
        return null;
    }

    @FXML
    private void onSaveAndNext(ActionEvent event) {
        saveAndNext();
    }




    /**
     * Depending on the state of the round the element of the view are getting created.
     * If the round is ready for Discussion the items for rating are showed.
     * If not an according message is displayed and a button to start/finish the evaluation process is displayed.
     *
     * @param round the round to be discussed.
     */
    private void setRound(SelectionRound round) {
        // Advance the cursor when the round changed or no item is current; otherwise setRound only
        // redraws the current item, as after an evaluation that stayed in the same round.
        boolean nextItem = this.round != round || DiscussionManager.getItem() == null;
        this.round = round;

        // Get statistic of round
        SelectionStatistic ssd = SelectionStatisticManager.getRoundStatistic(round);
        // A null round counts as not ready, and the short-circuit skips the statistic's readiness
        // check in that case.
        boolean ready = round != null && ssd.isReadyForDiscussion();

        // Round status
        itemTableData.clear();
        // Every control is reset here; setItem enables them again per item when the round is
        // ready.
        corruptedButton.setDisable(!ready);
        overviewTable.setDisable(!ready);
        btnBack.setDisable(true);
        btnNext.setDisable(true);
        nextButton.setDisable(true);
        itemView.setVisibleFields(ready ? round.getVisibleFields() : new HashSet<>());
        itemView.setItem(null);
        
        // Options
        ratingBox.getChildren().clear();

        if (!ready) {
            if (round == null) {
                // All rounds are complete.
                ratingStatement.setText("All selection rounds are complete.");
            } else {
                // Decide whether round can be evaluated and inform user
                String roundS = "Round " + (round.getRound() + 1) + " - ";
                roundS += "#reviewers: " + ssd.getReviewers().size() + " - ";
                boolean readyForEvaluation = ssd.isReadyForEvaluation();
                int waitingForReviewers = ssd.getReviewersWaitFor();
                // Message choice: evaluation possible, or no reviewer started (waiting count 0),
                // or waiting for that many reviewers, e.g. 2 gives "Waiting for 2 reviewer(s)...".
                ratingStatement.setText(roundS + (readyForEvaluation ? "Press 'Evaluate Round' to evaluate the statement for this round."
                        : waitingForReviewers == 0 ? "No reviewer has reviewed items in this round." :
                                "Waiting for " + waitingForReviewers + " reviewer(s) to finish the rating process."));
                if (readyForEvaluation) {
                    // A count above 0 means part of the round is already evaluated, so evaluation
                    // can continue or be reset.
                    long roundTags = LibraryItemRetrieval.countEvaluated(round);
                    btnEvaluate.setText(roundTags > 0 ? "Continue Evaluation" : EVALUATE_BUTTON_LABEL);
                    ratingBox.getChildren().add(btnEvaluate);
                    if (roundTags > 0) {
                        ratingBox.getChildren().add(btnResetEvaluate);
                    }
                }
            }
        } else {
            ratingStatement.setText(round.getRatingStatement());
            ratingBox.getChildren().add(ratingStarButton);
            ratingBox.getChildren().add(btnExclude);
            ratingBox.getChildren().add(btnInclude);

            // nextItem(false) shows the item already under the cursor instead of skipping it.
            nextItem(nextItem);
        }
    }

    /**
     * Depending on the parameter the view for the next item is prepared.
     *
     * @param next if there is either the next or the current item to get.
     */
    private void nextItem(boolean next) {
        // With next false the cursor stays put and the current item is redrawn.
        if (next)
            DiscussionManager.next();
        LibraryItem item = DiscussionManager.getItem();
        List<Rating> ratings = DiscussionManager.getListOfRating();
        RoundTag tag = DiscussionManager.getRoundTag();
        setItem(item, ratings, tag);
    }

    private void previousItem() {
        DiscussionManager.previous();
        LibraryItem item = DiscussionManager.getItem();
        List<Rating> ratings = DiscussionManager.getListOfRating();
        RoundTag tag = DiscussionManager.getRoundTag();
        setItem(item, ratings, tag);
    }

    /**
     * A null item means the cursor is past the last item, so only the finish and reset buttons are
     * offered.
     */
    private void setItem(LibraryItem item, List<Rating> ratings, RoundTag tag) {
        itemView.setItem(item);

        ratingBox.getChildren().clear();
        itemTableData.clear();
        if (item == null) {
            ratingStatement.setText("No more items to discuss. Press 'Finish Round' to move on to the next round.");
            ratingBox.getChildren().add(btnFinish);
            ratingBox.getChildren().add(btnResetEvaluate);
        } else {
            // Set ratings
            for (Rating r : ratings) {
                itemTableData.add(new RatingWrapper(r));
            }

            ratingStatement.setText(round.getRatingStatement());
            ratingBox.getChildren().add(ratingStarButton);
            ratingBox.getChildren().add(btnExclude);
            ratingBox.getChildren().add(btnInclude);
        }

        overviewTable.setDisable(item == null);
        corruptedButton.setDisable(item == null);
        ratingStarButton.setDisable(item == null);
        // Setting this can fire the star listener, which only writes a rating when an item is
        // present.
        ratingStarButton.selectedProperty().set(item == null ? false : StarRating.isStarred(ReviewManager.getReviewer(), item));
        // Next needs a finalized tag on this item as well as a following item; Back only needs a
        // previous one.
        btnNext.setDisable(item == null || !DiscussionManager.isNext() || tag == null || !tag.isFinalized());
        btnBack.setDisable(!DiscussionManager.isPrevious());
        if (tag == null)
            setRating(-1);
        else {
            // A finalized tag shows its final decision and an unfinalized one shows its
            // preliminary decision; corruption takes precedence, giving 0, then included 1, else
            // 2.
            boolean isIncluded = tag.isFinalized() ? tag.isFinallyIncluded() : tag.isPreliminaryIncluded();
            setRating(tag.isCorrupted() ? 0 : (isIncluded ? 1 : 2));
        }
    }

    


    // ==========================
    // CONTROLLER HANDLER METHODS
    // ==========================

    private boolean isCorrupted(int rating) {
        // Rating codes: 0 corrupted, 1 include, 2 exclude, -1 none.
        return rating == 0;
    }

    private boolean isExcluded(int rating) {
        // Corrupted counts as excluded, so save stores included=false, corrupted=true for rating
        // 0.
        return rating == 0 || rating == 2;
    }

    private int getRating() {
        // If several toggles were selected, corrupted wins over exclude, and exclude over include.
        return corruptedButton.selectedProperty().get() ? 0
                : btnExclude.selectedProperty().get() ? 2 : btnInclude.selectedProperty().get() ? 1 : -1;
    }

    /**
     * Set a toggle button's state only if it differs from the current one
     * 
     * @param b     the toggle button
     * @param state the state
     */
    private void setButtonState(ToggleButton b, boolean state) {

        // Setting only on a difference stops the selection listeners from firing again when
        // nothing changes, so setRating's recursion ends.
        if (b.selectedProperty().get() ^ state) {
            b.selectedProperty().set(state);
        }
    }

    /**
     * Set the toggle buttons according to the given rating.
     * 
     * @param rating The new state
     * @return whether no rating is set
     */
    private boolean setRating(int rating) {
        // Without a round the toggles stay as they are and the rating is reported as none.
        if (round != null) {
            setButtonState(corruptedButton, rating == 0);
            setButtonState(btnInclude, rating == 1);
            setButtonState(btnExclude, rating == 2);

            // Clearing another toggle above fires that toggle's listener, which calls
            // setRating(-1) and deselects the chosen one too; the switch selects it again. E.g.
            // choosing Include while Exclude is on: clearing Exclude also clears Include, then
            // case 1 selects Include again.
            switch (rating) {
            case 0:
                setButtonState(corruptedButton, true);
                break;
            case 1:
                setButtonState(btnInclude, true);
                break;
            case 2:
                setButtonState(btnExclude, true);
                break;
            default:
                rating = -1;
                break;
            }
        } else
            rating = -1;
        // Save-and-next is enabled only when a rating is selected.
        nextButton.setDisable(rating == -1);
        return rating == -1;
    }

    private void saveAndNext() {
        // The decision is stored before the cursor advances, so nextItem reads the updated tag.
        save();
        nextItem(true);
    }

    private void save() {
        int rat = getRating();
        // Nothing is stored without a round, an item shown or a chosen rating.
        if (!(round == null || itemView.getItem() == null || rat == -1)) {
            DiscussionManager.saveRoundTag(!isExcluded(rat), isCorrupted(rat));
        }
    }

    /**
     * Move to the next or previous item
     * 
     * @param moveForward whether to move forward or backward
     * @return whether the move has taken place
     */
    private boolean move(boolean moveForward) {
        // States from getDiscussionState: -1 the tag exists but no rating is chosen, 1 the view
        // differs from the tag, 0 nothing to save.
        switch (getDiscussionState()) {
        case -1:
            Dialog.error(
                    "You can't remove an already made decision. Please make a decision about the item first before going on");
            return false;
        case 1:
            boolean updRes = Dialog.confirm(
                    "The item's decision has been changed. Press 'OK' to save the changes or 'Cancel' to discard them.");
            // Case 1 falls through, so the move happens whether the change was saved or discarded.
            if (updRes) {
                save();
            }
            // continue!!
        case 0:
            if (moveForward)
                nextItem(true);
            else
                previousItem();
            return true;
        }
        return true;
    }

    private int getDiscussionState() {
        RoundTag t = DiscussionManager.getRoundTag();
        // An item without a tag has no stored decision to protect, so it moves freely.
        if (t == null)
            return 0;
        int rat = getRating();
        if (rat == -1)
            return -1;
        // A difference in the corrupted flag alone means the decision changed.
        if (isCorrupted(rat) ^ t.isCorrupted())
            return 1;
        // Both are corrupted here, so the include decision is irrelevant.
        if (t.isCorrupted())
            return 0;
        boolean isIncludedTag = t.isFinalized() ? t.isFinallyIncluded() : t.isPreliminaryIncluded();
        boolean isIncludedView = !isExcluded(rat);
        // Example: an unfinalized tag preliminarily included while Exclude (2) is selected gives
        // isIncludedTag true and isIncludedView false, so state 1.
        return isIncludedTag ^ isIncludedView ? 1 : 0;
    }

}
