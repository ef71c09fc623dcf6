// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util;

import java.io.InputStream;
import java.net.URL;

/** Finds resources below a base folder on the class path. */
public final class ResourceManager {

	private static String basePath = "";

	private ResourceManager() {
	}

	public static void init(final String basePath) {
		ResourceManager.basePath = basePath;
	}

	/** @return the resource as a stream, or null if it is missing */
	public static InputStream get(final String name) {
		return ResourceManager.class.getClassLoader().getResourceAsStream(basePath + "/" + name);
	}

	/** @return the resource's URL as a string, or null if it is missing */
	public static String getPath(final String name) {
		final URL url = ResourceManager.class.getClassLoader().getResource(basePath + "/" + name);
		return url == null ? null : url.toExternalForm();
	}
}
