/*
 * Builds an editor pane for one library item, with text rows for title, year, authors, keywords
 * and venue, a highlighted abstract, a save button and an embedded web browser whose toolbar lists
 * the item's links. The constructor creates every row once and files it in fieldToRow.
 * setVisibleFields lays out only the chosen rows, and setItem fills, enables and colours them
 * through update. Saving writes the edited visible fields back to the item, stores it with
 * Hibernate and sets the item again to refresh the view.
 */
package org.milavan.slrtoolx.view;

import de.bpetry.util.Dialog;
import de.bpetry.util.Util;
import de.bpetry.util.gui.GuiUtil;
import de.bpetry.util.gui.Icon;
import de.bpetry.util.gui.URLType;
import de.bpetry.util.gui.WebBrowser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.controller.parser.ParseUtil;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.AuthorKeyword;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.OnlineResource;
import org.milavan.slrtoolx.model.library.PublicationVenue;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldState;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;
import org.apache.commons.lang3.StringUtils;

public class LibraryItemView {
    public static final int FIRST_COLUMN_WIDTH = 70;
    public static final int ABSTRACT_WIDTH = 425;
    public static final int ABSTRACT_HEIGHT = 180;
    public static final int SECOND_COLUMN_WIDTH = ABSTRACT_WIDTH;
    public static final int THIRD_COLUMN_WIDTH = 60;

    /**
     * Null means no item is shown: update then blanks and disables every input, and the save and
     * add-URL actions return at once.
     */
    private LibraryItem item = null;

    /**
     * Starts empty, so nothing is laid out until setVisibleFields runs and updateUrl skips the
     * browser until URL is included.
     */
    private Set<LibraryItemFieldName> visibleFields = new HashSet<>();

    private final Label titleLabel = new Label("Title");
    private final HighlightedTextField title = new HighlightedTextField(810, 25, 3);
    private final TextField year = new TextField();

    private final TextField keywords = new TextField();
    private final TextField authors = new TextField();
    private final TextField publicationVenue = new TextField();

    private final HighlightedTextField abstractField = new HighlightedTextField(ABSTRACT_WIDTH, ABSTRACT_HEIGHT, 50);
    private final WebBrowser webBrowser = new WebBrowser();
    private final HBox webBrowserFavorites = new HBox();
    private final CheckBox autoLoad = new CheckBox("auto load");
    private final Button addURL = new Button("Add URL to item");
    
    
    /**
     * Each field maps to the node placed in the layout for it. YEAR has no entry because the year
     * box sits inside the TITLE row.
     */
    private final Map<LibraryItemFieldName, Node> fieldToRow = new HashMap<>();

    private final VBox mainBox = new VBox();
    private final HBox abstractAndInformationBox = new HBox();
    private final VBox informationBox = new VBox();

    private final Button save = new Button("Save changes");
    /**
     * Builds all rows and handlers once. Later visibility or item changes only rearrange or refill
     * these same nodes.
     */
    public LibraryItemView() {
        save.setMinHeight(50);
        save.setMinWidth(150);
        save.setOnAction(event -> this.save());

        // Attaches the address currently typed in the browser to the item as an extra online
        // resource, saves the item and rebuilds the toolbar so a button for it appears.
        addURL.setOnAction(event -> {
           if(item == null) {
               return;
           }
           String url = webBrowser.getUrlField();
          
           if(url.isEmpty() || !WebBrowser.isValidURL(url)) {
               Dialog.error("Please enter a valid URL in the address field that you want to add to this item.");
                return;
           }

           // This compares the raw address text, before formatting, with the item's primary URL.
           if(url.equals(item.getUrl())) {
                return;
           }

           url = WebBrowser.formatUrlInput(url); // clean URL


           URLType type = URLType.getType(url);
           OnlineResource resource = OnlineResource.getByURL(url, type.toString(), type == URLType.PDF ? OnlineResourceType.PDF : OnlineResourceType.HTML);
           // A resource already in the list is not added again, so pressing the button twice
           // leaves one entry.
           if(item.getListOfResources().contains(resource)){
                return;
           }

           item.getListOfResources().add(resource);

           Hibernate.save(item);
           updateToolbar();
        });

        webBrowserFavorites.setSpacing(10);
        webBrowserFavorites.setPadding(new Insets(0, 5, 0, 5));

        autoLoad.selectedProperty().set(AppConfig.getAutoLoadPreference());
        autoLoad.setPrefHeight(25);
        autoLoad.setTextAlignment(TextAlignment.CENTER);
        autoLoad.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // The XOR is true only when the value really changed, so the preference is written
            // only on a real toggle.
            if(oldValue ^ newValue) {
                AppConfig.setAutoLoadPreference(newValue);
            }
        });

        webBrowser.hideOnEmptyPage(true);
        // Index 0 puts the separator above the browser's own content.
        webBrowser.getChildren().add(0, new Separator(Orientation.HORIZONTAL));
        webBrowser.addToolbar(webBrowserFavorites);
        
        VBox.setVgrow(webBrowser, Priority.SOMETIMES);
        fieldToRow.put(LibraryItemFieldName.URL, webBrowser);

        mainBox.setSpacing(5);
        abstractAndInformationBox.setSpacing(20);
        informationBox.setSpacing(5);
        titleLabel.setPrefWidth(FIRST_COLUMN_WIDTH);
        HBox hb = new HBox();
        hb.setSpacing(5);
        // This row is left empty here; updateTitleRow fills it with the label, title and year each
        // time the layout is rebuilt.
        fieldToRow.put(LibraryItemFieldName.TITLE, hb);

        year.setPromptText("year");
        year.setPrefWidth(THIRD_COLUMN_WIDTH);
        GuiUtil.makeTextFieldNumeric(year);

        createNewRow(LibraryItemFieldName.AUTHORS, "Authors", authors);
        createNewRow(LibraryItemFieldName.KEYWORDS, "Keywords", keywords);
        createNewRow(LibraryItemFieldName.VENUE, "Venue", publicationVenue);

        abstractField.enableDragnDrop();
        fieldToRow.put(LibraryItemFieldName.ABSTRACT, abstractField);

        update();
    }

    public Node getMainElement() {
        return mainBox;
    }

    public LibraryItem getItem() {
        return item;
    }

    public void setItem(LibraryItem item) {
        this.item = item;
        update();
    }

    public Set<LibraryItemFieldName> getVisibleFields() {
        // Returns the live set. Changing it does not re-lay out the view until setVisibleFields is
        // called.
        return visibleFields;
    }

    public void setVisibleFields(Set<LibraryItemFieldName> visibleFields) {
        this.visibleFields = visibleFields;
        // Only this setter rebuilds the layout. setItem refreshes the values but keeps the current
        // arrangement.
        updateFields();
    }

    /**
     * Only the title and the abstract get keyword highlighting. The other rows are plain text
     * fields.
     */
    public void setHighlight(List<KeywordGroup> groups) {
        this.title.highlightKeywords(groups);
        this.abstractField.highlightKeywords(groups);
    }

    //***************************************************
    // private methods
    //***************************************************
    private void createNewRow(LibraryItemFieldName field, String label, TextField tf) {
        Label l = new Label(label);
        l.setPrefWidth(FIRST_COLUMN_WIDTH);
        HBox hb = new HBox();
        hb.setSpacing(5);
        hb.getChildren().add(l);
        hb.getChildren().add(tf);
        tf.setPrefWidth(SECOND_COLUMN_WIDTH);

        fieldToRow.put(field, hb);
    }

    /**
     * Rebuilds the layout from scratch in this order: the title/year row, then the abstract beside
     * the information column (authors, keywords, venue and save), then the browser. Clearing all
     * three boxes first stops a node from being added to a parent twice.
     */
    private void updateFields() {
        this.mainBox.getChildren().clear();
        this.abstractAndInformationBox.getChildren().clear();
        this.informationBox.getChildren().clear();

        if(updateTitleRow(visibleFields.contains(LibraryItemFieldName.TITLE), visibleFields.contains(LibraryItemFieldName.YEAR))) {
            // check is false because updateTitleRow has already decided that the title or the year
            // is visible.
            addRowToMainBox(this.mainBox, LibraryItemFieldName.TITLE, false);
        }

        addRowToMainBox(this.informationBox, LibraryItemFieldName.AUTHORS, true);
        addRowToMainBox(this.informationBox, LibraryItemFieldName.KEYWORDS, true);
        addRowToMainBox(this.informationBox, LibraryItemFieldName.VENUE, true);
        // The save button is added whatever the visibility, so the information column is never
        // empty.
        this.informationBox.getChildren().add(this.save);


        addRowToMainBox(this.abstractAndInformationBox, LibraryItemFieldName.ABSTRACT, true);
        if(this.informationBox.getChildren().size() > 0) {
            this.abstractAndInformationBox.getChildren().add(this.informationBox);
        }

        
      
        if(this.abstractAndInformationBox.getChildren().size() > 0) {
            this.mainBox.getChildren().add(this.abstractAndInformationBox);
        }

        addRowToMainBox(this.mainBox, LibraryItemFieldName.URL, true);
    }

    /**
     * Adds the field's row when the field is visible, or always when check is false.
     */
    private void addRowToMainBox(Pane box, LibraryItemFieldName field, boolean check) {
        if(visibleFields.contains(field) || !check) {
            box.getChildren().add(fieldToRow.get(field));
        }
    }

    /**
     * Returns false when neither title nor year is visible, so the caller leaves the row out. The
     * label reads "Year" when only the year is shown, for example when the set has YEAR but not
     * TITLE.
     */
    private boolean updateTitleRow(boolean titleVisible, boolean yearVisible) {
        if(!titleVisible && !yearVisible) {
            return false;
        }

        titleLabel.setText(titleVisible ? "Title" : "Year");
        HBox row = (HBox) fieldToRow.get(LibraryItemFieldName.TITLE);
        row.getChildren().clear();
        row.getChildren().add(titleLabel);
        if(titleVisible) {
            row.getChildren().add(title);
        }
        if(yearVisible) {
            row.getChildren().add(year);
        }

        return true;
    }

    /**
     * Copies the item's values into every input whether or not it is visible, recolours them by
     * field state, and resets the browser. With a null item, all inputs are emptied and disabled.
     */
    private void update() {
        this.title.setDisable(item == null);
        this.year.setDisable(item == null);
        this.keywords.setDisable(item == null);
        this.authors.setDisable(item == null);
        this.publicationVenue.setDisable(item == null);
        this.abstractField.setDisable(item == null);
        this.save.setDisable(item == null);
        this.webBrowser.setDisable(item == null);

        this.title.setText(item == null ? "" : item.getTitle());
        // A year of zero or below shows as an empty field. Save turns an empty field back into -1,
        // so an unknown year survives a save unchanged.
        this.year.setText(item == null || item.getItemYear() <= 0 ? "" : item.getItemYear() + "");
        this.keywords.setText(item == null ? "" : StringUtils.join(item.getListOfKeywords(), ", "));
        this.authors.setText(item == null ? "" : item.getAuthorStringList());
        this.publicationVenue.setText(item == null || item.getPublicationVenue() == null ? "" : item.getPublicationVenue().getDescription());
        this.abstractField.setText(item == null ? "" : item.getItemAbstract());

        //*************************************
        // update style
        //*************************************

        setStyle(this.title, LibraryItemFieldName.TITLE);
        setStyle(this.year, LibraryItemFieldName.YEAR);
        setStyle(this.keywords, LibraryItemFieldName.KEYWORDS);
        setStyle(this.authors, LibraryItemFieldName.AUTHORS);
        setStyle(this.publicationVenue, LibraryItemFieldName.VENUE);
        setStyle(this.abstractField, LibraryItemFieldName.ABSTRACT);

        //*************************************
        // Load URL if auto load activated.
        //*************************************
        updateUrl();
    }

    /**
     * Resets the browser for the current item. It clears the page, puts the item's preferred
     * non-PDF link in the address field and, when auto load is on, loads it only if some visible
     * field is not complete.
     */
    private void updateUrl() {
        if(!visibleFields.contains(LibraryItemFieldName.URL)) {
            return; // Browser does not exist...
        }

        
        // Clears the previous item's page before anything else, so a null item or an item without
        // links leaves the browser empty.
        this.webBrowser.load(null);

        if(item == null) {
            return;
        }

        String url = this.updateToolbar();
        if(url != null) {
            webBrowser.setUrlField(url);
        }

        if(!autoLoad.selectedProperty().get()) {
            return;
        }

        // Load URL if missing information exists.

        for(LibraryItemFieldName fn : LibraryItemFieldName.values()) {
            // Stops at the first visible incomplete field. The page loads at most once, and
            // nothing loads when the item has no usable link.
            if(isMissingInformationPresent(fn)) {
                if(url != null) {
                    loadPage(url);
                }
                return;
            }
        }
    }

    /**
     * Rebuilds the toolbar with the fixed controls followed by one entry per link. It returns the
     * item's own URL when it is non-empty, otherwise the first resource that is not a PDF,
     * otherwise null. The item must not be null.
     */
    private String updateToolbar() {
        webBrowserFavorites.getChildren().clear();
        webBrowserFavorites.getChildren().add(autoLoad);
        webBrowserFavorites.getChildren().add(addURL);
        webBrowserFavorites.getChildren().add(new Separator(Orientation.VERTICAL));

        String url = item.getUrl() == null || item.getUrl().isEmpty() ? null : item.getUrl();
        if(url != null) {
            addUrlToolbarButton("URL", url, "Open the URL", false);
        }
        for(OnlineResource source : item.getListOfResources()) {
            addUrlToolbarButton(source.getType().toString(), source.getUrl(), source.getTitle(), source.getType() == OnlineResourceType.PDF);
            if(url == null && source.getType() != OnlineResourceType.PDF) {
                url = source.getUrl();
            }
        }

        return url;
    }

    /**
     * Addresses that URLType does not classify as a plain URL are handed to Util.openUrl. Only
     * plain URLs load in the embedded browser.
     */
    private void loadPage(String url) {
        if(url == null || url.isEmpty()) {
            return;
        }
        if(URLType.getType(url) != URLType.URL) {
            Util.openUrl(url);
        } else {
            webBrowser.load(url);
        }
    }

    /**
     * Adds an in-browser load button only for non-document links. Every link also gets a label and
     * an external-open button. For example, an HTML resource gets both, while a PDF resource gets
     * only the label and external button.
     */
    private void addUrlToolbarButton(String name, String url, String tooltip, boolean isSurelyPDF) {

        URLType type = URLType.getType(url);
        boolean isDocument = isSurelyPDF || type != URLType.URL;

        if(!isDocument) {
            Button b = new Button(name);
            b.setTooltip(new Tooltip(tooltip));
            b.setPrefHeight(25);
            b.setOnAction(event -> {
                loadPage(url);
            });
            this.webBrowserFavorites.getChildren().add(b);
        }

        HBox hb = new HBox();
        hb.setPrefHeight(25);
        hb.setSpacing(5);

        Label l = new Label(name);
        l.setPrefHeight(25);
        l.setTextAlignment(TextAlignment.CENTER);
        hb.getChildren().add(l);

        Button externalLink = Icon.createIconTooltipButton("\uF08E", "Open " + name + " in Browser");
        externalLink.setPrefHeight(25);
        externalLink.setTextAlignment(TextAlignment.CENTER);
        externalLink.setOnAction(event -> Util.openUrl(url));
        hb.getChildren().add(externalLink);
        this.webBrowserFavorites.getChildren().add(hb);
    }

    /**
     * True only for a visible field of a present item whose state is anything other than Complete.
     */
    private boolean isMissingInformationPresent(LibraryItemFieldName name) {
        return visibleFields.contains(name) && this.item != null
            && this.item.getFieldState(name) != LibraryItemFieldState.Complete;
    }

    /**
     * Picks a highlight colour for NotRetrieved and another for MissingInformation. Other states,
     * or no item, keep the default look. The CSS property used depends on the node kind: a border
     * for panes, the background for scroll panes, and the text-box border otherwise.
     */
    private void setStyle(Node n, LibraryItemFieldName name) {
        String color = null;
        if(this.item != null) {
            LibraryItemFieldState state = this.item.getFieldState(name);
            switch(state) {
                case NotRetrieved: color = "#AA0000"; break;
                case MissingInformation: color = "#AAAA00"; break;
                default:break;
            }
        }


        if(n instanceof Pane) {
            n.setStyle("-fx-border-color: " + (color == null ? "transparent" : color));
        } else if(n instanceof ScrollPane) {
            n.setStyle("-fx-background-color: " + (color == null ? "transparent" : color));
        } else {
            n.setStyle("-fx-text-box-border: " + (
                    color == null ? "ladder(\n" +
                            "        -fx-background,\n" +
                            "        black 10%,\n" +
                            "        derive(-fx-background, -15%) 30%\n" +
                            "    );" : color));
        }
    }

    /**
     * Runs the copy-back inside Transaction.start, with a callback that sets the same item again
     * through Platform.runLater so the refresh runs on the JavaFX thread.
     */
    private void save() {
        Transaction.start(() -> {
            if(this.item == null) {
                return;
            }
            // Only visible fields are written, so hidden fields keep their stored values even
            // though update filled their inputs.
            if(this.visibleFields.contains(LibraryItemFieldName.TITLE)) {
                this.item.setTitle(this.title.getText());
            }

            if(this.visibleFields.contains(LibraryItemFieldName.YEAR)) {
                String yearS = this.year.getText();
                int yearI = yearS.isEmpty() ? -1 : ParseUtil.parseInt(yearS);
                this.item.setItemYear(yearI);
            }

            if(this.visibleFields.contains(LibraryItemFieldName.ABSTRACT)) {
                this.item.setItemAbstract(this.abstractField.getText());
            }

            if(this.visibleFields.contains(LibraryItemFieldName.KEYWORDS)) {
                String oldKeywords = StringUtils.join(this.item.getListOfKeywords(), ", ");
                // Keywords are re-parsed only when the text differs from the joined stored list,
                // so an untouched field keeps the existing keyword objects.
                if(!oldKeywords.equals(this.keywords.getText())) {
                    List<AuthorKeyword> listOfKeywords  = ParseUtil.parseKeywords(this.keywords.getText());
                    this.item.setListOfKeywords(listOfKeywords);
                }
            }

            if(this.visibleFields.contains(LibraryItemFieldName.AUTHORS)) {
                // The same unchanged-text check applies to authors, so the author list is replaced
                // only after an edit.
                if(!this.item.getAuthorStringList().equals(this.authors.getText())) {
                    List<Author> listOfAuthors = ParseUtil.parseAuthors(this.authors.getText());
                    this.item.setListOfAuthors(listOfAuthors);
                }
            }

            if(this.visibleFields.contains(LibraryItemFieldName.VENUE)) {
                String oldPublicationVenue = this.item == null || this.item.getPublicationVenue() == null ? "" : this.item.getPublicationVenue().getDescription();
                if(!oldPublicationVenue.equals(this.publicationVenue.getText())) {
                    String pubVenueS = this.publicationVenue.getText();
                    if(pubVenueS.isEmpty()) {
                        this.item.setPublicationVenue(null);
                    } else {
                        int venueYear = ParseUtil.extractYear(pubVenueS, this.item.getItemYear()); // Align year with item year
                        // When extractYear returns -1, the venue takes the item's year instead.
                        if(venueYear == -1) {
                            venueYear = this.item.getItemYear(); //No year available. Just use any year.
                        }
                        PublicationVenue pubVenue = PublicationVenue.get(pubVenueS, venueYear, pubVenueS);
                        this.item.setPublicationVenue(pubVenue);
                    }
                }
            }

            Hibernate.save(this.item);
        }, () -> Platform.runLater(() -> this.setItem(this.item)), this.mainBox);

    }


}
