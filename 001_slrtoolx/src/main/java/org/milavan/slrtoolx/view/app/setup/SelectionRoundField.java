/*
 * Builds one list row for a SelectionRound. The row has up and down buttons, text lines summing up
 * the rating statement and the round and disagreement evaluation rules, and edit and delete
 * buttons. Presses are handed with this field to the caller's SelectionRoundFieldActions, so the
 * caller does the actual editing, deleting or reordering. setButtonActions uses the round state
 * reported by SelectionRoundManager to decide which buttons get handlers and which are disabled.
 */
package org.milavan.slrtoolx.view.app.setup;

import de.bpetry.util.gui.Icon;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;
import org.milavan.slrtoolx.model.review.enums.SelectionRoundState;

public class SelectionRoundField {

    private final HBox row = new HBox();

    private final VBox positionBar = new VBox();
    /**
     * Each button is built from an icon glyph and a tooltip text.
     */
    private final Button btnUp
            = Icon.createIconTooltipButton("\uF062", "Move selection round up");
    private final Button btnDown
            = Icon.createIconTooltipButton("\uF063", "Move selection round down");
    private final Button btnEdit
            = Icon.createIconTooltipButton("\uF044", "Edit selection round");
    private final Button btnDelete
            = Icon.createIconTooltipButton("\uF00D", "Remove selection round");

    private final VBox informationBar = new VBox();
    private final HBox informationSplit = new HBox();
    private final Label statementLine = new Label();
    private final Label ratingLine = new Label();
    private final Label discussionLine = new Label();

    private final SelectionRound round;
    /**
     * Position of this row in the displayed list; it is compared with the manager's round count to
     * lock the down button on the last row.
     */
    private final int listIndex;

    /**
     * Callbacks the owner implements; each receives the field that was pressed.
     */
    public interface SelectionRoundFieldActions {
        void onEdit(SelectionRoundField field);
        void onDelete(SelectionRoundField field);
        void onMoveUp(SelectionRoundField field);
        void onMoveDown(SelectionRoundField field);
    }

    public SelectionRoundField(
            SelectionRound selectionRound,
            int listIndex,
            SelectionRoundFieldActions action) {
        this.round = selectionRound;
        this.listIndex = listIndex;

        row.setSpacing(5);
        row.setAlignment(Pos.CENTER_LEFT);

        positionBar.setSpacing(5);
        positionBar.setAlignment(Pos.CENTER);
        positionBar.getChildren().add(btnUp);
        positionBar.getChildren().add(btnDown);
        row.getChildren().add(positionBar);

        informationBar.setSpacing(5);
        informationBar.setPrefWidth(800);
        // Type, statement and scale form the first line; the two evaluation lines sit side by side
        // in informationSplit below it.
        statementLine.setText(round.getType().toString()
                + " statement: "
                + round.getRatingStatement() + " (" + round.getRatingScale() + ")");
        informationBar.getChildren().add(statementLine);

        ratingLine.setText("Round evaluation: "
                + round.getRatingSummary().toString()
                + " " + round.getRatingComparator()
                + " " + round.getRatingThreshold());

        informationSplit.getChildren().add(ratingLine);

        discussionLine.setText("Disagreement evaluation: "
                + round.getDiscussionCriterion().toString()
                + " " + round.getDiscussionComparator()
                + " " + round.getDiscussionThreshold());

        ratingLine.setPrefWidth(400);
        discussionLine.setPrefWidth(400);
        informationSplit.getChildren().add(discussionLine);
        informationBar.getChildren().add(informationSplit);
        row.getChildren().add(informationBar);

        row.getChildren().add(btnEdit);
        row.getChildren().add(btnDelete);

        setButtonActions(action);
    }

    /**
     * True only for an existing round whose evaluation has not started.
     */
    private static boolean isBeforeEvaluation(SelectionRound round) {
        return round != null && !SelectionRoundManager.isEvaluationStarted(round);
    }

    private void setButtonActions(SelectionRoundFieldActions action) {
        // Helper variables for UI
        SelectionRoundState state = SelectionRoundManager.getRoundState(round);

        // Edit button: editing only possible before the evaluation has started
        btnEdit.setOnAction(t -> action.onEdit(this));
        // States are compared with gtEq, so editing is locked once the state is UNDER_EVALUATION
        // or ranks above it.
        btnEdit.setDisable(state.gtEq(SelectionRoundState.UNDER_EVALUATION));

        // Not possible to delete or move a round that is under review
        if (state.gtEq(SelectionRoundState.UNDER_REVIEW)) {
            // From UNDER_REVIEW on, the method returns early: delete and both move buttons stay
            // disabled and get no handlers.
            btnDelete.setDisable(true);
            btnUp.setDisable(true);
            btnDown.setDisable(true);
            return;
        }
        btnDelete.setOnAction(t -> action.onDelete(this));

        // ------------------------- Position bar ----------------------------
        SelectionRound previousSelectionRound = SelectionRoundManager.get(round.getRound() - 1);
        SelectionRoundState previousState = SelectionRoundManager.getRoundState(previousSelectionRound);

        // Up button: only possible when the round before is not started
        boolean moveUp = previousState == SelectionRoundState.NOT_STARTED;
        // For example, round 3 may move up only while round 2 is NOT_STARTED.
        if (moveUp) {
            btnUp.setOnAction(t -> action.onMoveUp(this));
        } else {
            btnUp.setDisable(true);
        }

        // Down button
        if (listIndex < SelectionRoundManager.getSelectionRounds().size() - 1) {
            // With four rounds, indexes 0 to 2 can move down and index 3 cannot.
            btnDown.setOnAction(t -> action.onMoveDown(this));
        } else {
            btnDown.setDisable(true);
        }
    }

    public HBox getRow() {
        return row;
    }

    public SelectionRound getRound() {
        return round;
    }

    public int getListIndex() {
        return listIndex;
    }

}
