/*
 * Base for loggers that write a Webpage to a file under a folder inside "log/". Subclasses choose
 * the subfolder and file name from the same parameter array given to log. The base folder is
 * created in the constructor, and the subfolder is created before page.logToFile writes.
 */
package org.milavan.slrtoolx.logger;

import de.bpetry.util.Util;

import org.milavan.slrtoolx.controller.search.Webpage;

public abstract class WebpageLogger {
    private final String baseFolder;

    protected WebpageLogger(String folderName) {
        this.baseFolder = "log/" + folderName + "/";

        // create folder if it does not exist
        Util.makeDir(baseFolder);
    }

    protected void log(Webpage page, Object... parameters) {
        String folderName = baseFolder;

        String subFolderName = getFolderName(parameters);

        // An empty subfolder name puts the file directly in the base folder.
        if(!subFolderName.isEmpty()) {
            folderName += subFolderName;
        }

        // create folder if it does not exist
        Util.makeDir(folderName);

        String fileName = getFileName(parameters);

        page.logToFile(folderName + fileName);
    }

    protected abstract String getFolderName(Object... parameters);

    protected abstract String getFileName(Object... parameters);
}
