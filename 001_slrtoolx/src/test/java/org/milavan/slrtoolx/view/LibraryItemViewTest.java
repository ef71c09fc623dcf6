/*
 * Drives a LibraryItemView on the JavaFX thread. It shows the Keywords and Authors fields of a
 * stored item, fills them and fires the Save changes button. It then waits for the Transaction to
 * finish. Last, it checks that the item holds both values with the fields marked Complete and that
 * the Authors field still shows the entered text.
 */
package org.milavan.slrtoolx.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.Fx;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldState;

/** The item view's "Save changes" as the Review and Discussion windows use it. */
class LibraryItemViewTest {

	/**
	 * Finds a text field by the text of the Label that is the first child of the field's HBox row.
	 * If no row carries the label, the test fails with the label as its message.
	 */
	private static TextField field(final Node view, final String label) {
		for (final Node n : view.lookupAll(".text-field")) {
			if (((Label) ((HBox) n.getParent()).getChildren().get(0)).getText().equals(label)) {
				return (TextField) n;
			}
		}
		throw new AssertionError(label);
	}

	@Test
	void savedKeywordsAndAuthorsAreNoLongerMarkedMissingAndShowAsSaved() throws Exception {
		TestDatabase.open();
		final LibraryItem item = new LibraryItem();
		item.setTitle("A");
		Hibernate.save(item);
		// A one-element array lets the lambda on the FX thread hand the field back to the test
		// thread.
		final TextField[] authors = new TextField[1];
		Fx.run(() -> {
			AppConfig.init();
			Transaction.setStatusBar(new StatusBar(new BorderPane()));
			final LibraryItemView view = new LibraryItemView();
			// Only these two fields are made visible, so the label lookup cannot match any other
			// row.
			view.setVisibleFields(EnumSet.of(LibraryItemFieldName.KEYWORDS, LibraryItemFieldName.AUTHORS));
			view.setItem(item);
			field(view.getMainElement(), "Keywords").setText("flaky tests, regression testing");
			authors[0] = field(view.getMainElement(), "Authors");
			authors[0].setText("Lena Hartmann, Omar Haddad");
			for (final Node n : view.getMainElement().lookupAll(".button")) {
				if ("Save changes".equals(((Button) n).getText())) {
					((Button) n).fire();
				}
			}
		});
		// The save is still running after Fx.run returns, so the test polls Transaction.isBusy
		// every 20 ms before checking the results.
		while (Transaction.isBusy()) {
			Thread.sleep(20);
		}
		// The field is read on the FX thread, because JavaFX controls belong to that thread.
		Fx.run(() -> assertEquals("Lena Hartmann, Omar Haddad", authors[0].getText()));
		// The comma-separated keyword text becomes two keywords.
		assertEquals(2, item.getListOfKeywords().size());
		assertEquals(LibraryItemFieldState.Complete, item.getFieldState(LibraryItemFieldName.KEYWORDS));
		assertEquals(LibraryItemFieldState.Complete, item.getFieldState(LibraryItemFieldName.AUTHORS));
		assertEquals("Lena Hartmann, Omar Haddad", item.getAuthorStringList());
	}
}
