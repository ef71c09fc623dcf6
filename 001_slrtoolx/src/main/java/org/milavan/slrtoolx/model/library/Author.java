package org.milavan.slrtoolx.model.library;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.milavan.slrtoolx.config.Hibernate;
import org.hibernate.annotations.GenericGenerator;

/**
 * Represents an author of one or more items in the library.
 * 
 */
@Entity
@Table(name = "authors")
public class Author implements Serializable {
	//<editor-fold defaultstate="collapsed" desc="fields">
	private Long id;
	private String name;
	private Institution institution;
	private List<LibraryItem> listOfItems;
	
	//</editor-fold>

	public Author() {
	}
	
	/**
	 * Sets only the fields and does not persist anything; get() saves a new author after it finds
	 * no match.
	 */
	protected Author(String name, Institution institution) {
		this();
		this.name = name;
		this.institution = institution;
	}

	/**
	 * Ids come from Hibernate's increment strategy, which starts from the highest stored id and
	 * counts up in memory.
	 */
	@Id
	@GeneratedValue(generator = "increment")
	@GenericGenerator(name = "increment", strategy = "increment")
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "name", nullable = false)
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "institution_id", nullable = true)
	public Institution getInstitution() {
		return institution;
	}

	public void setInstitution(Institution institution) {
		this.institution = institution;
	}
	
	/**
	 * checks if the author name is abbreviated, i.e., it consists of
	 * upper-case initials followed by a single further name.
	 * 
	 * @return whether the name is abbreviated or not
	 */
	@Transient
	public boolean isAbbreviated() {
		// Matches one run of upper-case A-Z, a single space, then one run of letters. "JD Smith"
		// matches, but "J. D. Smith" and "Smith JD" do not. The name must not be null.
		Pattern p = Pattern.compile("^[A-Z]+ \\p{L}+$");
		return p.matcher(name).find();
	}
	
	/**
	 * retrieves an author for a given name and an institution from the database
	 * or creates a new author
	 * 
	 * @param institution the institution that the author belongs to; can 
	 *		be <tt>null</tt>
	 * @return an existing or newly created author
	 */
	public static Author get(String name, Institution institution) {
		// Trimming here makes the lookup and the saved name agree. A null name fails at this
		// point.
		name = name.trim();
		Author result = null;
		List<Author> listOfAuthors;
		// A separate query is needed because an SQL comparison with NULL never matches, so
		// "institution = ?" would find nothing for a null institution.
		if (institution == null) {
			listOfAuthors = Hibernate.get("from Author WHERE name = ? AND "
					+ "institution IS NULL", name);
		}
		else {
			listOfAuthors = Hibernate.get("from Author WHERE name = ? AND "
					+ "institution = ?", name, institution);
		}
		// With no match, a new author is created and saved at once. If several rows match, the
		// first one returned is used.
		if (listOfAuthors.isEmpty()) {
			result = new Author(name, institution);
			Hibernate.save(result);
		}
		else {
			result = listOfAuthors.get(0);
		}
		return result;
	}

	/**
	 * Inverse side of LibraryItem.listOfAuthors. Changes to this list are not written; the join
	 * table belongs to LibraryItem.
	 */
	@ManyToMany(mappedBy = "listOfAuthors")
	public List<LibraryItem> getListOfItems() {
		return listOfItems;
	}

	public void setListOfItems(List<LibraryItem> listOfItems) {
		this.listOfItems = listOfItems;
	}

	@Override
	public String toString() {
		return (name);
	}
}
