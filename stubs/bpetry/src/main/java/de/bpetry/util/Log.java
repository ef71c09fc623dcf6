// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Program log: one file per program start, named after the start time. */
public final class Log {

	private static PrintWriter writer;
	private static String currentFile;

	private Log() {
	}

	/**
	 * Opens a new log file in the given directory.
	 * @param directory the log directory
	 * @param fileName the file name, or null for one named after the current time
	 */
	public static synchronized void init(final String directory, final String fileName) {
		new File(directory).mkdirs();
		final String name = fileName != null ? fileName
				: new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".log";
		final File file = new File(directory, name);
		try {
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
			currentFile = file.getPath();
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void info(final String message) {
		write("INFO", message, null);
	}

	public static void warning(final String message) {
		write("WARNING", message, null);
	}

	public static void warning(final String message, final Throwable t) {
		write("WARNING", message, t);
	}

	public static void error(final String message, final Throwable t) {
		write("ERROR", message, t);
	}

	public static synchronized void flush() {
		if (writer != null) {
			writer.flush();
		}
	}

	public static synchronized String getCurrentFile() {
		return currentFile;
	}

	private static synchronized void write(final String level, final String message, final Throwable t) {
		final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + ": " + message;
		System.err.println(line);
		if (t != null) {
			t.printStackTrace();
		}
		if (writer != null) {
			writer.println(line);
			if (t != null) {
				t.printStackTrace(writer);
			}
			writer.flush();
		}
	}
}
