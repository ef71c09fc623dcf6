package org.milavan.slrtoolx.view.app.setup;

import de.bpetry.util.Dialog;
import de.bpetry.util.WindowController;
import de.bpetry.util.gui.GuiUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;
import org.milavan.slrtoolx.model.review.enums.DiscussionCriterion;
import org.milavan.slrtoolx.model.review.enums.RatingScale;
import org.milavan.slrtoolx.model.review.enums.RatingSummary;
import org.milavan.slrtoolx.model.review.enums.SelectionRoundState;
import org.milavan.slrtoolx.model.review.enums.SelectionRoundType;
import org.milavan.slrtoolx.model.search.criterion.Comparator;

/**
 * The setup window controller to edit a selection round.
 *
 */
public class SelectionRoundSetupController extends WindowController implements Initializable {
  /**
   * Raw combo boxes. Each is filled with one enum type in initialize, and getValue casts the
   * selection back to that type when saving.
   */
  @FXML private ComboBox roundType;
  @FXML private TextField statement;
  @FXML private ComboBox ratingScale;
  @FXML private ComboBox ratingSummary;
  @FXML private ComboBox ratingComparator;
  @FXML private TextField ratingThreshold;
  @FXML private ComboBox discussionCriterion;
  @FXML private ComboBox discussionComparator;
  @FXML private TextField discussionThreshold;
  
  @FXML private CheckBox fieldTitle;
  @FXML private CheckBox fieldAbstract;
  @FXML private CheckBox fieldAuthors;
  @FXML private CheckBox fieldYear;
  @FXML private CheckBox fieldVenue;
  @FXML private CheckBox fieldKeywords;
  @FXML private CheckBox fieldUrl;
  
  // the round which is edited
  private SelectionRound round;
  
  // a method which is executed when the window closes
  private Runnable closingMethod;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    GuiUtil.enumComboBox(roundType, SelectionRoundType.valuesSorted());
    GuiUtil.enumComboBox(ratingScale, RatingScale.valuesSorted());
    GuiUtil.enumComboBox(ratingSummary, RatingSummary.valuesSorted());
    // Both comparator boxes offer only the numeric comparators, because each one is applied to a
    // numeric threshold field.
    GuiUtil.enumComboBox(ratingComparator, Comparator.numericComparators());
    GuiUtil.makeTextFieldNumeric(ratingThreshold);
    GuiUtil.enumComboBox(discussionCriterion, DiscussionCriterion.valuesSorted());
    GuiUtil.enumComboBox(discussionComparator, Comparator.numericComparators());
    GuiUtil.makeTextFieldNumeric(discussionThreshold);
  }
  
  /**
   * Opens the window with the given round. If null is passed it will
   * be interpreted as a new one.
   * 
   * @param round The round to edit or nothing if it is a new one.
   * @param onClose A method which is executed when the window closes.
   */
  public void open(SelectionRound round, Runnable onClose) {
    // This is run only after a successful save. Cancelling hides the window without calling it.
    closingMethod = onClose;
    
    if (round == null) {
      // A fresh round has no positive id, so onSave adds it to the manager's list instead of
      // saving it through Hibernate.
      round = new SelectionRound();
    }
    this.round = round;
    
    // update and show the window later in the JavaFX application thread
    Platform.runLater(() -> {
      // The controls are filled before showing, so the window never appears with the previous
      // round's values.
      update();
      getWindow().show();
    });    
  }
  
  /**
   * Updates the page based on the given round.
   */
  private void update() {
    // display the controls depending on the round state
    // in particular, disable fields for which a save will not have effect
    SelectionRoundState state = SelectionRoundManager.getRoundState(round);
    // States are ordered. From UNDER_REVIEW on, type, statement, scale and visible fields are
    // locked. From UNDER_EVALUATION on, every control is locked.
    boolean allDisabled = state.gtEq(SelectionRoundState.UNDER_EVALUATION);
    boolean ratingDisabled = allDisabled || state.gtEq(SelectionRoundState.UNDER_REVIEW);
    roundType.setDisable(ratingDisabled);
    statement.setDisable(ratingDisabled);
    ratingScale.setDisable(ratingDisabled);
    ratingSummary.setDisable(allDisabled);
    ratingComparator.setDisable(allDisabled);
    ratingThreshold.setDisable(allDisabled);
    discussionCriterion.setDisable(allDisabled);
    discussionComparator.setDisable(allDisabled);
    discussionThreshold.setDisable(allDisabled);
    
    // data from round
    roundType.getSelectionModel().select(round.getType());
    statement.setText(round.getRatingStatement());
    ratingScale.getSelectionModel().select(round.getRatingScale());
    ratingSummary.getSelectionModel().select(round.getRatingSummary());
    ratingComparator.getSelectionModel().select(round.getRatingComparator());
    ratingThreshold.setText(round.getRatingThreshold()+"");
    discussionCriterion.getSelectionModel().select(round.getDiscussionCriterion());
    discussionComparator.getSelectionModel().select(round.getDiscussionComparator());
    discussionThreshold.setText(round.getDiscussionThreshold()+"");
    
    // set checkboxes for visible fields
    setFieldState(fieldTitle, LibraryItemFieldName.TITLE, ratingDisabled);
    setFieldState(fieldAbstract, LibraryItemFieldName.ABSTRACT, ratingDisabled);
    setFieldState(fieldAuthors, LibraryItemFieldName.AUTHORS, ratingDisabled);
    setFieldState(fieldYear, LibraryItemFieldName.YEAR, ratingDisabled);
    setFieldState(fieldVenue, LibraryItemFieldName.VENUE, ratingDisabled);
    setFieldState(fieldKeywords, LibraryItemFieldName.KEYWORDS, ratingDisabled);
    setFieldState(fieldUrl, LibraryItemFieldName.URL, ratingDisabled);
  }
  
  /**
   * Set the field state of the checkbox. If the field is contained in the
   * round setting as visible it will be set to check.
   * 
   * @param cb The chechbox.
   * @param field The field.
   * @param disabled If the checkbox should be disabled.
   */
  private void setFieldState(CheckBox cb, LibraryItemFieldName field, boolean disabled) {
    cb.setDisable(disabled);
    cb.selectedProperty().set(round.getVisibleFields().contains(field));
  }
  
  /**
   * Passes the state of the checkbox to the round visible fields list. If the
   * checkbox is check and the field not contained the field will be added. If
   * the checkbox is not check and the field contained the field will be removed.
   * If it is the same state as on entering the view nothing will happen.
   * 
   * @param cb The checkbox.
   * @param field The field.
   */
  private void passFieldState(CheckBox cb, LibraryItemFieldName field) {
    // The list changes only when the box differs from it, so a field is never added twice or
    // removed when absent.
    boolean state = cb.selectedProperty().get();
    boolean contains = round.getVisibleFields().contains(field);
    if (state == true && contains == false) {
      round.getVisibleFields().add(field);
    } else if (state == false && contains == true) {
      round.getVisibleFields().remove(field);
    }
  }
  
  /**
   * Statement and rating threshold are always required. The discussion threshold may stay empty
   * only when the criterion is None. Locked controls still hold the values loaded in update, so
   * writing them back leaves those settings unchanged.
   */
  @FXML
  private void onSave(ActionEvent event) {
    // check the input
    if (statement.getText().isEmpty()) {
      Dialog.warning("Please enter a statement.");
      return;
    }
    if (ratingThreshold.getText().isEmpty()) {
      Dialog.warning("Please enter a threshold for the rating.");
      return;
    }
    if (discussionThreshold.getText().isEmpty() &&
        discussionCriterion.getSelectionModel().getSelectedItem() != DiscussionCriterion.None) {
      Dialog.warning("Please enter a threshold for the discussion criterion.");
      return;
    }
    
    // save the settings in the round
    round.setType((SelectionRoundType)getValue(roundType));
    round.setRatingStatement(statement.getText());
    round.setRatingScale((RatingScale)getValue(ratingScale));
    round.setRatingSummary((RatingSummary)getValue(ratingSummary));
    round.setRatingComparator((Comparator)getValue(ratingComparator));
    round.setRatingThreshold(ParseUtil.parseDouble(ratingThreshold.getText()));
    round.setDiscussionCriterion((DiscussionCriterion)getValue(discussionCriterion));
    round.setDiscussionComparator((Comparator)getValue(discussionComparator));
    round.setDiscussionThreshold(ParseUtil.parseDouble(discussionThreshold.getText()));
    
    // update the visible fields
    passFieldState(fieldTitle, LibraryItemFieldName.TITLE);
    passFieldState(fieldAbstract, LibraryItemFieldName.ABSTRACT);
    passFieldState(fieldAuthors, LibraryItemFieldName.AUTHORS);
    passFieldState(fieldYear, LibraryItemFieldName.YEAR);
    passFieldState(fieldVenue, LibraryItemFieldName.VENUE);
    passFieldState(fieldKeywords, LibraryItemFieldName.KEYWORDS);
    passFieldState(fieldUrl, LibraryItemFieldName.URL);
    
    // make the changes persistent
    if (round.getId() > 0) {       
      // A positive id means the round is already stored, so it is saved in place.
      Hibernate.save(round);
    } else {
      // New rounds are only appended here. Their list position decides where they appear among the
      // rounds in the setup window.
      SelectionRoundManager.getSelectionRounds().add(round);
    }
    
    // close the window and call the closing action
    getWindow().hide();
    // This runs after hiding, so the caller can refresh its view once the edit has been applied.
    closingMethod.run();
  }
  
  /**
   * Gets the selected item from a combo box.
   * 
   * @param cb The combo box.
   * @return The selected item.
   */
  private <T> T getValue(ComboBox cb) {
    // Unchecked cast. A mismatched type fails with a ClassCastException at the caller's cast, not
    // here.
    return (T)cb.getSelectionModel().getSelectedItem();
  }
  
  /**
   * Nothing has been written to the round yet, so hiding discards every edit. The closing method
   * is not run.
   */
  @FXML
  private void onCancel(ActionEvent event) {
    // cancel editing, just close the window
    getWindow().hide();
  }
  
}
