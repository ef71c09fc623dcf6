// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Finds resources below a base folder, on the class path or else on the file system. */
public final class ResourceManager {

	private static String basePath = "";

	private ResourceManager() {
	}

	public static void init(final String basePath) {
		ResourceManager.basePath = basePath;
	}

	/** @return the resource as a stream, or null if it is missing */
	public static InputStream get(final String name) {
		final String path = basePath + "/" + name;
		final InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(path);
		if (in != null || !new File(path).isFile()) {
			return in;
		}
		try {
			return new FileInputStream(path);
		} catch (final IOException ex) {
			return null;
		}
	}

	/** @return the resource's URL as a string, or null if it is missing */
	public static String getPath(final String name) {
		final String path = basePath + "/" + name;
		final URL url = ResourceManager.class.getClassLoader().getResource(path);
		if (url != null) {
			return url.toExternalForm();
		}
		final File file = new File(path);
		return file.isFile() ? file.toURI().toString() : null;
	}
}
