// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.util.gui;

import java.util.Locale;

/**
 * Kind of resource behind a URL, judged by its file extension: PDF for a .pdf file, URL for a plain web page.
 */
public enum URLType {

	URL, PDF;

	public static URLType getType(String url) {
		if (url == null)
			return URL;
		// Query and fragment do not count.
		String path = url.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
		return path.endsWith(".pdf") ? PDF : URL;
	}
}
