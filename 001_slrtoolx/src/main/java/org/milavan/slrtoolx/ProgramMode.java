package org.milavan.slrtoolx;

/**
 * Enumeration of all possible program modes.
 */
public enum ProgramMode {
	/** Enumeration of <code>None</code> mode */
	None,
	/** Enumeration of <code>Select</code> mode */
	Select,
	/** Enumeration of <code>Configure</code> mode */
	Configure,
	/** Enumeration of <code>Setup</code> mode */
	Setup,
	/** Enumeration of <code>Search</code> mode */
	Search,
	/** Enumeration of <code>Review</code> mode */
	Review,
	/** Enumeration of <code>Discussion</code> mode */
	Discussion,
	/** Enumeration of <code>Overview</code> mode */
	Overview;

	/**
	 * Returns the list of all ProgramModes which are used to design a project.
	 * @return array of designing program modes
	 */
	public static ProgramMode[] getProjectProgramModes() {
		// Excludes None, Select and Configure; ProjectManager never stores those three as a
		// project's last mode either. Each call returns a new array.
		return new ProgramMode[] { Setup, Search, Review, Discussion, Overview };
	}
}
