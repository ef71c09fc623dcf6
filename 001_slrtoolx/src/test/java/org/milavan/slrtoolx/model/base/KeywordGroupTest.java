/*
 * Checks KeywordGroup's storage through the shared group list and the text that createGroupQuery
 * builds. The first test follows the Setup window: it adds a group to getKeywordGroups, saves it,
 * replaces its keywords and removes it, with Hibernate queries checking the rows after each step.
 * The second test opens no database and works on the group's keywords in memory.
 */
package org.milavan.slrtoolx.model.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.TestDatabase;
import org.milavan.slrtoolx.config.Hibernate;

class KeywordGroupTest {

	/** As the Setup window does it: add the group, save its keywords and name, edit them, delete it. */
	@Test
	void groupIsAddedEditedAndDeletedWithItsKeywords() {
		TestDatabase.open();
		final KeywordGroup group = new KeywordGroup("method");
		KeywordGroup.getKeywordGroups().add(group);
		group.setOfKeywords.addAll(Keyword.parseList("deep learning\n2 machine learning"));
		group.setName("methods");
		// The name and keywords were changed after the add, and this explicit save stores them.
		Hibernate.save(group);
		assertEquals(List.of("methods"), Hibernate.get("select name from KeywordGroup"));
		assertEquals(List.of("deep learning", "machine learning"), Hibernate.get("select keyword from Keyword order by priority"));

		// replaced keywords leave no old rows behind
		group.setOfKeywords.clear();
		group.setOfKeywords.addAll(Keyword.parseList("3 neural net"));
		Hibernate.save(group);
		// Only the new keyword's priority 3 is left for this group, and the single row confirms
		// that both earlier keywords were removed.
		assertEquals(List.of(3), Hibernate.get("select priority from Keyword where keywordGroup = ?", group));
		assertEquals(1, Hibernate.count("from Keyword"));

		// Removing the group from the list deletes the group row and its keyword rows with no
		// explicit delete call.
		KeywordGroup.getKeywordGroups().remove(group);
		assertEquals(0, Hibernate.count("from KeywordGroup"));
		assertEquals(0, Hibernate.count("from Keyword"));
	}

	@Test
	void createGroupQueryKeepsTheLevelAndExcludesEachTermOfTheExclusiveGroup() {
		final KeywordGroup group = new KeywordGroup("EXCLUSIVE");
		group.setOfKeywords.addAll(Keyword.parseList("survey\n2 literature review\n3 overview"));
		// At level 2 only priorities 1 and 2 appear, each negated and joined with the AND
		// separator; the two-word keyword gets the given brackets, and overview, at priority 3, is
		// left out.
		assertEquals("NOT survey & NOT [literature review]", group.createGroupQuery(2, '[', ']', " | ", " & ", "NOT ").toString());
		// Level 0 admits no keyword and yields an empty string.
		assertEquals("", group.createGroupQuery(0, '[', ']', " | ", " & ", "NOT ").toString());

		// Renaming the group to a non-exclusive name joins the same keywords with the OR separator
		// and no negation.
		group.setName("object");
		assertEquals("survey | [literature review] | overview", group.createGroupQuery(3, '[', ']', " | ", " & ", "NOT ").toString());
	}
}
