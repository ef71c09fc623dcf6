// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.net.URL;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * A stage built from an FXML view found in the ResourceManager folder. The FXML has no
 * fx:controller; the controller is created from the given class and set on the loader. Must be
 * constructed on the FX thread.
 */
public class Window<T> {

	private static String iconUrl;

	private final T controller;
	private final Stage stage;

	public Window(String title, String fxmlFileName, Class<T> controllerClass) {
		try {
			controller = controllerClass.getDeclaredConstructor().newInstance();
			// Linked before loading, so getWindow() works in initialize.
			if (controller instanceof WindowController)
				((WindowController) controller).setWindow(this);
			FXMLLoader loader = new FXMLLoader(new URL(ResourceManager.getPath(fxmlFileName)));
			loader.setController(controller);
			Parent root = loader.load();
			stage = new Stage();
			stage.setTitle(title);
			if (iconUrl != null)
				stage.getIcons().add(new Image(iconUrl));
			stage.setScene(new Scene(root));
		} catch (Exception e) {
			throw new RuntimeException("Could not load window " + fxmlFileName, e);
		}
	}

	/** Sets the icon of all windows created afterwards. */
	public static void setIcon(String iconUrl) {
		if (iconUrl != null)
			Window.iconUrl = iconUrl;
	}

	public T getController() {
		return controller;
	}

	public Stage getWindow() {
		return stage;
	}

	public void show() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(this::show);
			return;
		}
		// An open window is only brought to front, without running the hooks again.
		if (stage.isShowing()) {
			stage.toFront();
			return;
		}
		WindowController wc = controller instanceof WindowController ? (WindowController) controller : null;
		if (wc != null)
			wc.beforeShowing();
		stage.show();
		stage.toFront();
		if (wc != null)
			wc.onShow();
	}

	public void hide() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(this::hide);
			return;
		}
		stage.hide();
	}
}
