/*
 * Wraps one library item as JavaFX properties: search source, one-based rank, year, title,
 * authors, venue and a toolbar of link buttons. All values are copied from the item in the
 * constructor, so later changes to the item do not show through these properties.
 */
package org.milavan.slrtoolx.view;

import de.bpetry.util.Util;
import de.bpetry.util.gui.Icon;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.OnlineResource;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;

public class LibraryItemWrapper {

    private LibraryItem item;
    private SimpleObjectProperty toolbar;
    private SimpleStringProperty source;
    private SimpleIntegerProperty rank;
    private SimpleIntegerProperty year;
    private SimpleStringProperty title;
    private SimpleStringProperty authors;
    private SimpleStringProperty venue;

    /**
     * The URL button appears only for a non-empty item URL, and the file button only when
     * getOnlineResource finds a resource.
     */
    public LibraryItemWrapper(LibraryItem item) {
        this.item = item;

        HBox toolbar = new HBox();
        if(item.getUrl() != null && !item.getUrl().isEmpty()) {
            Button openUrlButton = Icon.createIconTooltipButton("\uF08E", "Open URL in Browser");
            openUrlButton.setOnAction(event -> openItemUrl());
            toolbar.getChildren().add(openUrlButton);
        }

        OnlineResource resource = getOnlineResource();
        if(resource != null) {
            Button openPDFButton = Icon.createIconTooltipButton(iconString(resource.getType()), "Open File in Browser");
            openPDFButton.setOnAction(event -> openPDF());
            toolbar.getChildren().add(openPDFButton);
        }

        this.toolbar = new SimpleObjectProperty(toolbar);
        this.source = new SimpleStringProperty(item.getSearchSource().toString());
        // The stored search rank is shown one-based, so a stored 0 displays as 1.
        this.rank = new SimpleIntegerProperty(item.getSearchRank() + 1);
        this.year = new SimpleIntegerProperty(item.getItemYear());
        this.title = new SimpleStringProperty(item.getTitle());
        this.authors = new SimpleStringProperty(item.getAuthorStringList());
        this.venue = new SimpleStringProperty(item.getPublicationVenue() == null ? "" : item.getPublicationVenue().getDescription());
    }

    private void openItemUrl() {
        Util.openUrl(this.item.getUrl());
    }

    /**
     * Chooses the icon glyph for the file button by resource type, with a fallback glyph for any
     * other type.
     */
    private String iconString(OnlineResourceType type) {
        switch(type) {
            case PDF: return "\uF1C1";
            case HTML: return "\uf0f6";
            default: return "\uf016";
        }
    }

    /**
     * Picks the resource whose type has the lowest enum ordinal below Others. When types tie, the
     * first in the list wins. Resources of type Others or any later type are never chosen, so this
     * returns null when only those exist.
     */
    private OnlineResource getOnlineResource() {
        OnlineResourceType minType = OnlineResourceType.Others;
        OnlineResource resource = null;
        for(OnlineResource onlineResource : this.item.getListOfResources()) {
            if(onlineResource.getType().ordinal() < minType.ordinal()) {
                resource = onlineResource;
                minType = onlineResource.getType();
            }
        }
        return resource;
    }

    /**
     * Looks the resource up again when clicked instead of keeping the one found at construction,
     * so it reflects the item's current resource list.
     */
    private void openPDF() {
        OnlineResource resource = getOnlineResource();
        if(resource != null) {
            Util.openUrl(resource.getUrl());
        }
    }

    public StringProperty getSource() {
        return source;
    }

    public IntegerProperty getRank() {
        return rank;
    }

    public IntegerProperty getYear() {
        return year;
    }

    public StringProperty getTitle() {
        return title;
    }

    public StringProperty getAuthors() {
        return authors;
    }

    public StringProperty getVenue() {
        return venue;
    }

    public ObjectProperty getToolbar() {
        return toolbar;
    }
}
