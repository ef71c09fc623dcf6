package org.milavan.slrtoolx.model.library;

import de.bpetry.util.Tuple;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.milavan.slrtoolx.config.Hibernate;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldState;
import org.milavan.slrtoolx.model.library.enums.LibraryItemSearchState;
import org.milavan.slrtoolx.model.library.enums.LibraryItemType;
import org.milavan.slrtoolx.model.library.enums.ScientificDatabase;
import org.milavan.slrtoolx.model.review.StarRating;
import org.milavan.slrtoolx.model.search.Search;
import org.milavan.slrtoolx.model.search.SearchRound;
import org.milavan.slrtoolx.model.search.SearchRoundData;
import org.milavan.slrtoolx.model.search.enums.SearchResultType;
import org.milavan.slrtoolx.model.search.enums.SearchSource;
import org.hibernate.annotations.GenericGenerator;

/**
 * 
 * represents a publication that can be either part of the SLR library or
 * a search result (returned by a connector to a scientific database)
 *
 */
@Entity
@Table(name = "library_items")
public class LibraryItem implements Serializable, Comparable {

	//<editor-fold defaultstate="collapsed" desc="fields">
	private Long id; // Database id

	/**
	 * With property access, Hibernate loads values through the setters, so these initial values
	 * apply only to new objects.
	 */
	private LibraryItemType type = LibraryItemType.None;
	/** In general, a unique id for this library item. */
	private String doi = null;
	private String title = null;
	private String url = "";
	private String itemAbstract = "";
	/** The year of release */
	private int itemYear = 0;                   // Please note: type int != Integer
	private PublicationVenue publicationVenue = null;

	/** set of keywords assigned by authors */
	private List<AuthorKeyword> listOfKeywords = new LinkedList<>();
	/** set of authors */
	private List<Author> listOfAuthors = new LinkedList<>();
	/** Is only used to cache the string representation of the author list. */
	private String authorStringList = null;
	/** A set of URLs with online resources regarding this item */
	private List<OnlineResource> listOfResources = new LinkedList<>();

	/** a list of interim data results related to this result; this is only used for the search results */
	private List<SearchRoundData> listOfSearches = new LinkedList<>();

	/** The type of LibraryItem. */
	private LibraryItemSearchState searchState = LibraryItemSearchState.LibraryItem;

	/**
	 * A field name has no entry here when its state is NotRetrieved.
	 */
	private Set<LibraryItemField> setOfFieldStates = new HashSet<>();
	/** Indicates whether the setOfFieldstates has been properly initialized, which is required to track the state of the fields. */
	private boolean setOfFieldStatesInitialized = false;

	private Set<StarRating> starRatings = new HashSet<>();

	//</editor-fold>
	
	public LibraryItem() {
	}

	/**
	 * copy constructor for creating a new instance of a library item that
	 * retains all properties of the original item
	 * but is cleared from all references to other library items
	 *
	 * @param item the library item to be copied
	 */
	public LibraryItem(LibraryItem item) {
		// The id, star ratings and this item's own search list are not copied.
		setAndConnectItem(item);
	}

	/**
	 * constructs a new library item based on the information contained within
	 * a search result containing information from a scientific database
	 *
	 * @param search the corresponding search round that this item was returned
	 *		during or imported for
	 * @param rank the rank of this item in the search result
	 * @param type the type of search result
	 */
	public LibraryItem(SearchRound search, int rank, SearchResultType type) {
		// The new data object points back to this item. Cascading on listOfSearches saves it
		// together with the item.
		SearchRoundData searchData = new SearchRoundData(this, search, rank, type);
		this.searchState = LibraryItemSearchState.SearchResult;
		this.listOfSearches.add(searchData);
		// Field tracking starts immediately because a new search result has no stored states to
		// load first.
		setOfFieldStatesInitialized = true;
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

	@Column(name = "search_state", nullable = false)
	public LibraryItemSearchState getSearchState() {
		return searchState;
	}

	public void setSearchState(LibraryItemSearchState searchState) {
		this.searchState = searchState;
	}

	@Column(name = "doi", nullable = true)
	public String getDoi() {
		return doi;
	}

	public void setDoi(String doi) {
		this.doi = doi;

		// Update item state
		this.setFieldState(LibraryItemFieldName.DOI,
				doi != null && !doi.isEmpty() ? LibraryItemFieldState.Complete : LibraryItemFieldState.NotRetrieved);
	}

	/**
	 * get doi from item.
	 * If the item does not have a doi, create one from the hashes of the title
	 * and the listOfAuthors.
	 * This method is important to use a unique String
	 * for the detection of duplicates.
	 */
	public void setDoi() {
		String titleS = getTitle();
		// Uses the cached author string, which is built on first use.
		String authors = getAuthorStringList();

		// Example: title "Foo" with no authors gives "#70822/EMPTY". A null title gives
		// "#NULL/...".
		String titleHash = title == null ? "NULL" :  titleS.hashCode() + "";
		String authorHash = authors.isEmpty() ? "EMPTY" : authors.hashCode() + "";

		String doiS = "#" + titleHash + "/" + authorHash;

		// Order matters: setDoi(String) marks a non-empty DOI as Complete, and the next line
		// downgrades it to MissingInformation.
		setDoi(doiS);
		setFieldState(LibraryItemFieldName.DOI, LibraryItemFieldState.MissingInformation);
	}

	@Column(name = "item_abstract", nullable = true, columnDefinition = "TEXT")
	public String getItemAbstract() {
		return itemAbstract;
	}

	public void setItemAbstract(String itemAbstract) {
		this.itemAbstract = itemAbstract;

		// Update item state
		this.setFieldState(LibraryItemFieldName.ABSTRACT, itemAbstract != null && !itemAbstract.isEmpty() ?
				(
					!itemAbstract.endsWith("...") && !itemAbstract.toLowerCase().endsWith("view more") ?
					LibraryItemFieldState.Complete :
					LibraryItemFieldState.MissingInformation
				)
				: LibraryItemFieldState.NotRetrieved);
	}

	@Column(name = "type", nullable = false)
	public LibraryItemType getType() {
		return type;
	}

	public void setType(LibraryItemType type) {
		this.type = type;

		// Update item state
		this.setFieldState(LibraryItemFieldName.TYPE, type == LibraryItemType.None ? LibraryItemFieldState.NotRetrieved :LibraryItemFieldState.Complete);
	}

	/**
	 * retrieves the rank of this result; for non-results, this is the maximum
	 * value for this data type (i.e., no rank, results are returned in random
	 * order)
	 *
	 * @return the rank of this result during the search
	 */
	@Transient
	public int getSearchRank() {
		SearchRoundData data = getRankSearchData();
		// Items without search data get Integer.MAX_VALUE, so they sort after every ranked item.
		return data == null ? Integer.MAX_VALUE : data.getRank();
	}

	/**
	 * retrieves the search source for this result; this is only defined for
	 * library items that are based on a search
	 * 
	 * @return the search source that was used to find this item
	 */
	@Transient
	public SearchSource getSearchSource() {
		SearchRoundData data = getRankSearchData();
		return data == null ? SearchSource.None : data.getSearchSource();
	}

	/**
	 * Retrieves the search for this result.
	 * 
	 * @return the search that found this item
	 */
	@Transient
	public Search getSearch() {
		SearchRoundData data = getRankSearchData();
		SearchRound round = data == null ? null : data.getSearchRound();
		return round == null ? null : round.getParentSearch();
	}

	/**
	 * Retrieves the best result which contains information about the search for this library item.
	 *
	 * @return the search that best matches the search for this item
	 */
	@Transient
	public SearchRoundData getRankSearchData() {
		// The lowest rank wins, and on a tie the first one found is kept. Data whose rank is
		// Integer.MAX_VALUE is never picked, so the result can be null.
		int min = Integer.MAX_VALUE;
		SearchRoundData bestData = null;
		// For library items, every call here runs a database query.
		for (SearchRoundData data : getListOfSearchesInternal()) {
			if (data.getRank() < min) {
				min = data.getRank();
				bestData = data;
			}
		}
		return bestData;
	}
	
	@Column(name = "title", nullable = true, columnDefinition = "TEXT")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;

		// Update item state
		this.setFieldState(LibraryItemFieldName.TITLE, title != null && !title.isEmpty() ?
			LibraryItemFieldState.Complete :
			LibraryItemFieldState.NotRetrieved
		);
	}

	@Column(name = "url", nullable = true, columnDefinition = "TEXT")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;

		// Update item state
		this.setFieldState(LibraryItemFieldName.URL, url != null && !url.isEmpty() ? LibraryItemFieldState.Complete : LibraryItemFieldState.NotRetrieved);
	}

	@Column(name = "item_year", nullable = false)
	public int getItemYear() {
		return itemYear;
	}

	public void setItemYear(int itemYear) {
		this.itemYear = itemYear;

		// Update item state
		this.setFieldState(LibraryItemFieldName.YEAR, itemYear <= 0 ? LibraryItemFieldState.NotRetrieved : LibraryItemFieldState.Complete);
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "publication_venue_id", nullable = true)
	public PublicationVenue getPublicationVenue() {
		return publicationVenue;
	}

	public void setPublicationVenue(PublicationVenue publicationVenue) {
		this.publicationVenue = publicationVenue;

		// Update item state
		this.setFieldState(LibraryItemFieldName.VENUE,
				publicationVenue == null ? LibraryItemFieldState.NotRetrieved : LibraryItemFieldState.Complete);
	}

	/**
	 * Owning side of the item-author relation, so this join table is written from here.
	 */
	@ManyToMany(cascade = CascadeType.ALL)
	@JoinTable(name  = "library_item_authors",
			joinColumns        = @JoinColumn(name = "library_item_id"),
			inverseJoinColumns = @JoinColumn(name = "author_id")
	)
	public List<Author> getListOfAuthors() {
		return listOfAuthors;
	}

	public void setListOfAuthors(List<Author> listOfAuthors) {
		this.listOfAuthors = listOfAuthors;
		authorStringList = null;
		checkListOfAuthorState();
	}

	/**
	 * Checks for missing information in the list of authors.
	 * If the is any missing information, this method will mark the field of the item.
	 */
	private void checkListOfAuthorState() {
		// A single abbreviated author marks the whole list as MissingInformation. An empty list is
		// NotRetrieved.
		for (Author a : listOfAuthors) {
			if (a.isAbbreviated()) {
				setFieldState(LibraryItemFieldName.AUTHORS, LibraryItemFieldState.MissingInformation);
				return;
			}
		}
		setFieldState(LibraryItemFieldName.AUTHORS, listOfAuthors.isEmpty() ? LibraryItemFieldState.NotRetrieved : LibraryItemFieldState.Complete);
	}

	/**
	 * Adds an author to this list.
	 * 
	 * @param author the author to be added
	 */
	public void addAuthor(Author author) {
		listOfAuthors.add(author);
		authorStringList = null;
		// Once MissingInformation is set, later additions never clear it. Otherwise the state
		// follows only the author just added.
		if (getFieldState(LibraryItemFieldName.AUTHORS) != LibraryItemFieldState.MissingInformation)
			setFieldState(LibraryItemFieldName.AUTHORS, author.isAbbreviated() ? LibraryItemFieldState.MissingInformation : LibraryItemFieldState.Complete);
	}

	@ManyToMany(cascade = CascadeType.ALL)
	@JoinTable(name  = "library_item_keywords",
			joinColumns        = @JoinColumn(name        = "library_item_id"),
			inverseJoinColumns = @JoinColumn(name = "author_keyword_id")
	)
	public List<AuthorKeyword> getListOfKeywords() {
		return listOfKeywords;
	}

	
	public void setListOfKeywords(List<AuthorKeyword> listOfKeywords) {
		this.listOfKeywords = listOfKeywords;
		checkListOfKeywordState();
	}

	/**
	 * Sets the keyword field state of this item depending on whether any keywords are assigned.
	 */
	private void checkListOfKeywordState() {
		setFieldState(LibraryItemFieldName.KEYWORDS, listOfKeywords.isEmpty() ? LibraryItemFieldState.NotRetrieved : LibraryItemFieldState.Complete);
	}

	@ManyToMany(cascade = CascadeType.ALL)
	@JoinTable(name  = "library_item_resources",
			joinColumns        = @JoinColumn(name        = "library_item_id"),
			inverseJoinColumns = @JoinColumn(name = "online_resource_id")
	)
	public List<OnlineResource> getListOfResources() {
		return listOfResources;
	}

	
	public void setListOfResources(List<OnlineResource> listOfResources) {
		this.listOfResources = listOfResources;
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "parentItem", orphanRemoval = true)
	public List<SearchRoundData> getListOfSearches() {
		return this.listOfSearches;
	}

	/**
	 * Retrieves the list of search data based on the search state.
	 * @return for library items, the search data connected to this item is
	 * obtained via a database request; otherwise the own list of searches
	 */
	@Transient
	private List<SearchRoundData> getListOfSearchesInternal() {
		// Library items find their data through connectedItem. Search results use their own list,
		// which is mapped through parentItem.
		return getSearchState() == LibraryItemSearchState.LibraryItem ?
				// Library items are queried for the search data connected to them.
				Hibernate.get("from SearchRoundData WHERE connectedItem = ?", this) :
				getListOfSearches();
	}

	
	public void setListOfSearches(List<SearchRoundData> listOfSearches) {
		this.listOfSearches = listOfSearches;
	}

	/**
	 * Retrieves a string list of all authors in their list order.
	 * The string list is build lazily.
	 *
	 * @return a comma-separated list of authors
	 */
	@Transient
	public String getAuthorStringList() {
		// The string is kept until the author list is set or an author is added.
		if (authorStringList == null) {
			StringBuilder builder = new StringBuilder();
			for (Author a : getListOfAuthors()) {
				if (builder.length() > 0) builder.append(", ");
				builder.append(a.getName());
			}
			authorStringList = builder.toString();
		}
		return authorStringList;
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "parentItem", orphanRemoval = true)
	public Set<LibraryItemField> getSetOfFieldStates() {
		return setOfFieldStates;
	}

	public void setSetOfFieldStates(Set<LibraryItemField> setOfFieldStates) {
		this.setOfFieldStates = setOfFieldStates;
		// The flag is set before the checks; otherwise setFieldState would skip them.
		this.setOfFieldStatesInitialized = true;

		// Force field state check
		checkListOfKeywordState();
		checkListOfAuthorState();
	}

	/**
	 * Retrieves the field state for a given {@code LibraryItemFieldName} field.
	 *
	 * @param field is the field that state is retrieved
	 * @return the field state, if the state of the field is set,
	 * otherwise it returns {@code NotRetrieved}
	 */
	public LibraryItemFieldState getFieldState(LibraryItemFieldName field) {
		for (LibraryItemField f : setOfFieldStates) {
			// The first entry with the given name wins. A name with no entry reads as
			// NotRetrieved.
			if (f.getFieldName().equals(field)) return f.getFieldState();
		}
		return LibraryItemFieldState.NotRetrieved;
	}

	/**
	 * Sets the field state for a given {@code LibraryItemFieldName} field.
	 *
	 * @param field is the field that state will be set
	 * @param state is the field state that will be set for field
	 */
	public void setFieldState(LibraryItemFieldName field, LibraryItemFieldState state) {
		// Until setSetOfFieldStates or a constructor turns tracking on, setters called during
		// loading change no states.
		if (!this.setOfFieldStatesInitialized) {
			// Skip if the set of field states is not yet initialized.
			return;
		}

		// Returning right after remove() ends the iteration, so the set is not modified while it
		// is being iterated.
		for (LibraryItemField f : setOfFieldStates) {
			// If the field state is already set
			if (f.getFieldName().equals(field)) {
				if (state == LibraryItemFieldState.NotRetrieved) {
					// Remove item, if field state is 'NotRetrieved'
					setOfFieldStates.remove(f);
					return;
				}

				// or change the state
				f.setFieldState(state);
				return;
			}
		}
		// Create a new field state.
		if (state != LibraryItemFieldState.NotRetrieved) {
			setOfFieldStates.add(new LibraryItemField(this, field, state));
		}
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "item", orphanRemoval = true)
	@OrderBy("reviewer")
	public Set<StarRating> getStarRatings() {
		return starRatings;
	}

	public void setStarRatings(Set<StarRating> starRatings) {
		this.starRatings = starRatings;
	}

	/**
	 * Checks whether this item is merged, i.e., all connected data
	 * instances are tagged as merged
	 *
	 * @return <tt>true</tt> if this item is merged; <tt>false</tt>
	 *		otherwise
	 */
	@Transient
	public boolean isMerged() {
		for (SearchRoundData data : getListOfSearchesInternal()) {
			if (!data.isMerged()) return false;
		}
		return true;
	}

	/**
	 * This method returns a unique id for this item.
	 * The unique id will be a combination of the used search connector and a section (denoted with ID=) of the
	 * item's url.
	 * If no such section can be extracted from the URL, the URL itself is used.
	 *
	 * @return created unique id.
	 */
	@Transient
	public String getUniqueID() {
		// A null or empty URL gives null. A URL with no extractable database id is returned as is;
		// otherwise the result has the form "<database>;ID=<id>".
		if (url != null && !url.isEmpty()) {
			Tuple<ScientificDatabase, String> dbID = ScientificDatabase.extractID(url);
			if (dbID == null) {
				return url;
			}

			return dbID.Item1.toString() + ";ID=" + dbID.Item2;
		}
		return null;
	}

	/**
	 * Compares two unique item's identifiers. As null can be an identifier, a null-safe comparison is necessary.
	 *
	 * @param id1 first identifier
	 * @param id2 second identifier
	 * @return true if both are the same
	 */
	public static boolean compareUniqueIDs(String id1, String id2) {
		// Two null ids never count as equal.
		return (id1 != null && id2 != null && id1.equals(id2));
	}

	/**
	 * Housekeeping method for updating information in this item.
	 * The method checks if this item has a doi.
	 * If it does not have a doi, create a surrogate.
	 */
	public void update() {
		// Only library items without a DOI get a surrogate; search results keep a null DOI.
		if (this.doi == null && searchState == LibraryItemSearchState.LibraryItem) {
			this.setDoi();
		}
	}

	/**
	 * This method is called to clear up relations of this item before deleting.
	 */
	public void prepareDelete() {
		// Clearing removes the join-table rows. Because of orphanRemoval, the search data and
		// field states are deleted.
		listOfAuthors.clear();
		listOfKeywords.clear();
		listOfResources.clear();
		listOfSearches.clear();
		setOfFieldStates.clear();
	}

	/**
	 * Retrieves the hash code for this item.
	 * <p>
	 * If possible, the hash code will be determined from
	 * the unique id. If this is not possible, the hash code
	 * will be created from the title, item year and search source.
	 *
	 * @return the hash code for this item.
	 */
	@Override
	public int hashCode() {
		int hash = 3;

		// If possible use the unique id for an hash code
		String uniqueID = getUniqueID();
		if (uniqueID != null) {
			// The tiers here follow equals: unique id first, then title with year and search
			// source, then identity.
			return 59 * Objects.hashCode(uniqueID);
		}

		// Otherwise, only, check the title
		if (title != null && !title.isEmpty() && itemYear > 0) {
			hash = 59 * hash + Objects.hashCode(title.toLowerCase().trim())
					+ Objects.hashCode(itemYear) + Objects.hashCode(getSearchSource());
			return hash;
		}

		return super.hashCode();
	}

	/**
	 * Compares the equality of this item with another item.
	 * 
	 * The comparison will primary be based on the unique id.
	 * If neither item has a unique id, the equality will be checked by 
	 * the title.
	 * Note that for comparing the titles the equality is not strict.
	 * The comparison is case-insensitive and surrounding white-space will be omitted.
	 * 
	 * If there is no unique id or title for either of both items given,
	 * the comparison will be delegated to the super class.
	 * 
	 * @param other the item to check with
	 * @return true if both are deemed equal
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LibraryItem))
			return false;

		LibraryItem toComp = (LibraryItem) other;

		// Compare based on unique id
		String uniqueID1 = getUniqueID();
		String uniqueID2 = toComp.getUniqueID();
		// As in hashCode, an item with a unique id is compared by that id alone.
		if (uniqueID1 != null || uniqueID2 != null) {
			return Objects.equals(uniqueID1, uniqueID2);
		}

		// Compare based on title
		if (title != null && !title.isEmpty() && itemYear > 0 && toComp.title != null  && !toComp.title.isEmpty() && toComp.itemYear > 0) {
			// Titles are compared case-insensitively and trimmed. The same title from two
			// different search sources is not equal.
			return (title.toLowerCase().trim().equals(toComp.title.toLowerCase().trim())) &&
			itemYear == toComp.itemYear &&
			getSearchSource() == toComp.getSearchSource();
		}

		return super.equals(other);
	}

	/**
	 * Identity comparison that bypasses the content-based equals.
	 */
	public boolean equalsSuper(LibraryItem item) {
		return super.equals(item);
	}

	/**
	 * Compares this item with another item based on the search rank.
	 * 
	 * @param o the item to compare with
	 * @return negative value if the other item is larger than this item.
	 */
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof LibraryItem))
			return 1;

		LibraryItem i = (LibraryItem) o;
		
		// Google scholar should always be ranked after other search connectors.
		boolean thisFromScholar = this.getSearchSource() == SearchSource.GoogleScholar;
		boolean otherFromScholar = i.getSearchSource() == SearchSource.GoogleScholar;
		// Applies only when exactly one of the two items is from Google Scholar; that item sorts
		// after the other.
		if (thisFromScholar ^ otherFromScholar) {
			return this.getSearchSource() == SearchSource.GoogleScholar ? 1 : -1;
		}
		
		// Compare based on the search rank.
		return this.getSearchRank() - i.getSearchRank();
	}

	/**
	 * get Library items with the given doi
	 *
	 * @param doi the doi to use as query parameter
	 * @return matching {@link LibraryItem}, null if none was found.
	 */
	public static LibraryItem get(String doi) {
		List<LibraryItem> result = Hibernate.get("from LibraryItem WHERE doi = ?",
				doi);

		// If several items share the DOI, the first row returned is used.
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * get Library item by item id
	 *
	 * @param id the id of the item to retrieve
	 * @return matching {@link LibraryItem}, null if none was found.
	 */
	public static LibraryItem get(int id) {
		List<LibraryItem> result = Hibernate.get("from LibraryItem WHERE id = ?",
				id);

		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Count all library items, whose doi starts with the specified doi parameters.
	 * This query is useful to create a unique doi from a surrogate string.
	 * @param doi the doi to use as query parameter
	 * @return matching {@link LibraryItem}s
	 */
	public static long countLibraryItemsByDOI(String doi) {
		// This is a prefix match. For "#70822/EMPTY" it also counts longer DOIs starting with that
		// text, and any % or _ in the DOI acts as a wildcard.
		return Hibernate.count("from LibraryItem WHERE doi LIKE ?",
				doi + "%");
	}

	/**
	 * Detects whether a library item is similar to a given item.
	 *
	 * @param item is given library item
	 * @return an other library item, if the given item was found, {@code null}
	 * if it was not found.
	 */
	public static LibraryItem getExistingLibraryItemForSearch(LibraryItem item) {
		// search for similar titles, years and urls; further checks must be done manually
		String command = "from LibraryItem WHERE title = ? AND itemYear = ? AND url = ? AND searchState = ?";
		// Only stored search results are candidates. The title, year and URL must match exactly.
		List<LibraryItem> listOfItems = Hibernate.get(command, item.getTitle(), item.getItemYear(),
				item.getUrl(), LibraryItemSearchState.SearchResult);

		if ((!listOfItems.isEmpty()) && (item.getSearchState() == LibraryItemSearchState.SearchResult)) {
			Search baseSearch = item.getSearch();
			String uniqueID1 = item.getUniqueID();
			for (LibraryItem i : listOfItems) {
				boolean definitelySame = compareUniqueIDs(uniqueID1, i.getUniqueID());
				// Precedence: equal unique ids alone suffice; otherwise both the author string and
				// the title must match.
				if (definitelySame || i.getAuthorStringList().equals(item.getAuthorStringList()) && Objects.equals(item.getTitle(),
						i.getTitle())) {
					// Skips the item itself by id and requires the same parent search.
					if (!i.getId().equals(item.getId()) && baseSearch.equals(i.getSearch())) {
						return i;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Connects a given item and its data to a new {@code LibraryItem} instance.
	 *
	 * @param item is an item to be connected to a new instance.
	 */
	private void setAndConnectItem(LibraryItem item) {
		// Set first so the setters below record field states for the copy.
		setOfFieldStatesInitialized = true;
		setType(item.type);
		setDoi(item.doi);
		setTitle(item.title);
		setUrl(item.url);
		setItemAbstract(item.itemAbstract);
		setItemYear(item.itemYear);
		setPublicationVenue(item.publicationVenue);

		// set up lists
		this.listOfKeywords.addAll(item.listOfKeywords);
		this.listOfAuthors.addAll(item.listOfAuthors);
		// Passing the same list back recomputes the authors' field state. Keywords are added
		// without a similar recheck.
		this.setListOfAuthors(listOfAuthors);
		this.listOfResources.addAll(item.listOfResources);
		// connect all search round data objects
		for (SearchRoundData data : item.listOfSearches) {
			// The data stays owned by the original through parentItem and is only linked to this
			// copy, which finds it by query.
			data.setConnectedItem(this);
		}

		this.searchState = LibraryItemSearchState.LibraryItem;
	}
}
