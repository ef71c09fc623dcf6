// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util.gui;

import java.io.InputStream;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;

/**
 * Buttons and labels showing a glyph of the icon font given to {@link #init}. Without the font
 * they show the glyph in the default font.
 */
public final class Icon {

	private static Font font;

	private Icon() {
	}

	public static void init(InputStream fontStream) {
		if (fontStream != null)
			font = Font.loadFont(fontStream, 14);
	}

	public static Button createIconButton(String glyph) {
		Button button = new Button();
		setIcon(button, glyph);
		return button;
	}

	public static Button createIconTooltipButton(String glyph, String tooltipText) {
		Button button = createIconButton(glyph);
		button.setTooltip(new Tooltip(tooltipText));
		return button;
	}

	public static void setIcon(Labeled control, String glyph) {
		control.setText(glyph);
		if (font != null)
			control.setFont(font);
	}
}
