/*
 * Builds the panel for one KeywordGroup: a header above a text area that lists the group's
 * keywords. In edit mode the header holds an editable name and a remove button; otherwise it holds
 * a plain label. Views are cached per group in a static map, so get hands back the existing view
 * and clear drops the cache. Name and keyword edits go through Transaction.setupAutoSave, each
 * paired with a check method and a save method that writes the group with Hibernate.save. Adding
 * and removing groups change the model inside Transaction.start and touch the scene graph through
 * Platform.runLater.
 */
package org.milavan.slrtoolx.view.app.setup;

import de.bpetry.util.Dialog;
import de.bpetry.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.base.Keyword;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.view.Transaction;
import org.milavan.slrtoolx.view.WindowManager;

public class KeywordGroupView {

    private HBox parent = null;
    private KeywordGroup group = null;
    private boolean editable = false;
    private Map<Keyword, HBox> mapKeywordToBox = new HashMap<>();
    private TextArea txtContent = new TextArea();
    private TextField txtName = new TextField();
    private Label lblName = new Label();
    private VBox content = new VBox();
    private HBox header = new HBox();
    private VBox mainBox = new VBox();

    /**
     * Holds the style the name field had before the exclusive-group highlight; non-null means the
     * highlight is on.
     */
    private String titleStyle = null;

    /**
     * Cache keyed by group, shared by every view and emptied by clear.
     */
    private static Map<KeywordGroup, KeywordGroupView> mapKeywordToView = new HashMap<>();

    public KeywordGroupView(HBox parent, KeywordGroup group, boolean editable) {
        this.group = group;
        this.parent = parent;
        this.editable = editable;

        mainBox.setSpacing(10);
        content.setSpacing(10);
        header.setSpacing(10);

        // Runs in read-only mode too, where it styles txtName although only lblName is shown.
        adjustTitleColor();

        if (editable) {
            txtName.setText(group.getName());
            Transaction.setupAutoSave(txtName, t -> saveTitleCheck(), () -> saveTitle());
            header.getChildren().add(txtName);
            Button btnRemove = new Button();
            btnRemove.setText("-");
            btnRemove.setOnAction(event -> removeKeywordGroup(group));
            header.getChildren().add(btnRemove);
        } else {
            lblName.setText(group.getName());
            header.getChildren().add(lblName);
        }
        mainBox.getChildren().add(header);

        txtContent.setPrefSize(200, 110);
        // Auto-save is wired in both modes; saveKeywordsCheck answers false whenever the view is
        // not editable.
        txtContent.setEditable(editable);

        Transaction.setupAutoSave(txtContent, t -> saveKeywordsCheck(), () -> saveKeywords());
        updateKeywords();
        mainBox.getChildren().add(txtContent);
    }

    public VBox getBox() {
        return mainBox;
    }

    public static void clear() {
        mapKeywordToView.clear();
    }

    /**
     * The first call for a group fixes its parent and editable flag; later calls get the cached
     * view whatever they pass.
     */
    public static KeywordGroupView get(HBox parent, KeywordGroup group, boolean editable) {
        if (!mapKeywordToView.containsKey(group)) {
            mapKeywordToView.put(group, new KeywordGroupView(parent, group, editable));
        }
        return mapKeywordToView.get(group);
    }

    public static void addKeywordGroup(HBox parent, String name, boolean editable) {
        Transaction.start(() -> {
            KeywordGroup kGroup = new KeywordGroup(name);
            KeywordGroup.getKeywordGroups().add(kGroup);

            // The view is created inside the transaction but only attached to the parent on the FX
            // thread.
            KeywordGroupView view = get(parent, kGroup, editable);
            Platform.runLater(() -> {
                parent.getChildren().add(view.getBox());
                view.txtContent.requestFocus();
            });
        });
    }

    private boolean saveTitleCheck() {
        // Saves only when the view is editable and the name is non-empty and differs from the
        // stored one; an empty name shows an error and saves nothing.
        if (!editable) {
            return false;
        } else if (txtName.getText().isEmpty()) {
            Dialog.error("Please enter a name for the KeywordGroup");
            return false;
        } else {
            return !txtName.getText().equals(group.getName());
        }
    }

    private void saveTitle() {
        group.setName(txtName.getText());
        Hibernate.save(group);
        adjustTitleColor();
    }

    private void adjustTitleColor() {
        // Highlights an exclusive group with an orange border and keeps the old style; a group
        // that stops being exclusive gets its old style back. Repeated calls in the same state
        // change nothing.
        if (group.isExclusive() && titleStyle == null) {
            titleStyle = txtName.getStyle();
            txtName.setStyle("-fx-text-box-border: #FFAA00");
        } else if (!group.isExclusive() && titleStyle != null) {
            txtName.setStyle(titleStyle);
            titleStyle = null;
        }
    }

    private boolean saveKeywordsCheck() {
        // Compares the trimmed text with the stored keywords written back to text, so a trailing
        // newline alone does not count as a change.
        return editable && !txtContent.getText().trim().equals(
                Keyword.collectionToString(group.getKeywords()).trim());
    }

    private void saveKeywords() {
        List<Keyword> newKeywords = Keyword.parseList(txtContent.getText());
        // An empty parse is only stored after the user confirms clearing; if they decline, the
        // group is left as it was.
        if (!newKeywords.isEmpty()
                || Dialog.confirm("Do you want clear all keywords of this group?")) {
            // Set new keyword set.
            group.setOfKeywords.clear();
            group.setOfKeywords.addAll(newKeywords);

            Hibernate.save(group);
        }
        // Runs in every case, so the area shows the stored keywords in their written-out form, or
        // reverts after a declined clear.
        updateKeywords();
    }

    private void updateKeywords() {
        // A failure reading the keywords hides the setup window, tells the user and ends the
        // process with status -1.
        try {
            String kString = Keyword.collectionToString(group.getKeywords());
            Platform.runLater(() -> txtContent.setText(kString));
        } catch (Exception e) {
            Log.error("Problem with loading keywords from the database. Program quit.", e);
            WindowManager.getInstance().getMainModeWindow(ProgramMode.Setup).hide();
            Dialog.error("There was a problem with loading the keywords from the database. "
                    + "To avoid data loss, the application will shut down. Try to start it again.");
            System.exit(-1);
        }
    }

    private void removeKeywordGroup(KeywordGroup group) {
        if (!Dialog.confirm("The KeywordGroup will be deleted from the database. Continue?")) {
            return;
        }
        Transaction.start(() -> {
            KeywordGroup.getKeywordGroups().remove(group);
            // Also drops the cached view so the static map keeps no removed group.
            mapKeywordToView.remove(group);
            Platform.runLater(() -> parent.getChildren().remove(mainBox));
        });
    }
}
