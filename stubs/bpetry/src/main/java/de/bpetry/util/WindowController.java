// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import javafx.fxml.Initializable;

/**
 * Base class of the controllers created by {@link Window}. Keeps the link to its window and
 * offers the hooks that Window.show() calls.
 */
public abstract class WindowController implements Initializable {

	private Window<?> window;

	void setWindow(Window<?> window) {
		this.window = window;
	}

	public Window<?> getWindow() {
		return window;
	}

	public void hide() {
		if (window != null)
			window.hide();
	}

	/** Called by Window.show() before the stage appears. */
	protected void beforeShowing() {
	}

	/** Called by Window.show() right after the stage is shown. */
	protected void onShow() {
	}
}
