/*
 * Persistent venue entity stored in table publication_venue, holding a year, an optional series
 * and a required description. get() finds or creates a venue. It first matches by exact
 * description, then by year plus series, and only if both fail does it build a new venue and save
 * it. When several rows match, the first returned row is used.
 */
package org.milavan.slrtoolx.model.library;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.milavan.slrtoolx.config.Hibernate;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name="publication_venue")
public class PublicationVenue implements Serializable {

    private Long id;
    private int venueYear;
    private PublicationVenueSerie series;
    private String description;

    public PublicationVenue() {
        super();
    }

    /**
     * Used by get(); building a venue this way does not save it.
     */
    protected PublicationVenue(PublicationVenueSerie series, int year, String description) {
        this();
        this.series = series;
        this.venueYear = year;
        this.description = description;
    }

    /**
     * The mapping annotations sit on getters, so the persistence layer reads and writes through
     * the accessors. The increment generator assigns ids inside the application rather than in the
     * database.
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

    @Column(name="venue_year", nullable=false)
    public int getVenueYear() {
        return venueYear;
    }
    public void setVenueYear(int year) {
        this.venueYear = year;
    }

    /**
     * The series loads lazily on first access and may be null.
     */
    @ManyToOne(fetch= FetchType.LAZY)
    @JoinColumn(name="series_id", nullable=true)
    public PublicationVenueSerie getSeries() {
        return series;
    }
    public void setSeries(PublicationVenueSerie series) {
        this.series = series;
    }

    @Column(name="description", nullable = false)
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Example: a stored venue has a different description but the same series and year; it is
     * returned unchanged and keeps its own description. The series is looked up before either
     * query because the second query needs it.
     */
    public static PublicationVenue get(String abbreviation, int year, String fullDescription) {
        PublicationVenueSerie serie = PublicationVenueSerie.get(abbreviation);

        List<PublicationVenue> listByFullDescription = Hibernate.get("from PublicationVenue WHERE description = ?", fullDescription);
        if (!listByFullDescription.isEmpty())
            return listByFullDescription.get(0);

        List<PublicationVenue> listByAbbreviation = Hibernate.get("from PublicationVenue WHERE venueYear = ? AND series = ?", year, serie);
        if (!listByAbbreviation.isEmpty())
            return listByAbbreviation.get(0);

        PublicationVenue result = new PublicationVenue(serie, year, fullDescription);
        Hibernate.save(result);
        return result;
    }
}
