// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.config;

import de.bpetry.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** A key/value configuration stored as a properties file. */
public abstract class Config {

	private final Properties properties = new Properties();
	private File file;

	public Config() {
		checkDefaultProperties();
	}

	public void load(final File file) {
		this.file = file;
		properties.clear();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (final IOException ex) {
				Log.error("Could not read config " + file, ex);
			}
		}
		checkDefaultProperties();
	}

	public void save() {
		if (file == null) {
			return;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, getDescription());
		} catch (final IOException ex) {
			Log.error("Could not write config " + file, ex);
		}
	}

	public void save(final File file) {
		this.file = file;
		save();
	}

	public String get(final String key) {
		return properties.getProperty(key);
	}

	public void set(final String key, final String value) {
		properties.setProperty(key, value == null ? "" : value);
	}

	public boolean getBool(final String key) {
		return Boolean.parseBoolean(get(key));
	}

	public void setBool(final String key, final boolean value) {
		set(key, String.valueOf(value));
	}

	public boolean isNull(final String key) {
		final String value = get(key);
		return value == null || value.equals("null");
	}

	public File getFile() {
		return file;
	}

	protected void checkDefaultProperty(final String key, final String defaultValue) {
		if (!properties.containsKey(key)) {
			set(key, defaultValue);
		}
	}

	protected abstract void checkDefaultProperties();

	protected abstract String getDescription();
}
