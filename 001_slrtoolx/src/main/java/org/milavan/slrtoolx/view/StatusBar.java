/*
 * Builds a status strip at the bottom of a BorderPane: a busy indicator, a status label, a
 * progress bar with a percentage label and a cancel button, laid out under a separator. Every
 * public update overload funnels into the private three-argument update, which applies its changes
 * on the JavaFX thread through Platform.runLater, so background work can report state through it.
 * A progress of -1 hides the bar and the percentage, and showing READY while idle drops the
 * registered cancel action and hides its button.
 */
package org.milavan.slrtoolx.view;

import de.bpetry.util.gui.Icon;

import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class StatusBar {
	
	public static final String READY = "Ready";
	public static final String BUSY  = "Busy";
	public static final String SAVE  = "Saving...";
	
	private final VBox vbox = new VBox();
	private final Separator sep = new Separator();
	private final HBox box = new HBox();
	private final ProgressIndicator indicator = new ProgressIndicator();
	private final ProgressBar bar = new ProgressBar();
	private final Label lblStatus = new Label();
	private final Label lblProgressBar = new Label();
	private final Button cancelButton;
	/**
	 * Null means there is nothing to run, and the click handler then returns without effect.
	 */
	private Runnable cancelButtonAction = null;
	
	public StatusBar(BorderPane pane) {
		
		cancelButton = Icon.createIconButton("\uF00D");
		cancelButton.setPadding(Insets.EMPTY);
		cancelButton.setOnAction(event -> {
			if (cancelButtonAction == null)
				return;
			cancelButtonAction.run();
		});
		cancelButton.setPrefSize(25, 25);
		cancelButton.setMinSize(25, 25);
		indicator.setPrefSize(20, 20);
		indicator.setMinSize(20, 20);
		bar.setPrefWidth(1000);
		bar.setPrefHeight(20);
		lblStatus.setMinWidth(300);
		lblProgressBar.setMinWidth(80);
		
		box.setPadding(new Insets(5, 10, 5, 10));
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER_LEFT);
		box.getChildren().add(indicator);
		box.getChildren().add(lblStatus);
		box.getChildren().add(bar);
		box.getChildren().add(lblProgressBar);
		box.getChildren().add(cancelButton);
		
		vbox.setAlignment(Pos.TOP_LEFT);
		vbox.getChildren().add(sep);
		vbox.getChildren().add(box);
		
		pane.setBottom(vbox);
		
		// Starts idle: READY with progress -1 hides the indicator, the bar and the percentage, and
		// it also clears the cancel action, so the button starts hidden.
		update(READY, false, -1);
	}
	
	public void registerCancelAction(Runnable action) {
		// A null action unregisters and hides the cancel button
		cancelButtonAction = action;
		cancelButton.setVisible(cancelButtonAction != null);
	}
	
	public void update(double progress) {
		update(null, progress);
	}
	
	public void update(String status, double progress) {
		// Any status other than READY counts as busy, and that includes null, which keeps the
		// current text. For example, update(0.5) shows the indicator and a bar at 50%.
		update(status, !Objects.equals((status), READY), progress);
	}
	
	public void update(String status) {
		update(status, !Objects.equals(status, READY), -1);
	}
	
	public void update(boolean isBusy) {
		update(isBusy ? BUSY : READY, isBusy, -1);
	}
	
	public void update(String status, boolean isBusy) {
		// When not busy, the given status is ignored and READY is shown instead.
		update(isBusy ? status : READY, isBusy, -1);
	}
	
	private void update(String status, boolean isBusy, double progress) {
		javafx.application.Platform.runLater(() -> {
			if (status != null) {
				lblStatus.setText(status);
				if (!isBusy && status.equals(READY))
					registerCancelAction(null);
			}
			indicator.setVisible(isBusy);
			bar.setVisible(progress != -1);
			lblProgressBar.setVisible(progress != -1);
			if (progress != -1) {
				bar.setProgress(progress);
				// The percentage is rounded: 0.456 gives Math.round(45.6) = 46, shown as 46%.
				lblProgressBar.setText(Math.round(progress * 100) + "%");
			}
		});
	}
	
}
