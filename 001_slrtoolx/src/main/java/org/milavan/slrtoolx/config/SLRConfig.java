package org.milavan.slrtoolx.config;

import de.bpetry.config.Config;

import org.milavan.slrtoolx.ProgramMode;

/**
 * This configuration file stores the properties of one single project.
 * @see Config Config
 */
public class SLRConfig extends Config {

	// slr.config
	public static final String CONFIG_LAST_MODE = "mode.last";
	public static final String CONFIG_PROJECTNAME = "project.name";

	/**
	 * Returns the name of the project.
	 * @return the project's name
	 */
	public String getProjectName() {
		return get(CONFIG_PROJECTNAME);
	}

	/**
	 * Sets the name of the project.
	 * @param projectName the name of the project
	 */
	public void setProjectName(final String projectName) {
		set(CONFIG_PROJECTNAME, projectName);
	}

	/**
	 * Returns the last program mode from the last session program.
	 * @return last used program mode
	 */
	public ProgramMode getLastProgramMode() {
		// valueOf needs the exact constant name; any other stored text throws
		// IllegalArgumentException.
		return ProgramMode.valueOf(get(CONFIG_LAST_MODE));
	}

	/**
	 * Sets the last program mode.
	 * @param mode which was last used
	 */
	public void setLastProgramMode(final ProgramMode mode) {
		set(CONFIG_LAST_MODE, mode.toString());
	}

	// hb.config

	/**
	 * Creates a new {@link SLRHibernateConfig} from this {@link SLRConfig} and returns it.
	 * @return a new {@link SLRHibernateConfig}
	 */
	public SLRHibernateConfig getDatabaseConfig() {
		// Builds a new object on each call from the db.hb.* keys of this config.
		return new SLRHibernateConfig(this);
	}

	/**
	 * Overwrites the current Hibernate properties with those from the given {@link SLRHibernateConfig}.
	 * @param config the new {@link SLRHibernateConfig} to be used inside this configuration
	 */
	public void setDatabaseConfig(final SLRHibernateConfig config) {
		// Only updates the values in memory; the file changes when save() is called on this
		// config.
		config.save(this);
	}

	@Override
	protected void checkDefaultProperties() {
		checkDefaultProperty(CONFIG_PROJECTNAME, "");
		// A new project starts in Setup mode.
		checkDefaultProperty(CONFIG_LAST_MODE, ProgramMode.Setup.toString());

		// These db.hb.* keys are the names the SLRHibernateConfig(Config) constructor reads.
		checkDefaultProperty("db.hb.type", "mysql");
		checkDefaultProperty("db.hb.host", "127.0.0.1");
		checkDefaultProperty("db.hb.user", "");
		checkDefaultProperty("db.hb.password", "");
		checkDefaultProperty("db.hb.dbname", "");
	}

	@Override
	protected String getDescription() {
		return "SLR Project File";
	}
}
