/*
 * Shows editable text that, while not being edited, is rendered as a flow of text nodes with
 * keyword phrases in bold and colored by keyword group. A TextFlow is displayed by default;
 * clicking it swaps in a TextArea, and losing focus re-renders the flow from the area's text and
 * swaps it back. highlightKeywords fills a phrase-to-color map that updateFlowText consults
 * through getNextKeyword, matching on a normalized copy of the text. Drag and drop of strings is
 * optional and replaces the whole text.
 */
package org.milavan.slrtoolx.view;

import de.bpetry.util.Triple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.milavan.slrtoolx.model.base.Keyword;
import org.milavan.slrtoolx.model.base.KeywordGroup;

public class HighlightedTextField extends ScrollPane {

    /**
     * Colors are assigned by group order and wrap around, so the seventh group gets the same color
     * as the first.
     */
    public static final String[] COLORS = {"#AA0000", "#00AA00", "#00AAAA", "#0000AA", "#AA00AA", "#AAAA00"};
    public static final int CHILD_NODE_OFFSET = 15;

    private static Font font = Font.font("Lucida Grande", -1);
    private static Font fontBold = Font.font("Lucida Grande", FontWeight.BOLD, -1);

    static {
        // If the first font lookup yields null, both fonts fall back to the System Regular family.
        if (font == null) {
            font = Font.font("System Regular", -1);
            fontBold = Font.font("System Regular", FontWeight.BOLD, -1);
        }
    }

    private TextFlow flow = new TextFlow();
    private TextArea area = new TextArea();
    /**
     * Keys are normalized phrases, so matching ignores case and punctuation; a phrase that appears
     * in several groups keeps the color of the last group.
     */
    private final Map<String, String> phraseToColor = new HashMap<>();

    /**
     * Saved when a drag enters, so that the exit handler can restore it.
     */
    private String styleBeforeDrag = "";

    public HighlightedTextField(double width, double height, double bottomPadding) {
        setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        AnchorPane p = new AnchorPane();

        setPrefWidth(width);
        setMinHeight(height);

        // Both children are shrunk by CHILD_NODE_OFFSET, and their height also by bottomPadding;
        // for example, 300x100 with bottomPadding 10 gives 285x75.
        area.setPrefSize(width - CHILD_NODE_OFFSET, height - CHILD_NODE_OFFSET - bottomPadding);
        area.setWrapText(true);

        flow.setPrefSize(width - CHILD_NODE_OFFSET, height - CHILD_NODE_OFFSET - bottomPadding);
        flow.setPadding(new Insets(3, 3, bottomPadding, 3));

        p.getChildren().add(flow);
        // Editing starts on click: the area is given the flow's current height before it replaces
        // the flow and takes focus.
        flow.setOnMouseClicked(event -> {
            area.setPrefHeight(flow.getHeight());
            p.getChildren().clear();
            p.getChildren().add(area);
            area.requestFocus();
        });

        // On focus loss the flow is rebuilt from the edited text and shown again; typed edits
        // reach the flow only through this listener.
        area.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                updateFlowText(area.getText());

                p.getChildren().clear();
                p.getChildren().add(flow);
            }
        });

        this.setContent(p);
        p.setStyle("-fx-background-color: transparent");
        this.setStyle("-fx-background-color: transparent");
    }

    public void enableDragnDrop() {
        setOnDragOver(event -> {
            // Drags that start from the flow itself are refused, and only string payloads are
            // accepted.
            if (event.getGestureSource() != flow && event.getDragboard().hasString()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        });
        setOnDragEntered(event -> {
            if (event.getGestureSource() != flow && event.getDragboard().hasString()) {
                styleBeforeDrag = getStyle();
                setStyle("-fx-background-color: #AAAAFF");
            }
            event.consume();
        });
        setOnDragExited(event -> {
            // Only a drag that the enter handler highlighted restores the saved style.
            if (event.getGestureSource() != flow && event.getDragboard().hasString()) {
                setStyle(styleBeforeDrag);
            }
            event.consume();
        });
        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            // A drop replaces the text in both views through setText.
            if (db.hasString()) {
                setText(db.getString().trim());
                success = true;
            }
            event.setDropCompleted(success);
            event.consume();
        });
    }

    /**
     * Only the map is rebuilt here; the flow keeps its old styling until the next setText or focus
     * loss re-renders it.
     */
    public void highlightKeywords(List<KeywordGroup> groups) {
        phraseToColor.clear();

        int counter = 0;
        for (KeywordGroup group : groups) {
            String color = COLORS[counter++ % COLORS.length];

            for (Keyword kw : group.getKeywords()) {
                phraseToColor.put(normalizeSearchString(kw.getKeyword()), color);
            }
        }
    }

    public String getText() {
        return area.getText();
    }

    /**
     * Writes the area and re-renders the flow, which keeps the two in step.
     */
    public void setText(String text) {
        area.setText(text);
        updateFlowText(text);
    }

    /**
     * Returns the earliest match at or after startPos, preferring the longer phrase at equal
     * positions: "neural" and "neural network" both found at 4 yield "neural network". The matched
     * text is cut from the original string at the normalized index, so the original casing and
     * punctuation are shown. With no match it returns text.length() and two nulls.
     */
    private Triple<Integer, String, String> getNextKeyword(String text, String normalizedText, int startPos) {

        int nextPos = text.length();
        String keyword = null;
        String color = null;

        for (String kw : phraseToColor.keySet()) {
            int pos = normalizedText.indexOf(kw, startPos);

            if (pos != -1 && (keyword == null || pos < nextPos || (pos == nextPos && kw.length() > keyword.length()))) {
                nextPos = pos;
                keyword = text.substring(pos, pos + kw.length());
                color = phraseToColor.get(kw);
            }
        }

        return new Triple<>(nextPos, keyword, color);
    }

    private void updateFlowText(String text) {
        String normalized = normalizeSearchString(text);

        flow.getChildren().clear();

        int currentPos = 0;

        // Each pass emits the plain text before the next match, then the match in bold. When no
        // match remains, nextPos is the text length, so the tail is emitted and the loop ends.
        while (currentPos != -1) {
            Triple<Integer, String, String> nextMatch = getNextKeyword(text, normalized, currentPos);

            int nextPos = nextMatch.Item1;
            String keyword = nextMatch.Item2;
            String keywordColor = nextMatch.Item3;

            String normalString = text.substring(currentPos, nextPos);
            if (!normalString.isEmpty()) {
                Text t = new Text(normalString);
                t.setFont(font);

                flow.getChildren().add(t);
            }
            if (keyword != null) {
                Text t = new Text(keyword);
                t.setFont(fontBold);

                if (keywordColor != null) {
                    t.setStyle("-fx-fill: " + keywordColor);
                }
                flow.getChildren().add(t);

                // Resuming after the end of the match keeps matches from overlapping.
                currentPos = nextPos + keyword.length();
            } else {
                currentPos = -1;
            }
        }
    }

    /**
     * Lowercases the input and turns every character outside a-z and 0-9 into a space, so
     * "Machine-Learning" and "machine learning" both become "machine learning".
     */
    private String normalizeSearchString(String input) {
        String normalized = input.toLowerCase();
        normalized = normalized.replaceAll("[^a-zA-Z0-9]", " ");

        return normalized;
    }
}
