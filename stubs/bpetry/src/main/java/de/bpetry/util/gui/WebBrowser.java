// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util.gui;

import java.net.MalformedURLException;
import java.net.URL;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

/**
 * A small browser: an address field, the toolbars added by {@link #addToolbar}, then the page.
 * Must be created on the FX thread.
 */
public class WebBrowser extends VBox {

	private final TextField urlField = new TextField();
	private final WebView webView = new WebView();
	private boolean hideOnEmptyPage = false;
	private boolean empty = true;

	public WebBrowser() {
		urlField.setOnAction(event -> load(urlField.getText()));
		// The address follows the page, but a blank page leaves it as it is.
		webView.getEngine().locationProperty().addListener((obs, oldLocation, location) -> {
			if (location != null && !location.isEmpty() && !location.startsWith("about:"))
				urlField.setText(location);
		});
		VBox.setVgrow(webView, Priority.ALWAYS);
		getChildren().addAll(urlField, webView);
	}

	public String getUrlField() {
		return urlField.getText() == null ? "" : urlField.getText();
	}

	/** Sets the address text without loading it. */
	public void setUrlField(String url) {
		urlField.setText(url);
	}

	/** Hides the page area while no page is loaded. */
	public void hideOnEmptyPage(boolean hide) {
		hideOnEmptyPage = hide;
		updatePageVisibility();
	}

	/** Adds a toolbar below the address field and the earlier toolbars, above the page. */
	public void addToolbar(Node toolbar) {
		getChildren().add(getChildren().indexOf(webView), toolbar);
	}

	/** Loads the URL; null or empty clears the page. */
	public void load(String url) {
		if (url == null || url.trim().isEmpty()) {
			empty = true;
			webView.getEngine().loadContent("");
		} else {
			url = formatUrlInput(url);
			empty = false;
			urlField.setText(url);
			webView.getEngine().load(url);
		}
		updatePageVisibility();
	}

	private void updatePageVisibility() {
		boolean show = !(hideOnEmptyPage && empty);
		webView.setVisible(show);
		webView.setManaged(show);
	}

	/** Trims the input and adds "http://" when it has no scheme. */
	public static String formatUrlInput(String url) {
		String s = url.trim();
		if (!s.contains("://") && !s.startsWith("about:") && !s.startsWith("file:"))
			s = "http://" + s;
		return s;
	}

	/** True for non-blank input without whitespace that forms a URL with a host (or a file URL). */
	public static boolean isValidURL(String url) {
		if (url == null || url.isBlank() || url.trim().matches(".*\\s.*"))
			return false;
		try {
			URL u = new URL(formatUrlInput(url));
			return u.getProtocol().equals("file") || !u.getHost().isEmpty();
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
