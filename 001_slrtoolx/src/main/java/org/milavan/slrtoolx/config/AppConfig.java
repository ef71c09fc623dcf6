package org.milavan.slrtoolx.config;

import de.bpetry.config.Config;
import de.bpetry.util.Log;

import java.io.File;

/**
 * This configuration file stores application specific configuration parameters.
 */
public class AppConfig extends Config {

	/** The file name which identifies a {@link AppConfig} file. */
	public static final String FILE_NAME = "app.config";

	// app.config
	public static final String CONFIG_USER = "user";
	/**
	 * These key strings are what app.config stores; renaming one loses values already saved under
	 * the old key.
	 */
	public static final String CONFIG_USER_EMAIL = "user.email";

	public static final String CONFIG_LAST_CONFIGURATION = "config.last";
	public static final String CONFIG_REVIEW_AUTOLOAD = "review.autoload";

	public static final String CONFIG_BACKUP_MYSQLDUMP = "backup.mysqldymp";

	public static final String CONFIG_EXPORT_FILE = "export.file";
	public static final String CONFIG_EXPORT_FORMAT_CSV = "export.format.csv";
	public static final String CONFIG_EXPORT_FORMAT_BIB = "export.format.bib";
	public static final String CONFIG_EXPORT_DOWNLOAD_PDF = "export.download.pdf";
	/**
	 * Kept as a string value; its default is "0".
	 */
	public static final String CONFIG_EXPORT_NO_REVIEWERS = "export.reviewers";

	/** The Instance of {@link AppConfig}. Used to create a Singleton from this class. */
	private static AppConfig instance = null;

	/**
	 * Creates a new {@link AppConfig}.
	 */
	private AppConfig() {
	}

	/**
	 * Initializes the {@link AppConfig} as Singleton.
	 */
	public static void init() {
		// A second init keeps the first instance and does not reload the file.
		if (instance != null) {
			return;
		}

		instance = new AppConfig();
		// The relative name resolves against the process working directory.
		instance.load(new File(FILE_NAME));
		Log.info("AppConfig initialized");
	}

	/**
	 * Gets the username of the current user.
	 * @return the username
	 */
	public static String getUser() {
		// Every accessor assumes init() has run; before that, instance is null and the call throws
		// a NullPointerException.
		return instance.get(CONFIG_USER);
	}

	/**
	 * Sets the username of the current user.
	 * @param user the username
	 */
	public static void setUser(final String user) {
		instance.set(CONFIG_USER, user);
		// Each setter writes the whole file at once, so every change is persisted immediately.
		instance.save();
	}

	/**
	 * Returns whether to AutoLoad Preference is set.
	 * @return the auto load preference
	 */
	public static boolean getAutoLoadPreference() {
		return instance.getBool(CONFIG_REVIEW_AUTOLOAD);
	}

	/**
	 * Stores preference whether to automatically load next paper when review is started
	 * @param preference to automatically load next paper
	 */
	public static void setAutoLoadPreference(final boolean preference) {
		instance.setBool(CONFIG_REVIEW_AUTOLOAD, preference);
		instance.save();
	}

	/**
	 * Returns whether the user wants to export items as CSV.
	 * @return true, if user wants to export to CSV, false otherwise
	 */
	public static boolean getExportFormatCSV() {
		return instance.getBool(CONFIG_EXPORT_FORMAT_CSV);
	}

	/**
	 * Sets whether the user wants to export items as CSV.
	 * @param useCSV true, if user wants to export to CSV, false otherwise
	 */
	public static void setExportFormatCSV(final boolean useCSV) {
		instance.setBool(CONFIG_EXPORT_FORMAT_CSV, useCSV);
		instance.save();
	}

	/**
	 * Returns whether the user wants to export items as BIB.
	 * @return true, if user wants to export to BIB, false otherwise
	 */
	public static boolean getExportFormatBIB() {
		return instance.getBool(CONFIG_EXPORT_FORMAT_BIB);
	}

	/**
	 * Sets whether the user wants to export items as BIB.
	 * @param useBIB true, if user wants to export to BIB, false otherwise
	 */
	public static void setExportFormatBIB(final boolean useBIB) {
		instance.setBool(CONFIG_EXPORT_FORMAT_BIB, useBIB);
		instance.save();
	}

	/**
	 * Returns whether the user wants to download all PDFs, when exporting.
	 * @return true, if user wants to download PDFs from export, false otherwise
	 */
	public static boolean getExportDownloadSetting() {
		return instance.getBool(CONFIG_EXPORT_DOWNLOAD_PDF);
	}

	/**
	 * Sets whether the user wants to download all PDFs, when exporting.
	 * @param download true, if user wants to download PDFs from export, false otherwise
	 */
	public static void setExportDownloadSetting(final boolean download) {
		instance.setBool(CONFIG_EXPORT_DOWNLOAD_PDF, download);
		instance.save();
	}

	/**
	 * Returns the list of selected reviewers, when exporting.
	 * @return the list of selected reviewers, when exporting
	 */
	public static String getExportReviewers() {
		return instance.get(CONFIG_EXPORT_NO_REVIEWERS);
	}

	/**
	 * Sets the list of selected reviewers for export.
	 * @param reviewers the list of selected reviewers for export
	 */
	public static void setExportReviewers(final String reviewers) {
		instance.set(CONFIG_EXPORT_NO_REVIEWERS, reviewers);
		instance.save();
	}

	/**
	 * Returns the personal email address of the current user.
	 * @return the current user's personal email address
	 */
	public static String getUserEmail() {
		return instance.get(CONFIG_USER_EMAIL);
	}

	/**
	 * Sets the personal email address of the current user.
	 * @param mail the current user's personal email address
	 */
	public static void setUserEmail(final String mail) {
		instance.set(CONFIG_USER_EMAIL, mail);
		instance.save();
	}

	/**
	 * Returns the path to the mysqldump file, which can be used to backup the mysql database.
	 * @return the path to the mysqldump file
	 */
	public static File getMysqlDump() {
		final String path = instance.get(CONFIG_BACKUP_MYSQLDUMP);
		// An empty string, which is the default, means no mysqldump is configured and yields null.
		return path.isEmpty() ? null : new File(path);
	}

	/**
	 * Sets the path to the mysqldump file, which can be used to backup the mysql database.
	 * @param file the path to the mysqldump file
	 */
	public static void setMysqlDump(final File file) {
		final String path = file == null ? null : file.getAbsolutePath();
		instance.set(CONFIG_BACKUP_MYSQLDUMP, path);
		instance.save();
	}

	/**
	 * Gets the path to the last configuration which was used.
	 * @return lastconfiguration which was used
	 */
	public static String getLastConfiguration() {
		if (instance.isNull(CONFIG_LAST_CONFIGURATION)) {
			return null;
		}
		final String slrConfig = instance.get(CONFIG_LAST_CONFIGURATION);
		// A stored path that no longer exists on disk also yields null, so callers cannot tell a
		// deleted file from an unset entry.
		return !new File(slrConfig).exists() ? null : slrConfig;
	}

	/**
	 * Sets the last configuration file which was used.
	 * @param configuration file which was used
	 */
	public static void setLastConfiguration(final String configuration) {
		instance.set(CONFIG_LAST_CONFIGURATION, configuration);
		instance.save();
	}

	/**
	 * Returns the latest file into which items were exported.
	 * @return the latest exported file
	 */
	public static File getExportFile() {
		final String fileName = instance.get(CONFIG_EXPORT_FILE);
		// The text "null" is the marker written by setExportFile for "no file"; a real null is
		// treated the same way.
		return fileName == null || fileName.equals("null") ? null : new File(fileName);
	}

	/**
	 * Sets the latest file into which items were exported.
	 * @param exportFile the latest exported file
	 */
	public static void setExportFile(final File exportFile) {
		if (exportFile == null) {
			// Stores the text "null" rather than a null value, so getExportFile can read it back
			// as no file.
			instance.set(CONFIG_EXPORT_FILE, "null");
		} else {
			instance.set(CONFIG_EXPORT_FILE, exportFile.getAbsolutePath());
		}
		instance.save();
	}

	@Override
	protected void checkDefaultProperties() {
		// Defaults line up with the getters: last configuration is "null", and the e-mail and
		// mysqldump are empty. Autoload and both export formats are on, and PDF download is off.
		checkDefaultProperty(CONFIG_USER, "");
		checkDefaultProperty(CONFIG_LAST_CONFIGURATION, "null");

		checkDefaultProperty(CONFIG_USER_EMAIL, "");
		checkDefaultProperty(CONFIG_REVIEW_AUTOLOAD, "true");
		checkDefaultProperty(CONFIG_BACKUP_MYSQLDUMP, "");

		checkDefaultProperty(CONFIG_EXPORT_FORMAT_CSV, "true");
		checkDefaultProperty(CONFIG_EXPORT_FORMAT_BIB, "true");
		checkDefaultProperty(CONFIG_EXPORT_DOWNLOAD_PDF, "false");
		checkDefaultProperty(CONFIG_EXPORT_NO_REVIEWERS, "0");
	}

	@Override
	protected String getDescription() {
		return "SLRToolX Application Configuration";
	}
}
