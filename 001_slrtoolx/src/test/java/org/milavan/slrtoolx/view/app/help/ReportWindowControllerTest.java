/*
 * Tests the report form end to end. A local UpdateServerStub on a free port serves as update
 * server through a system property, and the form is loaded with its controller. Each press of
 * Submit is answered by reading and closing the message dialog it opens. The test covers the
 * message for a missing description, a successful send with email, text and log file, and the
 * failure message once the server is stopped. At the end it reads the single stored report from
 * disk.
 */
package org.milavan.slrtoolx.view.app.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.bpetry.util.Log;
import de.bpetry.util.ResourceManager;
import de.bpetry.util.Window;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milavan.slrtoolx.Fx;
import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.updateserver.UpdateServerStub;

class ReportWindowControllerTest {

	@TempDir
	Path dir;

	/** Submit checks the form, posts the report with the log file to the server, and tells whether it arrived. */
	@Test
	void aReportIsSentOrItsFailureShown() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the server's address
		// to build the URL.
		final HttpServer server = UpdateServerStub.start(0, dir, dir.resolve("reports"));
		System.setProperty("slrtoolx.update.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Gives the report a log file to attach; with a null name, the file is named after the
		// current time.
		Log.init(dir.resolve("logs").toString(), null);
		Fx.run(() -> {
			AppConfig.init();
			ResourceManager.init("org/milavan/slrtoolx/resources");
			final Scene form = new Window<>("Report Problem", "ReportWindow.fxml", ReportWindowController.class).getWindow().getScene();
			final Button submit = (Button) form.getRoot().lookupAll(".button").stream()
					.filter(b -> ((Button) b).getText().equals("Submit")).findFirst().get();
			((TextInputControl) form.lookup("#email")).setText("reviewer@lab.test");
			// A submit with only an email is refused with this message and sends nothing, as the
			// single-report count at the end confirms.
			assertEquals("Please describe what happened.", submit(submit));
			((TextInputControl) form.lookup("#report")).setText("The search stopped.");
			((CheckBox) form.lookup("#sendLogFile")).setSelected(true);
			assertEquals("Report has been sent.", submit(submit));
			// Stopping the server makes the next submit fail, so the third press must show the
			// failure message and store no second report.
			server.stop(0);
			((TextInputControl) form.lookup("#report")).setText("Again.");
			assertEquals("Could not send the report.", submit(submit));
		});
		// Only the second press reached the server, so there is one report folder, with files
		// named email and reason and a copy of the log.
		final File[] reports = dir.resolve("reports").toFile().listFiles();
		assertEquals(1, reports.length);
		assertEquals("reviewer@lab.test", Files.readString(reports[0].toPath().resolve("email")));
		assertEquals("The search stopped.", Files.readString(reports[0].toPath().resolve("reason")));
		final String log = Files.readString(reports[0].toPath().resolve(new File(Log.getCurrentFile()).getName()));
		// The sent log is compared as a prefix, because the log file keeps growing after it has
		// been sent.
		assertTrue(!log.isEmpty() && Files.readString(Path.of(Log.getCurrentFile())).startsWith(log));
	}

	/** Presses the button and returns the text of the message dialog it opens, closing it with OK. */
	private static String submit(final Button submit) {
		// Carries the dialog text from the queued runnable back to the caller.
		final String[] shown = new String[1];
		// The handler is queued before the button fires. Firing blocks while the modal dialog is
		// shown, and the queued runnable runs during that wait, reads the text and presses OK.
		Platform.runLater(() -> {
			// The first window whose root is a DialogPane is taken to be the message dialog.
			final Optional<Node> pane = javafx.stage.Window.getWindows().stream().map(w -> (Node) w.getScene().getRoot())
					.filter(DialogPane.class::isInstance).findFirst();
			shown[0] = ((DialogPane) pane.get()).getContentText();
			((Button) ((DialogPane) pane.get()).lookupButton(ButtonType.OK)).fire();
		});
		submit.fire();
		// The value is already set here, because the dialog closes only through the queued
		// runnable, which writes it first.
		return shown[0];
	}
}
