package org.milavan.slrtoolx.view.app.setup;

import de.bpetry.util.Dialog;
import de.bpetry.util.Log;
import de.bpetry.util.Util;
import de.bpetry.util.Window;
import de.bpetry.util.WindowController;
import de.bpetry.util.gui.GuiUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.base.ResearchQuestion;
import org.milavan.slrtoolx.model.base.ResearchQuestionManager;
import org.milavan.slrtoolx.model.base.SelectedSearchSource;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.SelectionRoundManager;
import org.milavan.slrtoolx.model.search.criterion.SearchCriteriaManager;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.milavan.slrtoolx.view.IMainModeWindow;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;

/**
 * The window main mode window to setup the SLR review process.
 *
 */
public class SetupWindowController extends WindowController implements IMainModeWindow {
  @FXML private BorderPane mainBorderPane;
  @FXML private TextArea researchQuestions;
  @FXML private MenuBar menuBar;
  @FXML private HBox keywordGroups;
  @FXML private VBox roundBox;
  @FXML private TextField txtKeywordGroup;
  @FXML private ProgressIndicator progressIndicator;
  @FXML private Label lblStatus;
  @FXML private HBox selectSearchSources;
  @FXML private TextField fromYearFilter;
  @FXML private TextField toYearFilter;
  @FXML private HBox searchCriteriaBox;
  
  // maps a checkbox to the assoziated library item type
  private Map<CheckBox, LibraryItemType> checkboxToType = new HashMap<>();
  
  /**
   * Created once and attached in initSearchSources. The source fields come from
   * SearchSourceField.getSearchSourceField and are updated in onOpen, not recreated.
   */
  private GridPane selectSearchSourcesPane = new GridPane();
  
  // the status bar for this view
  private StatusBar status;
  
  // the window for editing a selection round
  private Window<SelectionRoundSetupController> selectionRoundSetupWindow;
  
  @FXML
  private void addKeywordGroup(ActionEvent event) {
    // Only a completely empty name is rejected; a name made of spaces passes.
    if (txtKeywordGroup.getText().isEmpty()) {
      Dialog.error("Please enter a name for your keyword group");
      return;
    }
    KeywordGroupView.addKeywordGroup(keywordGroups, txtKeywordGroup.getText(), true);
    // Cleared only after the group was added, so a rejected name stays in place for correction.
    txtKeywordGroup.setText("");
  }
  
  /**
   * Runs once. The round editor window is built here and reused for every add and edit.
   */
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    // set up the menu
    WindowManager.setupViewMenu(menuBar, this);

    // initialize the status bar
    status = new StatusBar(mainBorderPane);
        
    // create the windows
    selectionRoundSetupWindow = new Window<>("Selection round editor", "SelectionRoundSetup.fxml", SelectionRoundSetupController.class);
        
    // initialize the automatic save of the research questions
    // they are saved in the database if the view loses the focus
    initResearchQuestions();
        
    // init selection of search sources
    initSearchSources();
    
    // init search criteria editor
    initSearchCriteria();
  }
    
  /**
   * Every opening reloads all sections from the model. The status bar is registered first, so
   * transactions during the reload report here.
   */
  @Override
  public void onOpen() {    
    // update the status bar reference
    Transaction.setStatusBar(status);
    
    // update the keyword groups
    updateKeywordGroups();
    
    // update the research questions
    updateResearchQuestions();
    
    // update the search sources
    updateSearchSources();
    
    // update the search criterion
    updateSearchCriteria();
       
    // update selection rounds
    updateSelectionRounds();
       
    // update the status bar
    status.update(StatusBar.READY, false);
  }

  /**
   * Focusing another node makes a focused autosave field lose focus and save. The 500 ms pause
   * gives those saves time to finish. Always returns true, so closing is never blocked.
   */
  @Override
  public boolean onClose() {    
    // focus an element to ensure data is saved
    mainBorderPane.requestFocus();
    
    // we have to sleep a bit to ensure all save tasks finished
    Util.sleep(500);    
    
    // clear the status bar reference
    Transaction.setStatusBar(null);
    
    return true;
  }
  
  @Override
  public ProgramMode getMode() {
    return ProgramMode.Setup;
  }
  
  @Override
  public ConsoleUI getConsole() {
    // no console in the setup mode
    return null;
  }

  /**
   * Passing null makes the editor create a new round. The list is redrawn only after a save.
   */
  @FXML
  private void onAddSelectionRoundButton(ActionEvent event) {
    // open the round setup window with a new round and the onClose action
    // the update of the ui is executed when it closes
    selectionRoundSetupWindow.getController().open(null, () -> updateSelectionRounds());
  }
  
  /**
   * Updates the selection round display box.
   */
  private void updateSelectionRounds() {
    // Rows are rebuilt from scratch. Each row's index is the child count before it is added, so it
    // matches the round's 0-based position in the manager list, which the move handlers rely on.
    roundBox.getChildren().clear();
        
    // for each round add the given controls 
    for (SelectionRound sr : SelectionRoundManager.getSelectionRounds()) {
      // create the pane and the view
      SelectionRoundField srf = new SelectionRoundField(sr, roundBox.getChildren().size(), new SelectionRoundHandler());
      
      // add to view
      roundBox.getChildren().add(srf.getRow());
    }
  }
  
  /**
   * Initializes the UI for the search source selection.
   */
  private void initSearchSources() {
    // create the pane and distribute the search sources on it
    selectSearchSourcesPane.setHgap(20);
    selectSearchSourcesPane.setVgap(20);
    selectSearchSources.getChildren().add(selectSearchSourcesPane);
        
    // Fields go in even grid columns, three per column, with separators in the odd columns between
    // them. For example, the fourth and fifth sources land in grid column 2, rows 0 and 1, each
    // with a separator in column 1.
    int column = 0;
    int row = 0;
    for (SearchSource ss : SearchSource.values()) {
      // skip none
      if (ss == SearchSource.None) {
        // None takes no cell and does not advance the row count.
        continue;
      }
      
      // add vertical separator between columns
      if (column != 0) {
        Separator sep = new Separator(Orientation.VERTICAL);
        selectSearchSourcesPane.add(sep, column-1, row);
      }
      
      // add the field to the gridlayout
      SearchSourceField sourceField = SearchSourceField.getSearchSourceField(ss);
      selectSearchSourcesPane.add(sourceField.getField(), column, row);
      
      // calculate new column/row index (3 rows per column and space for separator)
      if (++row >= 3) {
        row = 0;
        column += 2;
      }
    }    
  }
  
  /**
   * Updates the UI to reflect the state of the selected search sources
   * from the model.
   */
  private void updateSearchSources() {
    // get the selected search sources and map them to the source
    Set<SelectedSearchSource> setOfSearchSources = SelectedSearchSource.getSelectedSearchSources();
    // Keyed by source, so a second entry for the same source replaces the first.
    Map<SearchSource, SelectedSearchSource> mapSourceToSelection = new HashMap<>();
    for (SelectedSearchSource sss : setOfSearchSources) {
      mapSourceToSelection.put(sss.getSource(), sss);
    }
    
    // update the search source fields
    for (SearchSource ss : SearchSource.values()) {
      if (ss == SearchSource.None) {
        continue;
      }
      
      SearchSourceField ssf = SearchSourceField.getSearchSourceField(ss);
      // Sources missing from the selection get null.
      ssf.setSource(mapSourceToSelection.containsKey(ss) ? mapSourceToSelection.get(ss) : null);
    }
  }
  
  private void initSearchCriteria() {
    // make the year boxes numeric and add autosave listeners
    GuiUtil.makeTextFieldNumeric(toYearFilter);
    GuiUtil.makeTextFieldNumeric(fromYearFilter);
    // The year text is passed on as typed, including an empty string.
    Transaction.setupAutoSave(
        toYearFilter,
        () -> SearchCriteriaManager.setToYear(toYearFilter.getText()));
    Transaction.setupAutoSave(
        fromYearFilter,
        () -> SearchCriteriaManager.setFromYear(fromYearFilter.getText()));
    
    // add checkboxes for the library item types.
    int col = 0;
    int row = 0;
    GridPane pane = new GridPane();
    pane.setHgap(10);
    pane.setVgap(10);
    
    // sort the item type names alphabetical 
    // to achieve a deterministic and uniform display
    SortedMap<String, LibraryItemType> map = new TreeMap<>();
    // Keyed by enum name, so checkboxes appear alphabetically whatever the declaration order.
    for (LibraryItemType l : LibraryItemType.values()) {
      map.put(l.name(), l);
    }
    
    for (String name : map.keySet()) {
      LibraryItemType type = map.get(name);
      CheckBox b = new CheckBox(name);
      checkboxToType.put(b, type);
      // The listener also fires when updateSearchCriteria sets the box from the manager, which
      // writes the same state back. The XOR skips events where the value did not change.
      b.selectedProperty().addListener((observable, oldValue, newValue) -> {
        // update the state of the search criteria
        if (oldValue ^ newValue) {
          SearchCriteriaManager.setItemTypeState(checkboxToType.get(b), newValue);
        }
      });
      pane.add(b, col, row);
      
      // Six rows per column, then the next column. For example, eight types fill rows 0–5 of
      // column 0 and rows 0–1 of column 1.
      if (++row > 5) {
        row = 0;
        col++;
      }
    }
    
    searchCriteriaBox.getChildren().add(pane);
  }
  
  /**
   * Updates UI for the search criteria settings.
   */
  private void updateSearchCriteria() {
    // set year
    toYearFilter.setText(SearchCriteriaManager.getToYear());
    fromYearFilter.setText(SearchCriteriaManager.getFromYear());
    
    // go through checkboxes and update their state using the manager
    for (CheckBox cb : checkboxToType.keySet()) {
      cb.selectedProperty().set(SearchCriteriaManager.getItemTypeState(checkboxToType.get(cb)));
    }
  }
  
  /**
   * Updates the keyword group display box.
   */
  private void updateKeywordGroups() {
    // clear the cache
    KeywordGroupView.clear();
    // Cleared together with the cache, so every group gets a fresh view on each opening.
    keywordGroups.getChildren().clear();
    
    for (KeywordGroup group : KeywordGroup.getKeywordGroups()) {
      keywordGroups.getChildren().add(KeywordGroupView.get(keywordGroups, group, true).getBox());
    }
  }

  /**
   * Initialize the research questions textarea.
   */
  private void initResearchQuestions() {
    // A save runs only when the check reports that the text differs from the stored questions.
    Transaction.setupAutoSave(
        researchQuestions,
        node -> saveResearchQuestionsCheck(node),
        () -> saveResearchQuestions());
  }
  
  /**
   * Updates the research question display box.
   */
  private void updateResearchQuestions() {
    List<ResearchQuestion> lst;
    String txt;
    
    // update the research questions view
    try {
      // setText runs later on the FX thread. Any loading failure hides the window, informs the
      // user and ends the program with exit code -1.
      lst = ResearchQuestionManager.getResearchQuestions();
      txt = ResearchQuestionManager.listToString(lst);
      Platform.runLater(() -> researchQuestions.setText(txt));
    } catch (Exception e) {
      Log.error("Problem with loading research questions from database. Program quit.", e);
      WindowManager.getInstance().getMainModeWindow(ProgramMode.Setup).hide();
      Dialog.error("There was a problem with loading the research questions from the database. To avoid data loss, the application will shut down. Try to start it again.");
      System.exit(-1);
    }
  }
    
  /**
   * Checks whether the research questions needs to be saved. This is the case if the
   * research questions in the database are not equal to the text displayed in the
   * area. If they are, the check returns false.
   * 
   * @return True if the research questions needs to be saved in the database.
   */
  private boolean saveResearchQuestionsCheck(TextArea area) {
    // The trimmed text is compared with the stored list in its string form, so whitespace around
    // the text alone never triggers a save. Each check reads the questions again.
    return !area.getText().trim().equals(ResearchQuestionManager.listToString(ResearchQuestionManager.getResearchQuestions()));
  }
  
  /**
   * Parses the research question text area and saves them in the database.
   */
  private void saveResearchQuestions() {
    // get the text
    String txt = researchQuestions.getText();
        
    // if the list is empty, ask the user if that is really wanted
    // if not, the old questions will be restored
    List<ResearchQuestion> lst = ResearchQuestionManager.parseList(txt);
    // Confirmation is asked only when the parsed list is empty; declining saves nothing. Either
    // way the area is reloaded afterwards, so a declined clear restores the old questions and a
    // save shows them in stored form.
    if (!lst.isEmpty() || Dialog.confirm("Do you want clear all research questions?")) {
      // save the research questions
      ResearchQuestionManager.setResearchQuestions(lst);
    }
        
    // update the research question field
    Platform.runLater(() -> updateResearchQuestions());
  }
    
  /**
   * Handles user interaction with a selection round field.
   */
  private class SelectionRoundHandler implements SelectionRoundField.SelectionRoundFieldActions {
    @Override
    public void onEdit(SelectionRoundField field) {
      // open the setup window of the round with it data
      selectionRoundSetupWindow.getController().open(
          field.getRound(),
          () -> updateSelectionRounds());
    }
    
    @Override
    public void onDelete(SelectionRoundField field) {
      // Deletion happens only after confirmation. The list is then redrawn so the row indexes
      // match the list again.
      if (!Dialog.confirm("Do you really want to delete this round?")) {
        return;
      }
      
      // delete the round
      SelectionRoundManager.getSelectionRounds().remove(field.getRound());
      
      // update the ui
      updateSelectionRounds();
    }
    
    @Override
    public void onMoveUp(SelectionRoundField field) {
      // The first round cannot move up and the last cannot move down. Indexes come from the last
      // redraw.
      if (field.getListIndex() > 0) {
        // move the round in the list
        SelectionRoundManager.getSelectionRounds().moveElement(field.getRound(), field.getListIndex()-1);
        
        // update the ui
        updateSelectionRounds();
      }
    }
    
    @Override
    public void onMoveDown(SelectionRoundField field) {
      if (field.getListIndex() < SelectionRoundManager.getSelectionRounds().size()-1) {
        // move the round in the list
        SelectionRoundManager.getSelectionRounds().moveElement(field.getRound(), field.getListIndex()+1);
        
        // update the ui
        updateSelectionRounds();
      }
    }
  }
  
}
