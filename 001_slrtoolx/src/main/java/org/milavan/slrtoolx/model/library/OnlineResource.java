package org.milavan.slrtoolx.model.library;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.OnlineResourceType;
import org.hibernate.annotations.GenericGenerator;

/**
 * Represents a link to an online version of an item in the library, e.g. a PDF or an HTML page.
 * One row is shared by all items linking to the same URL.
 */
@Entity
@Table(name = "online_resources")
public class OnlineResource implements Serializable {
	//<editor-fold defaultstate="collapsed" desc="fields">
	private Long id;
	private String url;
	private String title;
	private OnlineResourceType type;
	
	//</editor-fold>

	public OnlineResource() {
	}

	/**
	 * Sets only the fields and does not persist anything; getByURL() saves a new resource after
	 * it finds no match.
	 */
	protected OnlineResource(String url, String title, OnlineResourceType type) {
		this();
		this.url = url;
		this.title = title;
		this.type = type;
	}

	@Id
	@GeneratedValue(generator = "increment")
	@GenericGenerator(name = "increment", strategy = "increment")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * The URL is the hash key, so changing it while the resource sits in a hashed set leaves that
	 * entry unreachable.
	 */
	@Column(name = "url", nullable = false, columnDefinition = "TEXT")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Column(name = "title", nullable = true, columnDefinition = "TEXT")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Stored by ordinal, so the order of OnlineResourceType must not change.
	 */
	@Column(name = "type", nullable = false)
	public OnlineResourceType getType() {
		return type;
	}

	public void setType(OnlineResourceType type) {
		this.type = type;
	}

	/**
	 * retrieves an online resource for a given URL from the database or
	 * creates a new online resource
	 * 
	 * @param url the URL of the resource; must not be <tt>null</tt>
	 * @param title the title of the resource; used only for a new resource
	 * @param type the type of the resource; used only for a new resource
	 * @return an existing or newly created online resource
	 */
	public static OnlineResource getByURL(String url, String title, OnlineResourceType type) {
		OnlineResource result;
		List<OnlineResource> listOfResources = Hibernate.get("from OnlineResource WHERE url = ?", url);
		// With no match, a new resource is created and saved at once. An existing resource keeps
		// its title and type. If several rows match, the first one returned is used.
		if (listOfResources.isEmpty()) {
			result = new OnlineResource(url, title, type);
			Hibernate.save(result);
		}
		else {
			result = listOfResources.get(0);
		}
		return result;
	}

	/**
	 * Hash and equality use the URL alone, so an item never gets the same resource twice.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 83 * hash + Objects.hashCode(this.url);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj != null) && (getClass() == obj.getClass())) {
			final OnlineResource other = (OnlineResource) obj;
			return Objects.equals(this.url, other.url);
		}
		return false;
	}
}
