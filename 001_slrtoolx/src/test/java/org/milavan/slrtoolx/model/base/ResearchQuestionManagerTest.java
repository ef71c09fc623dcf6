/*
 * Checks that ResearchQuestionManager stores parsed questions, numbers those that have no
 * identifier, and replaces the whole stored set on each setResearchQuestions call.
 */
package org.milavan.slrtoolx.model.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;

class ResearchQuestionManagerTest {

	@Test
	void questionsAreSavedNumberedAndReadBack() {
		TestDatabase.open();
		ResearchQuestionManager.setResearchQuestions(
				ResearchQuestionManager.parseList("How are reviews run?\n1.2 Which tools exist?\n\n  What is missing?"));

		final List<ResearchQuestion> stored = Hibernate.get("from ResearchQuestion ORDER BY identifier");
		// The expected identifiers are 1, then the given 1.2, then 13; the blank line gives no
		// question and the leading spaces of the last line are dropped.
		final String expected = "1 How are reviews run?\n1.2 Which tools exist?\n13 What is missing?";
		assertEquals(expected, ResearchQuestionManager.listToString(stored));
		// The stored rows and the manager's own list give the same text.
		assertEquals(expected, ResearchQuestionManager.listToString(ResearchQuestionManager.getResearchQuestions()));

		// a new text replaces every stored question, an empty one clears them
		ResearchQuestionManager.setResearchQuestions(ResearchQuestionManager.parseList("2 Only this?"));
		assertEquals(List.of("2"), Hibernate.get("select identifier from ResearchQuestion"));
		ResearchQuestionManager.setResearchQuestions(ResearchQuestionManager.parseList(" \n"));
		// A text of only whitespace parses to an empty list, which deletes every stored question.
		assertEquals(0, Hibernate.count("from ResearchQuestion"));
	}
}
