// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;

/**
 * Modal message dialogs. Callable from any thread; the caller is blocked until the dialog is
 * closed.
 */
public final class Dialog {

	private Dialog() {
	}

	public static void error(String message) {
		show(AlertType.ERROR, "Error", message);
	}

	public static void warning(String message) {
		show(AlertType.WARNING, "Warning", message);
	}

	public static void information(String message) {
		show(AlertType.INFORMATION, "Information", message);
	}

	/**
	 * @return true if the user pressed OK, false for Cancel or closing the dialog.
	 */
	public static boolean confirm(String message) {
		return show(AlertType.CONFIRMATION, "Confirmation", message);
	}

	private static boolean show(AlertType type, String title, String message) {
		if (!Platform.isFxApplicationThread()) {
			FutureTask<Boolean> task = new FutureTask<>(() -> show(type, title, message));
			Platform.runLater(task);
			try {
				return task.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			} catch (ExecutionException e) {
				throw new RuntimeException(e.getCause());
			}
		}
		Alert alert = new Alert(type, message);
		alert.setTitle(title);
		alert.setHeaderText(null);
		// Lets the dialog grow with long, wrapped messages.
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
	}
}
