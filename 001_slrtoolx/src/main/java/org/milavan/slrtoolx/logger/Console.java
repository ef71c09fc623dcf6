package org.milavan.slrtoolx.logger;

import org.milavan.slrtoolx.view.WindowManager;

public class Console {
    public static void print(String value) {
        // Entries of type OTHER stay hidden in the console table while any filter button is
        // selected.
        print(OTHER, null, value, null);
    }

    public static void info(String category, String message, String data) {
        print(INFO, category, message, data);
    }

    public static void err(String category, String message, String data) {
        print(ERROR, category, message, data);
    }

    public static void warn(String category, String message, String data) {
        print(WARNING, category, message, data);
    }

    public static void debug(String category, String message, String data) {
        print(DEBUG, category, message, data);
    }

    public static void print(String type, String category, String message, String data) {
        // Console log entry
        ConsoleEntry entry = new ConsoleEntry(type, category, message, data);

        // add to the corresponding log
        // via JavaFX or to System.out if the UI is not initialized
        ConsoleUI log = WindowManager.getInstance().getConsole();
        // When the window manager has no console yet, the entry goes to standard output as
        // tab-separated text and is not kept for the UI.
        if(log == null) {
            System.out.println(entry.toString());
            return;
        }

        // add the entry to the log
        log.add(entry);
    }

    // types of entries
    public static final String OTHER = "OTHER";
    public static final String DEBUG = "DEBUG";
    public static final String INFO = "INFO";
    public static final String WARNING = "WARNING";
    public static final String ERROR = "ERROR";
}
