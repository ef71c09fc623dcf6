// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util.gui;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public final class GuiUtil {

	private GuiUtil() {
	}

	/** Lets the field accept only non-negative decimal text such as "", "12" or "2.5". */
	public static void makeTextFieldNumeric(TextField field) {
		field.setTextFormatter(new TextFormatter<String>(
				change -> change.getControlNewText().matches("\\d*(\\.\\d*)?") ? change : null));
	}

	/** Replaces the box's items with the values, in order, and selects the first one. */
	public static <T> void enumComboBox(ComboBox<T> box, T[] values) {
		box.getItems().setAll(values);
		if (values.length > 0)
			box.getSelectionModel().selectFirst();
	}
}
