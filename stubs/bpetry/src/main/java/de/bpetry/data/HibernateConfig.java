// Stand-in for the de.bpetry library, written for this project from its callers.
package de.bpetry.data;

import de.bpetry.config.Config;

import java.util.ArrayList;
import java.util.List;

/** Connection values and mapped entity classes for {@link HibernateSession}. */
public class HibernateConfig {

	private final String type;
	private final String host;
	private final String user;
	private final String password;
	private final String dbname;
	private final List<Class<?>> classes = new ArrayList<>();

	public HibernateConfig(final String type, final String host, final String user, final String password,
			final String dbname) {
		this.type = type;
		this.host = host;
		this.user = user;
		this.password = password;
		this.dbname = dbname;
	}

	public HibernateConfig(final Config c) {
		this(c.get("db.hb.type"), c.get("db.hb.host"), c.get("db.hb.user"), c.get("db.hb.password"),
				c.get("db.hb.dbname"));
	}

	public void addClass(final Class<?> entityClass) {
		classes.add(entityClass);
	}

	List<Class<?>> getClasses() {
		return classes;
	}

	public void save(final Config c) {
		c.set("db.hb.type", type);
		c.set("db.hb.host", host);
		c.set("db.hb.user", user);
		c.set("db.hb.password", password);
		c.set("db.hb.dbname", dbname);
	}

	public String getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getDbname() {
		return dbname;
	}
}
