/*
 * Holds one log line as JavaFX properties, so a table can bind columns to its timestamp, type,
 * category, message and data, plus a button that copies the data text to the system clipboard. The
 * timestamp is taken when the entry is built, and toString joins the fields with tabs for
 * plain-text output.
 */
package org.milavan.slrtoolx.logger;

import de.bpetry.util.Util;
import de.bpetry.util.gui.Icon;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class ConsoleEntry {
    private final SimpleObjectProperty time; // Date
    private final StringProperty type; // String
    private final StringProperty category; // String
    private final StringProperty message; // String
    private final StringProperty data; // String
    /**
     * Wraps the same Button as the button field, so a table column can show it through an
     * observable value.
     */
    private final SimpleObjectProperty copyButton; // Button copying the data
    private final Button button;

    /**
     * No argument is checked, so a null string simply becomes a property holding null.
     */
    public ConsoleEntry(final String type, final String category, final String message, final String data) {
        this.time = new SimpleObjectProperty(new Date());
        this.type = new SimpleStringProperty(type);
        this.category = new SimpleStringProperty(category);
        this.message = new SimpleStringProperty(message);
        this.data = new SimpleStringProperty(data);

        this.button = Icon.createIconButton("\uf0c5");
        this.copyButton = new SimpleObjectProperty(button);
        // The handler reads the data property at click time, so it copies whatever that property
        // holds when clicked.
        button.setOnAction((ActionEvent event) -> {
            final ClipboardContent content = new ClipboardContent();
            content.putString(this.data.get());
            Clipboard.getSystemClipboard().setContent(content);
        });
    }

    public StringProperty getType() {
        return type;
    }

    public StringProperty getCategory() {
        return category;
    }

    public StringProperty getMessage() {
        return message;
    }

    public StringProperty getData() {
        return data;
    }

    public SimpleObjectProperty getTime() {
        return time;
    }

    public SimpleObjectProperty getCopyButton() {
        return copyButton;
    }

    @Override
    public String toString(){
        // The null checks test the property objects, which the constructor always creates, so all
        // five fields are always added. A null value is joined as the text "null", e.g.
        // "14:03:07\tINFO\tSearch\tStarted\tnull".
        List<String> fields = new LinkedList<>();

        fields.add(Util.formatDate((Date)time.getValue(), "HH:mm:ss"));

        if(type != null) {
            fields.add(type.getValue());
        }

        if(category != null) {
            fields.add(category.getValue());
        }

        if(message != null) {
            fields.add(message.getValue());
        }

        if(data != null) {
            fields.add(data.getValue());
        }

        return String.join("\t", fields);
    }
}
