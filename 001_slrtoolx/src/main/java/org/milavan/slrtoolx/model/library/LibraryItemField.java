package org.milavan.slrtoolx.model.library;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldName;
import org.milavan.slrtoolx.model.library.enums.LibraryItemFieldState;
import org.hibernate.annotations.GenericGenerator;

/**
 * Tracks which library item fields are complete and incomplete.
 * @see LibraryItem
 * 
 */
@Entity
@Table(name = "library_item_field_state")
public class LibraryItemField implements Serializable {
	/** Field name 'type' */
	public static final String FIELD_TYPE = "type";
	/** Field name 'doi' */
	public static final String FIELD_DOI = "doi";
	/** Field name 'title' */
	public static final String FIELD_TITLE = "title";
	/** Field name 'url' */
	public static final String FIELD_URL = "url";
	/** Field name 'itemAbstract' */
	public static final String FIELD_ABSTRACT = "itemAbstract";
	/** Field name 'year' */
	public static final String FIELD_YEAR = "year";
	/** Field name 'publicationVenue' */
	public static final String FIELD_VENUE = "publicationVenue";
	/** Field name 'listOfKeywords' */
	public static final String FIELD_KEYWORDS = "listOfKeywords";
	/** Field name 'listOfAuthors' */
	public static final String FIELD_AUTHORS = "listOfAuthors";
	/** Field name 'listOfReferences' */
	public static final String FIELD_REFERENCES = "listOfReferences";
	/** Field name '{@link LibraryItemFieldState state}' */
	public static final String FIELD_STATE = "state";
	
	/**
	 * One entry per field name and item. LibraryItem treats a missing entry as NotRetrieved.
	 */
	private Long id;
	private LibraryItemFieldName fieldName;
	/** The field state of fieldName to track fields of a library item. */
	private LibraryItemFieldState fieldState;
	/** LibraryItem that the field state belongs to. */
	private LibraryItem parentItem;
	
	/**
	 * No-argument constructor needed by JPA to instantiate loaded rows.
	 */
	public LibraryItemField() {
	}
	
	/**
	 * LibraryItem.setFieldState never creates entries with the NotRetrieved default used here.
	 */
	public LibraryItemField(LibraryItem parent, LibraryItemFieldName fieldName) {
		this(parent, fieldName, LibraryItemFieldState.NotRetrieved);
	}
	
	public LibraryItemField(LibraryItem parent, LibraryItemFieldName fieldName, LibraryItemFieldState state) {
		this.parentItem = parent;
		this.fieldName = fieldName;
		this.fieldState = state;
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

	
	@Column(name = "field_name", nullable = false)
	public LibraryItemFieldName getFieldName() {
		return fieldName;
	}

	public void setFieldName(LibraryItemFieldName fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * The column name uses a different style from field_name, and renaming it changes the schema.
	 */
	@Column(name = "fieldState", nullable = false)
	public LibraryItemFieldState getFieldState() {
		return fieldState;
	}

	public void setFieldState(LibraryItemFieldState fieldState) {
		this.fieldState = fieldState;
	}

	/**
	 * Owning side of LibraryItem.setOfFieldStates. The parent must be set before a flush because
	 * the column is non-null.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "library_item_id", nullable = false)
	public LibraryItem getParentItem() {
		return parentItem;
	}

	public void setParentItem(LibraryItem parentItem) {
		this.parentItem = parentItem;
	}
}
