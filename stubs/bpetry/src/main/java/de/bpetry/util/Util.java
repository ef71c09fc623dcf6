// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;

/** Small static helpers. */
public final class Util {

	private Util() {
	}

	/** Opens the URL in the system browser, on a separate thread. */
	public static void openUrl(final String url) {
		if (url == null || url.isEmpty()) {
			return;
		}
		run(() -> {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (final Exception ex) {
				Log.error("Could not open " + url, ex);
			}
		});
	}

	/** Creates the directory if missing; returns whether it exists afterwards. */
	public static boolean makeDir(final String path) {
		if (path == null) {
			return false;
		}
		final File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public static String formatDate(final Date date, final String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/** Runs the action on the JavaFX thread after the delay, without blocking the caller. */
	public static void executeLaterUI(final long delayMillis, final Runnable action) {
		run(() -> {
			sleep(delayMillis);
			Platform.runLater(action);
		});
	}

	/** Starts and returns a new thread running the action. */
	public static Thread run(final Runnable action) {
		final Thread thread = new Thread(action);
		thread.start();
		return thread;
	}

	/** Starts the jar with "java -jar", or else with the desktop's opener. */
	public static boolean executeJar(final File jar) {
		if (!jar.exists()) {
			return false;
		}
		try {
			final Process process = Runtime.getRuntime().exec(new String[] { "java", "-jar", jar.getAbsolutePath() });
			sleep(100);
			if (process.isAlive()) {
				return true;
			}
		} catch (final IOException ex) {
			Log.error("Could not start " + jar + " with java -jar", ex);
		}
		try {
			Desktop.getDesktop().open(jar);
			return true;
		} catch (final Exception ex) {
			Log.error("Could not open " + jar, ex);
			return false;
		}
	}
}
