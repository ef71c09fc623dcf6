/*
 * Drives the review screen, where a reviewer rates the library items of the current selection
 * round one at a time. initialize wires the listeners and the item view. onOpen loads the round
 * from ReviewManager, and setRound rebuilds the rating buttons and then shows an item through
 * nextItem or setItem. ReviewManager holds the position in the round and the stored rating. This
 * controller holds the on-screen choice in ratingButtons, where index 0 is the corrupted button
 * and the scale buttons follow; that index is the value that gets saved. Leaving a changed item
 * goes through move, which checks getRatingState first.
 */
package org.milavan.slrtoolx.view.app.review;

import de.bpetry.util.Dialog;
import de.bpetry.util.WindowController;
import de.bpetry.util.gui.Icon;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.controller.review.ReviewManager;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryItemRetrieval;
import org.milavan.slrtoolx.model.review.Rating;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.StarRating;
import org.milavan.slrtoolx.model.review.enums.LikertScale;
import org.milavan.slrtoolx.model.review.enums.RatingScale;
import org.milavan.slrtoolx.view.IMainModeWindow;
import org.milavan.slrtoolx.view.LibraryItemView;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;

/**
 * FXML Controller class
 */
public class ReviewWindowController extends WindowController implements IMainModeWindow{

    @FXML
    private Button btnBack;
    @FXML
    private Button btnNext;
    @FXML
    private Label ratingStatement;
    @FXML
    private ToggleButton ratingStarButton;
    @FXML
    private HBox ratingBox;
    @FXML
    private TextField ratingComment;
    @FXML
    private ToggleButton corruptedButton;
    @FXML
    private Button nextButton;
    @FXML
    private MenuBar menuBar;
    
    @FXML
    private VBox mainVBox;
    
     @FXML
     private BorderPane mainBorderPane;
    
    private StatusBar status;
    private LibraryItemView itemView;
    
    /**
     * Round whose buttons are shown. setRound compares it with the new round to decide whether to
     * advance, and while it is null setRating leaves every button unchanged.
     */
    private SelectionRound round = null;
    
    /**
     * A button's position in this list is the rating value used by getRating, setRating and the
     * digit shortcut. setRound rebuilds the list so that corruptedButton is always at index 0.
     */
    private final ArrayList<ToggleButton> ratingButtons = new ArrayList<>();
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        WindowManager.setupViewMenu(menuBar, this);
        status = new StatusBar(mainBorderPane);
        
        itemView = new LibraryItemView();
        mainVBox.getChildren().add(itemView.getMainElement());

        // a single digit selects a rating, ` toggles the star, comments are limited to 250 characters
        ratingComment.textProperty().addListener((observable, oldValue, newValue) -> {
            // The whole text must be one digit, so digits inside a longer comment stay as text.
            // Typing 3 into an empty field selects the button at index 3, which is the third scale
            // button, and clears the field. If no button has that index, the 3 stays as comment
            // text.
            if (newValue.matches("\\d") && setRating(ParseUtil.parseInt(newValue))) {
                ratingComment.setText("");
            } else if (newValue.equals("`")) {
                ratingStarButton.selectedProperty().set(!ratingStarButton.selectedProperty().get());
                ratingComment.setText("");
            } else if (newValue.length() > 250) {
                // Setting the text fires this listener again with the shortened value, which
                // passes all three checks unchanged.
                ratingComment.setText(newValue.substring(0, 250));
            }
        });
        // Selecting the corrupted button picks rating 0, and deselecting it clears the rating.
        corruptedButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue ^ newValue) {
                setRating(newValue ? 0 : -1);
            }
        });
        btnBack.setOnAction(event -> move(false));
        btnNext.setOnAction(event -> move(true));
        
        Icon.setIcon(ratingStarButton, "\uf005");
        ratingStarButton.setTooltip(new Tooltip("Mark this item to access it later (`)"));
        ratingStarButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            LibraryItem item = ReviewManager.getItem();
            if ((oldValue ^ newValue) && item != null) {
                // Stores the star for the current reviewer and item. setItem also sets this
                // property, so loading an item whose star state differs from the button's state
                // fires this listener and writes back the value just read.
                Transaction.start(() ->
                        StarRating.setStarRating(ReviewManager.getReviewer(), item, newValue),
                        ratingStarButton.disableProperty());
            }
        });
        
    }

    //region interface implementation

    @Override
    public void onOpen() {
        // While this window is open, Transaction reports to its status bar. onClose sets it back
        // to null.
        Transaction.setStatusBar(status);
        status.update(StatusBar.READY, false);
        itemView.setHighlight(KeywordGroup.getKeywordGroups());
        ReviewManager.checkRound();
        setRound(ReviewManager.getRound());
    }

    @Override
    public boolean onClose() {
        Transaction.setStatusBar(null);
        return true;
    }

    @Override
    public ProgramMode getMode() {
        return ProgramMode.Review;
    }

    @Override
    public ConsoleUI getConsole() {
        return null;
    }
    
    //endregion
    
    //region FXML callbacks

    @FXML
    private void onSaveAndNext(ActionEvent event) {
        saveAndNext();
    }

    @FXML
    private void onCommentEnter(ActionEvent event) {
        saveAndNext();
    }
    
    //endregion
    
    //region internal functions
    
    private void setRound(SelectionRound round) {
        // Advances only when the round changed or ReviewManager has no current item, so reopening
        // the window on the same round shows the item the reviewer left.
        boolean nextItem = this.round != round || ReviewManager.getItem() == null;
        this.round = round;
        ratingBox.getChildren().clear();
        ratingButtons.clear();
        // corruptedButton keeps its listener from initialize. Only the scale buttons are recreated
        // for each round.
        ratingButtons.add(corruptedButton);
        itemView.setVisibleFields(round != null ? round.getVisibleFields() : new HashSet<>());
        itemView.setItem(null);
        long evaluatedItems = round == null ? 0 : LibraryItemRetrieval.countEvaluated(round);
        if (evaluatedItems > 0) {
            // setItem with null disables the inputs and sets its own statement, which the next
            // line overwrites.
            setItem(null, null);
            ratingStatement.setText("Evaluation of the round has already been started. " +
                    "Review is not possible during evaluation.");
        } else if (round != null) {
            ratingStatement.setText(round.getRatingStatement());
            RatingScale rs = round.getRatingScale();
            for (LikertScale ls : rs.getValues()) {
                int value = ls.getValue(rs);
                ToggleButton tb = new ToggleButton(ls.toString() + "\n(" + value + ")");
                tb.setTextAlignment(TextAlignment.CENTER);
                tb.setWrapText(true);
                tb.setMinHeight(70);
                tb.setPrefWidth(120);
                ratingButtons.add(tb);
                ratingBox.getChildren().add(tb);
                // Selecting a scale button requests its scale value, and deselecting it clears the
                // rating.
                tb.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    if (oldValue ^ newValue) {
                        setRating(newValue ? value : -1);
                    }
                });
            }
            nextItem(nextItem);
        } else {
            setItem(null, null);
            ratingStatement.setText("All selection rounds are complete.");
        }
    }
    
    /**
     * With next false, this reloads ReviewManager's current item and stored rating without moving.
     */
    private void nextItem(boolean next) {
        if (next) {
            ReviewManager.next();
        }
        LibraryItem item = ReviewManager.getItem();
        Rating rating = ReviewManager.getRating();
        setItem(item, rating);
    }

    private void previousItem() {
        ReviewManager.previous();
        LibraryItem item = ReviewManager.getItem();
        Rating rating = ReviewManager.getRating();
        setItem(item, rating);
    }
    
    private void setItem(LibraryItem item, Rating rating) {
        itemView.setItem(item);
        ratingStatement.setText(item == null
                ? "No more items to rate in this round."
                : round.getRatingStatement());
        
        ratingComment.setDisable(item == null);
        for (ToggleButton tb : ratingButtons) {
            tb.setDisable(item == null);
        }
        // Next is enabled only on items that already have a stored rating. An unrated item can be
        // left forward only through saveAndNext, which stores a rating first.
        btnNext.setDisable(!ReviewManager.isNext() || rating == null);
        btnBack.setDisable(!ReviewManager.isPrevious());
        
        ratingStarButton.setDisable(item == null);
        ratingStarButton.selectedProperty().set(item == null
                ? false
                : StarRating.isStarred(ReviewManager.getReviewer(), item));
        
        // Restores the stored rating index, or clears all buttons when there is no stored rating.
        setRating(rating == null ? -1 : rating.getRating());
        ratingComment.setText(rating == null ? "" : rating.getComment());
        // Focus goes to the comment field so the digit and ` shortcuts work at once.
        ratingComment.requestFocus();
    }

    /**
     * Returns the list position of the first selected button: 0 for corrupted, 1 and up for the
     * scale buttons, and -1 when none is selected.
     */
    private int getRating() {
        for (int n = 0; n < ratingButtons.size(); n++) {
            ToggleButton tb = ratingButtons.get(n);
            if (tb.isSelected()) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Selects the button at list position rating and deselects all the others. Any value with no
     * matching button, such as -1, clears the selection and returns false.
     */
    private boolean setRating(int rating) {
        ToggleButton activate = null;
        if (round != null) {
            for (int n = 0; n < ratingButtons.size(); n++) {
                ToggleButton tb = ratingButtons.get(n);
                if (n == rating) {
                    activate = tb;
                } else if (tb.isSelected()) {
                    tb.setSelected(false);
                }
            }
        }
        if (activate != null) {
            activate.setSelected(true);
        }
        // Deselecting buttons fires their listeners, which call back into this method. This line
        // runs after those nested calls, so the outer request decides the button's final state.
        nextButton.setDisable(activate == null);
        return activate != null;
    }
    
    private void saveAndNext() {
        if (save()) {
            nextItem(true);
        } else {
            Dialog.error("Please rate the item first!");
        }
    }
    
    private boolean save() {
        int rating = getRating();
        // itemView.getItem() is null when no item is loaded, for example after the round has
        // ended.
        if (rating == -1 || itemView.getItem() == null) {
            return false;
        } else {
            String comment = ratingComment.getText();
            // Saves the list index together with the comment text. ReviewManager supplies the item
            // it belongs to.
            ReviewManager.saveRating(rating, comment);
            return true;
        }
    }
    
    private boolean move(boolean moveForward) {
        switch (getRatingState()) {
            case -1:
                Dialog.error("You can't remove a rating from an already rated item." +
                        " Please rate the item first before going on");
                return false;
            // There is no break after this case. Whether the user saves or discards, execution
            // falls into case 0 and moves on.
            case 1:
                if (Dialog.confirm("The item's rating has been changed. Press 'OK' to" +
                        " save the changes or 'Cancel' to discard them.")) {
                    save();
                }
            case 0:
                if (moveForward) {
                    nextItem(true);
                } else {
                    previousItem();
                }
                break;
        }
        return true;
    }
    
    /**
     * Returns the state of the current rating:
     * -1: Rating submitted but no rating box selected
     * 0: Unchanged rating boxes
     * 1: Changed rating boxes
     * @return one of the states
     */
    private int getRatingState() {
        Rating r = ReviewManager.getRating();
        int rat = getRating();
        String comment = ratingComment.getText();
        // Examples: a stored rating of 2 with no button selected gives -1. A stored rating of 2
        // with comment "a", button 2 selected and comment "ab" gives 1. No stored rating and
        // nothing selected gives 0.
        if (r != null && rat == -1) {
            return -1;
        }
        if (r == null) {
            return rat == -1 ? 0 : 1;
        } else {
            return r.getRating() == rat && r.getComment().equals(comment) ? 0 : 1;
        }
    }
    
    //endregion
}
