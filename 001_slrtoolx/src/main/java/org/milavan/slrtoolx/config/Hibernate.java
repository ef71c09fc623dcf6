package org.milavan.slrtoolx.config;

import de.bpetry.data.HibernateConfig;
import de.bpetry.data.HibernateSession;
import de.bpetry.util.Dialog;
import de.bpetry.util.Log;

import java.util.List;

/**
 * Global config of SLRToolX wrapping {@link HibernateSession} database calls to track database lost
 * connections.
 */
public class Hibernate {

	/**
	 * Creates a new Hibernate session factory from the given configuration.
	 * @param hbConfig the Hibernate configuration file
	 * @return true on success, false otherwise
	 */
	public static boolean init(final HibernateConfig hbConfig) {
		// Returns false on failure; ProjectManager.open ends the program in that case.
		return HibernateSession.init(hbConfig);
	}

	/**
	 * Closes the currently used Hibernate session factory.
	 * @return true on success, false otherwise
	 */
	public static boolean dispose() {
		return HibernateSession.dispose();
	}

	/**
	 * {@link HibernateSession#delete(Iterable)}.
	 */
	public static <T> void delete(final Iterable<T> iter) {
		// Every RuntimeException, not just a dropped connection, is treated as a lost connection
		// and ends the process.
		try {
			HibernateSession.delete(iter);
		} catch (final RuntimeException ex) {
			Hibernate.handleConnectionLoss("Delete", ex);
		}
	}

	/**
	 * {@link HibernateSession#delete(Object...)}.
	 */
	public static void delete(final Object... arrayOfObjects) {
		try {
			HibernateSession.delete(arrayOfObjects);
		} catch (final RuntimeException ex) {
			Hibernate.handleConnectionLoss("Delete", ex);
		}
	}

	/**
	 * {@link HibernateSession#save(Iterable)}.
	 */
	public static <T> void save(final Iterable<T> iter) {
		try {
			HibernateSession.save(iter);
		} catch (final RuntimeException ex) {
			Hibernate.handleConnectionLoss("Save", ex);
		}
	}

	/**
	 * {@link HibernateSession#save(Object...)}.
	 */
	public static void save(final Object... arrayOfObjects) {
		try {
			HibernateSession.save(arrayOfObjects);
		} catch (final RuntimeException ex) {
			Hibernate.handleConnectionLoss("Save", ex);
		}
	}

	/**
	 * {@link HibernateSession#countByField(String, String, Object...)}.
	 */
	public static long countByField(final String query, final String field, final Object... parameters) {
		try {
			return HibernateSession.countByField(query, field, parameters);
		} catch (final RuntimeException ex) {
			Hibernate.handleConnectionLoss("CountField", ex);
			// Only reached if System.exit returns; it satisfies the long return type.
			return -1;
		}
	}

	/**
	 * {@link HibernateSession#count(String, Object...)}.
	 */
	public static long count(final String query, final Object... parameters) {
		try {
			return HibernateSession.count(query, parameters);
		} catch (final RuntimeException ex) {
			Hibernate.handleConnectionLoss("Count", ex);
			return -1;
		}
	}

	/**
	 * {@link HibernateSession#get(String, Object...)}.
	 */
	@SuppressWarnings("rawtypes")
	public static List get(final String query, final Object... parameters) {
		try {
			return HibernateSession.get(query, parameters);
		} catch (final RuntimeException ex) {
			Hibernate.handleConnectionLoss("Get", ex);
			// Only reached if System.exit returns; callers never see the exception itself.
			return null;
		}
	}
	
	/**
	 * {@link HibernateSession#getWithLimit(String, int, Object...)}.
	 */
	@SuppressWarnings("rawtypes")
	public static List getWithLimit(final String query, final int maxResults, final Object... parameters) {
		try {
			return HibernateSession.getWithLimit(query,maxResults, parameters);
		} catch (final RuntimeException ex) {
			// Uses the same log label as get().
			Hibernate.handleConnectionLoss("Get", ex);
			return null;
		}
	}

	/**
	 * Method that handles a lost connection to the database, by shutting the program down and showing a warning to the
	 * user.
	 * @param method the method call which caused the connection loss
	 * @param ex the exception
	 */
	private static void handleConnectionLoss(final String method, final RuntimeException ex) {
		// Logged before the dialog so the exception is recorded even if the user never dismisses
		// it.
		Log.error(method + " - Lost database connection", ex);
		Dialog.error("The program lost the connection to the database and has be restarted. "
				+ "If you conducted a search or reviewed papers you can continue the search or review after the restart. "
				+ "The program will shut down now.");
		// Ends the JVM with status -1; no caller continues after a failed database call.
		System.exit(-1);
	}

}
