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
import org.hibernate.annotations.GenericGenerator;

/**
 * Represents a keyword given by the authors of one or more items in the library. One row is
 * shared by all items carrying the same keyword.
 */
@Entity
@Table(name = "author_keywords")
public class AuthorKeyword implements Serializable {
	//<editor-fold defaultstate="collapsed" desc="fields">
	private Long id;
	private String keyword;
	
	//</editor-fold>

	public AuthorKeyword() {
	}

	/**
	 * Sets only the field and does not persist anything; get() saves a new keyword after it finds
	 * no match.
	 */
	protected AuthorKeyword(String keyword) {
		this();
		this.keyword = keyword;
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
	 * Text is the hash key, so changing it while the keyword sits in a hashed set leaves that
	 * entry unreachable.
	 */
	@Column(name = "keyword", nullable = false)
	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * retrieves a keyword for a given text from the database or creates a
	 * new keyword
	 * 
	 * @param keyword the keyword text; must not be <tt>null</tt>
	 * @return an existing or newly created keyword, never <tt>null</tt>
	 */
	public static AuthorKeyword get(String keyword) {
		// Trimming here makes the lookup and the saved text agree.
		keyword = keyword.trim();
		AuthorKeyword result;
		List<AuthorKeyword> listOfKeywords = Hibernate.get("from AuthorKeyword WHERE keyword = ?", keyword);
		// With no match, a new keyword is created and saved at once. If several rows match, the
		// first one returned is used.
		if (listOfKeywords.isEmpty()) {
			result = new AuthorKeyword(keyword);
			Hibernate.save(result);
		}
		else {
			result = listOfKeywords.get(0);
		}
		return result;
	}

	/**
	 * Hash and equality use the keyword text alone, so an item never gets the same keyword twice
	 * when lists are merged.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 59 * hash + Objects.hashCode(this.keyword);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj != null) && (getClass() == obj.getClass())) {
			final AuthorKeyword other = (AuthorKeyword) obj;
			return Objects.equals(this.keyword, other.keyword);
		}
		return false;
	}

	/**
	 * The bare keyword text; lists of keywords are joined with ", " for display and export.
	 */
	@Override
	public String toString() {
		return (keyword);
	}
}
