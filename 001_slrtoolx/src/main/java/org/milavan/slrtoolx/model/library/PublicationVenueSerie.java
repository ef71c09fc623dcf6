package org.milavan.slrtoolx.model.library;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.milavan.slrtoolx.config.Hibernate;
import org.hibernate.annotations.GenericGenerator;

/**
 * A series of publication venues, e.g. a conference held every year. It groups the venues of
 * several years under one description.
 */
@Entity
@Table(name = "publication_venue_serie")
public class PublicationVenueSerie implements Serializable {
	//<editor-fold defaultstate="collapsed" desc="fields">
	private Long id;
	private String description;
	
	//</editor-fold>

	public PublicationVenueSerie() {
	}

	/**
	 * Sets only the field and does not persist anything; get() saves a new series after it finds
	 * no match.
	 */
	protected PublicationVenueSerie(String description) {
		this();
		this.description = description;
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

	@Column(name = "description", nullable = false)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * retrieves a series for a given abbreviation from the database or creates
	 * a new series
	 * 
	 * @param abbreviation the abbreviation of the series, e.g. "ICSE"; must
	 *		not be <tt>null</tt>
	 * @return an existing or newly created series; it is always persisted,
	 *		because venues are looked up by it and saved with it
	 */
	public static PublicationVenueSerie get(String abbreviation) {
		// Trimming here makes the lookup and the saved description agree.
		abbreviation = abbreviation.trim();
		PublicationVenueSerie result;
		List<PublicationVenueSerie> listOfSeries = Hibernate.get("from PublicationVenueSerie WHERE description = ?", abbreviation);
		// With no match, a new series is created and saved at once. If several rows match, the
		// first one returned is used.
		if (listOfSeries.isEmpty()) {
			result = new PublicationVenueSerie(abbreviation);
			Hibernate.save(result);
		}
		else {
			result = listOfSeries.get(0);
		}
		return result;
	}
}
