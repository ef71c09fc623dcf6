package org.milavan.slrtoolx.model.base;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * Entity class for a research question of the review. The questions are managed as a whole list
 * by {@link ResearchQuestionManager}.
 */
@Entity
@Table(name = "research_questions")
public class ResearchQuestion implements Serializable {

	// class body ------------------------------------------------------------
	private Long id;
	private String identifier;
	private String question;

	// standard methods ------------------------------------------------------
	public ResearchQuestion() {
	}

	/**
	 * Sets only the fields and does not persist anything; ResearchQuestionManager saves the list.
	 * 
	 * @param identifier the identifier of the question, e.g. "1" or "1.2"
	 * @param question the question text, a single line
	 */
	public ResearchQuestion(String identifier, String question) {
		this.identifier = identifier;
		this.question = question;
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
	 * The stored questions are loaded ordered by this text, so "10" sorts before "2".
	 */
	@Column(name = "identifier", nullable = false)
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Column(name = "question", nullable = false, columnDefinition = "TEXT")
	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	/**
	 * Gives the "identifier question" line that ResearchQuestionManager.parseList reads back
	 * unchanged, e.g. "1.2 What is X?". The form must not change, or the stored text no longer
	 * matches the edited one.
	 */
	@Override
	public String toString() {
		return identifier + " " + question;
	}
}
