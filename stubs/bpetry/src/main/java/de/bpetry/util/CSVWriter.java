// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a comma separated (RFC 4180) file cell by cell. */
public class CSVWriter {

	private final File file;
	private Writer writer;
	private boolean rowStarted;

	public CSVWriter(final File file) {
		this.file = file;
	}

	public boolean open() {
		try {
			writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
			rowStarted = false;
			return true;
		} catch (final IOException ex) {
			Log.error("Could not open " + file, ex);
			return false;
		}
	}

	public void close() {
		try {
			writer.close();
		} catch (final IOException ex) {
			Log.error("Could not close " + file, ex);
		}
	}

	/** Appends each value as the next cell of the current row; null gives an empty cell. */
	public void print(final Object... values) {
		for (final Object value : values) {
			String cell = value == null ? "" : String.valueOf(value);
			if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r")) {
				cell = "\"" + cell.replace("\"", "\"\"") + "\"";
			}
			write((rowStarted ? "," : "") + cell);
			rowStarted = true;
		}
	}

	public void println(final Object... values) {
		print(values);
		newLine();
	}

	public void newLine() {
		write("\r\n");
		rowStarted = false;
	}

	private void write(final String text) {
		try {
			writer.write(text);
		} catch (final IOException ex) {
			Log.error("Could not write " + file, ex);
		}
	}
}
