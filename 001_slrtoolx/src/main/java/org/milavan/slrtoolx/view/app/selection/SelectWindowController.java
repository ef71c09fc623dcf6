/*
 * Drives the start screen, where the user stores a name and then builds a new SLR configuration,
 * picks one from disk or reopens the last one. Every button state comes from updateUI, which reads
 * the user name and the last configuration path from AppConfig. An empty name locks the project
 * buttons, and passing true locks everything while a project opens. initialize may insert an
 * update notice row into mainBox before it calls onOpen. The static helpers wrap a JavaFX
 * FileChooser limited to *.slr files and serve both opening and saving.
 */
package org.milavan.slrtoolx.view.app.selection;

import de.bpetry.util.Dialog;
import de.bpetry.util.Util;
import de.bpetry.util.WindowController;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.SLRToolX;
import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.ProjectManager;
import org.milavan.slrtoolx.controller.base.UpdateServer;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.view.IMainModeWindow;
import org.milavan.slrtoolx.view.WindowManager;

/**
 * Main-mode window for ProgramMode.Select; it offers no console, and onClose always allows
 * closing.
 */
public class SelectWindowController extends WindowController
		implements IMainModeWindow {

	@FXML
	private TextField txtUsername;
	@FXML
	private Button btnSaveUsername;
	@FXML
	private Button btnCreate;
	@FXML
	private Button btnLoad;
	@FXML
	private Button btnLoadLast;
	@FXML
	private VBox mainBox;

	/**
	 * Created only when an update is available, so updateUI must check it for null.
	 */
	private Button btnUpdate = null;

	@FXML
	private void saveUsername(ActionEvent event) {
		String name = txtUsername.getText();
		// Only the empty string is refused; a name made of spaces passes this check.
		if (name.isEmpty()) {
			Dialog.error("Please enter a name.");
			return;
		}
		AppConfig.setUser(name);
		// Refreshes the buttons, which were locked while the name was empty.
		onOpen();
		Dialog.information(
				"Your name has been changed to '" + AppConfig.getUser() + "'.");
	}

	@FXML
	private void startConfigurationBuilder(ActionEvent event) {
		SLRToolX.setMode(ProgramMode.Configure);
	}

	@FXML
	private void loadConfiguration(ActionEvent event) {
		String lastFile = AppConfig.getLastConfiguration();
		File file = selectConfigurationFile(lastFile, getWindow().getWindow());
		if (file != null) {
			openProjectFile(file, btnLoad);
		}
	}

	/**
	 * Disables the UI, shows a loading text on the given button and opens the
	 * project file after a short delay.
	 */
	private void openProjectFile(File file, Button btn) {
		updateUI(true);
		btn.setText("Loading...");
		// The UI is locked and the button relabelled first; the open call itself is scheduled 500
		// ms later.
		Util.executeLaterUI(500, () -> ProjectManager.open(file));
	}

	@FXML
	private void loadLastConfiguration(ActionEvent event) {
		String lastFile = AppConfig.getLastConfiguration();
		// This button is only enabled when a last configuration path exists, so the path is not
		// null here.
		openProjectFile(new File(lastFile), btnLoadLast);
	}

	public void initialize(URL url, ResourceBundle rb) {
		// The row appears when no update information could be fetched or when an update exists;
		// with information present and no update, nothing is added.
		if (!UpdateServer.isUpdateInformationAvailable()
				|| UpdateServer.isUpdateAvailable()) {
			HBox pane = new HBox();
			pane.setSpacing(15);
			pane.setAlignment(Pos.CENTER);
			String labelText = UpdateServer.isUpdateAvailable()
					? "An new update is available."
					: "Could not connect to update server. Please check your "
							+ "internet connection.";
			Label l = new Label(labelText);
			if (!UpdateServer.isUpdateInformationAvailable()) {
				l.setTextFill(Color.RED);
			}
			pane.getChildren().add(l);
			if (UpdateServer.isUpdateAvailable()) {
				btnUpdate = new Button("Update now");
				btnUpdate.setOnAction(event -> WindowManager.getInstance()
						.getUpdateWindow().show());
				pane.getChildren().add(btnUpdate);
			}
			// Inserts at indexes 2 and 3, so mainBox must already hold at least two children from
			// the FXML.
			mainBox.getChildren().add(2, new Separator(Orientation.HORIZONTAL));
			mainBox.getChildren().add(3, pane);
		}
		onOpen();
	}

	@Override
	public void onOpen() {
		updateUI(false);
	}

	private void updateUI(boolean disableAll) {
		txtUsername.setText(AppConfig.getUser());
		txtUsername.setDisable(disableAll);

		boolean isNoUser = AppConfig.getUser().isEmpty();
		btnCreate.setDisable(isNoUser || disableAll);
		btnLoad.setDisable(isNoUser || disableAll);
		// Needs both a user and a stored last path.
		btnLoadLast.setDisable(isNoUser
				|| AppConfig.getLastConfiguration() == null || disableAll);
		btnSaveUsername.setDisable(disableAll);
		if (btnUpdate != null) {
			btnUpdate.setDisable(disableAll);
		}

		// Restores the label that openProjectFile swapped for the loading text.
		btnLoad.setText("Load SLR file");
		if (!isNoUser && AppConfig.getLastConfiguration() != null) {
			String filename
					= new File(AppConfig.getLastConfiguration()).getName();
			// Shows only the file name on a second line, e.g. /data/review.slr gives "Load last
			// SLR file" followed by "review.slr".
			btnLoadLast.setText("Load last SLR file\n" + filename);
		} else {
			btnLoadLast.setText("Load last SLR file");
		}
	}

	@Override
	public boolean onClose() {
		return true;
	}

	@Override
	public ProgramMode getMode() {
		return ProgramMode.Select;
	}

	@Override
	public ConsoleUI getConsole() {
		return null;
	}

	public static File selectConfigurationFile(String lastFile,
			Stage windowToRepresent) {
		return openFileChooser("Open SLR configuration", lastFile,
				windowToRepresent, true);
	}

	public static File saveConfigurationFile(String lastFile,
			Stage windowToRepresent) {
		File f = openFileChooser("Save SLR configuration", lastFile,
				windowToRepresent, false);
		if (f == null) {
			return null;
		}
		String filename = f.getAbsolutePath();
		// The suffix test is case-sensitive: "study" becomes study.slr, and "study.SLR" becomes
		// study.SLR.slr.
		if (!filename.endsWith(".slr")) {
			f = new File(filename + ".slr");
		}
		return f;
	}

	public static File openFileChooser(String title, String lastFile,
			Stage windowToRepresent, boolean openDialog) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(title);
		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("SLR configuration (*.slr)",
				"*.slr");
		fileChooser.getExtensionFilters().add(filter);
		fileChooser.setSelectedExtensionFilter(filter);
		// With a last path, the chooser starts in that file's folder with its name filled in;
		// without one, the chooser keeps its defaults.
		if (lastFile != null) {
			File f = new File(lastFile);
			fileChooser.setInitialDirectory(f.getParentFile());
			fileChooser.setInitialFileName(f.getName());
		}
		// Returns null when the user cancels the dialog.
		return openDialog
				? fileChooser.showOpenDialog(windowToRepresent)
				: fileChooser.showSaveDialog(windowToRepresent);
	}

}
