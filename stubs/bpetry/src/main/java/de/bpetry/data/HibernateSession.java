// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.data;

import de.bpetry.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

/** One long-lived Hibernate session shared by the whole program. */
public final class HibernateSession {

	private static SessionFactory factory;
	private static Session session;

	private HibernateSession() {
	}

	public static synchronized boolean init(final HibernateConfig config) {
		dispose();
		try {
			final Configuration cfg = new Configuration();
			// "mysql" is the only type offered; it also serves MariaDB.
			cfg.setProperty("hibernate.connection.driver_class", "com.mysql.cj.jdbc.Driver");
			cfg.setProperty("hibernate.connection.url", "jdbc:mysql://" + config.getHost() + "/" + config.getDbname());
			cfg.setProperty("hibernate.connection.username", config.getUser());
			cfg.setProperty("hibernate.connection.password", config.getPassword());
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL57Dialect");
			cfg.setProperty("hibernate.hbm2ddl.auto", "update");
			for (final Class<?> c : config.getClasses()) {
				cfg.addAnnotatedClass(c);
			}
			factory = cfg.buildSessionFactory();
			session = factory.openSession();
			return true;
		} catch (final Exception ex) {
			Log.error("Could not open the database", ex);
			dispose();
			return false;
		}
	}

	public static synchronized boolean dispose() {
		try {
			if (session != null && session.isOpen()) {
				session.close();
			}
			if (factory != null && !factory.isClosed()) {
				factory.close();
			}
			return true;
		} catch (final RuntimeException ex) {
			Log.error("Could not close the database", ex);
			return false;
		} finally {
			session = null;
			factory = null;
		}
	}

	public static synchronized <T> void delete(final Iterable<T> items) {
		inTransaction(s -> {
			items.forEach(s::delete);
			return null;
		});
	}

	public static synchronized void delete(final Object... objects) {
		delete(Arrays.asList(objects));
	}

	public static synchronized <T> void save(final Iterable<T> items) {
		inTransaction(s -> {
			items.forEach(s::saveOrUpdate);
			return null;
		});
	}

	public static synchronized void save(final Object... objects) {
		save(Arrays.asList(objects));
	}

	public static synchronized long countByField(final String query, final String field, final Object... parameters) {
		return inTransaction(s -> ((Number) createQuery(s, "select count(" + field + ") " + query, parameters)
				.uniqueResult()).longValue());
	}

	public static synchronized long count(final String query, final Object... parameters) {
		return inTransaction(s -> ((Number) createQuery(s, "select count(*) " + query, parameters)
				.uniqueResult()).longValue());
	}

	@SuppressWarnings("rawtypes")
	public static synchronized List get(final String query, final Object... parameters) {
		return inTransaction(s -> createQuery(s, query, parameters).list());
	}

	@SuppressWarnings("rawtypes")
	public static synchronized List getWithLimit(final String query, final int maxResults, final Object... parameters) {
		return inTransaction(s -> createQuery(s, query, parameters).setMaxResults(maxResults).list());
	}

	/** Runs the work in a transaction on the shared session; rolls back and rethrows on failure. */
	private static <R> R inTransaction(final Function<Session, R> work) {
		final Transaction tx = session.beginTransaction();
		try {
			final R result = work.apply(session);
			tx.commit();
			return result;
		} catch (final RuntimeException ex) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw ex;
		}
	}

	/** Numbers the JDBC-style "?" placeholders (?1, ?2, ...) and binds the parameters in order. */
	private static Query<?> createQuery(final Session s, final String hql, final Object... parameters) {
		final StringBuilder numbered = new StringBuilder();
		boolean quoted = false;
		int n = 0;
		for (final char c : hql.toCharArray()) {
			numbered.append(c);
			if (c == '\'') {
				quoted = !quoted;
			} else if (c == '?' && !quoted) {
				numbered.append(++n);
			}
		}
		final Query<?> query = s.createQuery(numbered.toString());
		for (int i = 0; i < parameters.length; i++) {
			query.setParameter(i + 1, parameters[i]);
		}
		return query;
	}
}
