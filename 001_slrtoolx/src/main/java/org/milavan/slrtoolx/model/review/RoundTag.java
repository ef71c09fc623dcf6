/*
 * Entity recording the outcome for one library item in one selection round: whether the item is
 * preliminarily and finally included, whether discussion is required, whether any rating was zero,
 * and whether the outcome is settled. The two-argument constructor loads every Rating for the item
 * and round pair, then derives all flags from SelectionRound.isStatementMet,
 * SelectionRound.isDiscussionRequired and Rating.containsZero. finallyIncluded starts equal to
 * preliminaryIncluded, and the setters can change it later. SelectionStatistic counts these rows
 * to report inclusion figures.
 */
package org.milavan.slrtoolx.model.review;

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
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.model.review.enums.SelectionRoundType;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "round_tag")
@SuppressWarnings("serial")
public class RoundTag implements Serializable {
	/**
	 * -1 marks an instance that has not yet received an id from the increment generator.
	 */
	private Long id = -1L;
	private LibraryItem item = null;
	private SelectionRound round = null;
	private boolean discussionRequired = false;
	private boolean preliminaryIncluded = false;
	private boolean finallyIncluded = false;
	private boolean corrupted = false;
	private boolean finalized = false;
	
	
	public RoundTag() {
	}
	
	public RoundTag(LibraryItem item, SelectionRound round) {
		this.item = item;
		this.round = round;

		// This constructor runs a query, so a configured Hibernate setup is needed before tags are
		// created. The positional parameters are bound as round, then item.
		List<Rating> listOfRatings = Hibernate.get("from " + Rating.class.getSimpleName() + " rat WHERE rat.round = ? AND rat.item = ?", 
				round, item);

		if(listOfRatings.isEmpty()) {
			// Items which are not rated are excluded and finalized right away
			preliminaryIncluded = false;
			finallyIncluded = false;
			discussionRequired = false;
			corrupted = false;
			finalized = true;
		}else {
			// Preliminary included and finally included should be update when active discussions happen
			// So first calculate preliminary
			preliminaryIncluded = round.isStatementMet(listOfRatings) ^ (round.getType() == SelectionRoundType.Exclude);
			finallyIncluded = preliminaryIncluded;
			discussionRequired = round.isDiscussionRequired(listOfRatings);
			corrupted = Rating.containsZero(listOfRatings);
			// Tags that need discussion stay unfinalized. For these tags SelectionStatistic reads
			// preliminaryIncluded, and it reads finallyIncluded once they are finalized.
			finalized = !discussionRequired;
		}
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
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "item_id", nullable = false)
	public LibraryItem getItem() {
		return item;
	}
	
	public void setItem(LibraryItem item) {
		this.item = item;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "round_id", nullable = false)
	public SelectionRound getRound() {
		return round;
	}
	
	public void setRound(SelectionRound round) {
		this.round = round;
	}
	
	@Column(name = "discussion_required", nullable = false)
	public boolean isDiscussionRequired() {
		return discussionRequired;
	}
	
	public void setDiscussionRequired(boolean discussionRequired) {
		this.discussionRequired = discussionRequired;
	}
	
	@Column(name="preliminary_included", nullable=false)
	public boolean isPreliminaryIncluded() {
		return preliminaryIncluded;
	}
	
	public void setPreliminaryIncluded(boolean preliminaryIncluded) {
		this.preliminaryIncluded = preliminaryIncluded;
	}
	
	@Column(name="finally_included", nullable=false)
	public boolean isFinallyIncluded() {
		return finallyIncluded;
	}
	
	public void setFinallyIncluded(boolean finallyIncluded) {
		this.finallyIncluded = finallyIncluded;
	}
	
	/**
	 * A round tag is corrupted when at least one of its ratings is zero 
	 */
	@Column(name="corrupted", nullable=false)
	public boolean isCorrupted() {
		return corrupted;
	}
	
	public void setCorrupted(boolean corrupted) {
		this.corrupted = corrupted;
	}
	
	/**
	 * A round tag is finalized when no discussion is required or when the item has no ratings.
	 */
	@Column(name="finalized", nullable=false)
	public boolean isFinalized() {
		return finalized;
	}
	
	public void setFinalized(boolean finalized) {
		this.finalized = finalized;
	}
}
