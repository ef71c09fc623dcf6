package org.milavan.slrtoolx.config;

import de.bpetry.config.Config;
import de.bpetry.data.HibernateConfig;

import org.milavan.slrtoolx.model.base.Keyword;
import org.milavan.slrtoolx.model.base.KeywordGroup;
import org.milavan.slrtoolx.model.base.ResearchQuestion;
import org.milavan.slrtoolx.model.base.SelectedSearchSource;
import org.milavan.slrtoolx.model.library.Author;
import org.milavan.slrtoolx.model.library.AuthorKeyword;
import org.milavan.slrtoolx.model.library.Institution;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.library.LibraryItemField;
import org.milavan.slrtoolx.model.library.OnlineResource;
import org.milavan.slrtoolx.model.library.PublicationVenue;
import org.milavan.slrtoolx.model.library.PublicationVenueSerie;
import org.milavan.slrtoolx.model.review.Rating;
import org.milavan.slrtoolx.model.review.RoundTag;
import org.milavan.slrtoolx.model.review.SelectionRound;
import org.milavan.slrtoolx.model.review.StarRating;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.SearchRoundData;
import org.milavan.slrtoolx.model.search.criterion.SearchCriterion;

/**
 * A {@link SLRHibernateConfig} is a {@link HibernateConfig} which registers the mapped model classes of the
 * project.
 */
public class SLRHibernateConfig extends HibernateConfig {

	/**
	 * Initializes a new {@link SLRHibernateConfig} with the given parameters.
	 * @param type type of database connection (mysql)
	 * @param host hostname + port of the database server
	 * @param user database username
	 * @param password the database password
	 * @param dbname database name
	 */
	public SLRHibernateConfig(final String type, final String host, final String user, final String password,
			final String dbname) {
		super(type, host, user, password, dbname);
		// Both constructors register the same class list, so a config built either way maps the
		// same model.
		this.addClasses();
	}

	/**
	 * Initializes a new {@link SLRHibernateConfig} from an existing {@link Config} (which must use the Hibernate naming
	 * styles).
	 * @param c a Config object containing Hibernate parameters
	 */
	public SLRHibernateConfig(final Config c) {
		super(c);
		this.addClasses();
	}

	/**
	 * Adds model classes to be handled within this {@link SLRHibernateConfig}.
	 */
	private void addClasses() {
		// register mapped model classes
		this.addClass(Keyword.class);
		// Every persisted model class must be registered here; Hibernate rejects entities that are
		// not mapped in the session factory.
		this.addClass(KeywordGroup.class);
		this.addClass(ResearchQuestion.class);
		this.addClass(SelectedSearchSource.class);
		this.addClass(SelectionRound.class);

		// Search classes.
		this.addClass(Search.class);
		this.addClass(SearchRound.class);

		// Library item classes and the data they reference.
		this.addClass(OnlineResource.class);
		this.addClass(AuthorKeyword.class);
		this.addClass(PublicationVenue.class);
		this.addClass(Institution.class);
		this.addClass(Author.class);
		this.addClass(StarRating.class);
		this.addClass(LibraryItemField.class);
		this.addClass(LibraryItem.class);
		this.addClass(SearchRoundData.class);
		this.addClass(PublicationVenueSerie.class);

		// Search criteria.
		this.addClass(SearchCriterion.class);

		// Review rating and round tag classes.
		this.addClass(Rating.class);
		this.addClass(RoundTag.class);
	}
}
