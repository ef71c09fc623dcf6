package org.milavan.slrtoolx.config;

import de.bpetry.observer.Event;
import de.bpetry.observer.IListener;
import de.bpetry.util.Dialog;
import de.bpetry.util.Log;

import java.io.File;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.SLRToolX;

/**
 * This managers manages the project files.
 */
public class ProjectManager implements IListener {

	/** The {@link SLRConfig} which was loaded most recently. */
	private static SLRConfig config = null;

	/** The singleton instance of the {@link ProjectManager}. */
	private static ProjectManager instance = null;

	/**
	 * Initializes the {@link ProjectManager} as Singleton.
	 */
	public static void init() {
		// No check for an existing instance; a second call would register a second listener.
		instance = new ProjectManager();
		SLRToolX.onProgramChange.add(instance);

		Log.info("ProjectManager initialized");
	}

	/**
	 * Disposes this class by removing itself from the observers and closing the current configuration.
	 */
	public static void dispose() {
		if (instance != null) {
			SLRToolX.onProgramChange.remove(instance);
			// The project is closed before instance is cleared, so its session factory is disposed
			// while shutting down.
			ProjectManager.close();
			instance = null;
		}
	}

	/**
	 * Returns the project's title.
	 * @return the project title or an empty string
	 */
	public static String getProjectName() {
		return config == null ? "" : config.getProjectName();
	}

	/**
	 * Returns the configuration file which is currently in use.
	 * @return the current configuration which is in use
	 */
	public static SLRConfig getConfig() {
		return config;
	}

	/**
	 * Loads a new configuration into the manager.
	 * @param projectFile the file path to a configuration file which shall be used inside the manager
	 */
	public static void open(final File projectFile) {
		// Any open project and its session factory are released first, so only one project is
		// connected at a time.
		ProjectManager.close();

		config = new SLRConfig();
		// The file must be loaded first because the database settings are read from it.
		config.load(projectFile);

		// connect to the database with the Hibernate configuration
		if (!Hibernate.init(config.getDatabaseConfig())) {
			Dialog.error(
					"Could not connect to database! Please check if you have an internet connection and check the slr-file for errors.");
			// The program ends if the database cannot be reached; the return only follows if exit
			// returns.
			System.exit(-1);
			return;
		}

		// Recorded only after the connection succeeded, so a broken project is not reopened
		// automatically.
		AppConfig.setLastConfiguration(projectFile.getAbsolutePath());
		// This fires onEvent, which writes the mode back into the project file unless it equals
		// the current mode.
		SLRToolX.setMode(config.getLastProgramMode());
	}

	/**
	 * Closes the currently loaded configuration and disposes it.
	 */
	public static void close() {
		if (config != null) {
			Hibernate.dispose();
			// Cleared after disposing, so a later close() is a no-op.
			config = null;
		}
	}

	@Override
	public void onEvent(final Object sender, final Event e) {
		if (e instanceof SLRToolX.ProgramModeChangeEvent) {
			if (ProjectManager.config == null) {
				return;
			}

			// set current mode as lastmode for the next start-program
			final SLRToolX.ProgramModeChangeEvent event = (SLRToolX.ProgramModeChangeEvent) e;
			// None, Select and Configure are not project modes and are never persisted, so
			// reopening resumes a project mode.
			if (event.newMode != ProgramMode.Configure && event.newMode != ProgramMode.None
					&& event.newMode != ProgramMode.Select) {
				ProjectManager.config.setLastProgramMode(event.newMode);
				ProjectManager.config.save();
			}
		}
	}
}
