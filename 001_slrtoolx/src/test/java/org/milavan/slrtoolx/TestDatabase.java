package org.milavan.slrtoolx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.config.SLRConfig;

/**
 * Connects the program to a fresh test database on the local MariaDB, the way {@code ProjectManager.open} does: an
 * {@link SLRConfig} with the db.hb.* keys handed to {@link Hibernate#init}. Done once per test run.
 */
public final class TestDatabase {

	public static final String HOST = "127.0.0.1:3306";
	public static final String USER = "root";
	/** The test database; -Dslrtoolx.test.db=NAME lets builds in several folders share one MariaDB. */
	public static final String NAME = System.getProperty("slrtoolx.test.db", "slrtoolx_test");

	private static boolean open = false;

	private TestDatabase() {}

	/** Drops and creates the given database. */
	public static void recreate(final String name) {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + HOST + "/", USER, "");
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + name);
			s.execute("CREATE DATABASE " + name);
		} catch (final SQLException ex) {
			throw new IllegalStateException("MariaDB is needed on " + HOST, ex);
		}
	}

	/** A project configuration that names the given database. */
	public static SLRConfig config(final String name) {
		final SLRConfig config = new SLRConfig();
		config.setProjectName("Test project");
		config.set("db.hb.host", HOST);
		config.set("db.hb.user", USER);
		config.set("db.hb.dbname", name);
		return config;
	}

	/** Opens the shared test database; the tables are created by Hibernate. */
	public static synchronized void open() {
		if (!open) {
			recreate(NAME);
			if (!Hibernate.init(config(NAME).getDatabaseConfig())) {
				throw new IllegalStateException("Hibernate could not connect to " + NAME);
			}
			open = true;
		}
	}
}
