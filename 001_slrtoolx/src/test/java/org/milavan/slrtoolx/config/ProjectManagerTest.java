/*
 * Checks project files and the opening of a project. The first test saves a configuration, loads
 * it into a new SLRConfig and expects the saved values, plus defaults for keys never set or for a
 * file that does not exist. The second opens a project on the test database with a listener that
 * vetoes Review. It then switches modes and reads the project file back after each switch to see
 * which mode was stored.
 */
package org.milavan.slrtoolx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bpetry.observer.Event;
import de.bpetry.observer.IListener;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.SLRToolX;
import org.milavan.slrtoolx.SLRToolX.ProgramModeChangeEvent;
import org.milavan.slrtoolx.TestDatabase;

class ProjectManagerTest {

	/**
	 * Loads the file into a fresh configuration, so the result is what was written to disk rather
	 * than any object in memory.
	 */
	private static String lastMode(final File projectFile) {
		final SLRConfig config = new SLRConfig();
		config.load(projectFile);
		return config.getLastProgramMode().toString();
	}

	@Test
	void projectFileKeepsItsValuesAndGetsDefaultsForMissingKeys(@TempDir final Path dir) {
		final SLRConfig config = TestDatabase.config("some_db");
		config.setLastProgramMode(ProgramMode.Review);
		config.save(dir.resolve("p.slr").toFile());

		final SLRConfig loaded = new SLRConfig();
		loaded.load(dir.resolve("p.slr").toFile());
		assertEquals("Test project", loaded.getProjectName());
		assertEquals(ProgramMode.Review, loaded.getLastProgramMode());
		assertEquals("some_db", loaded.getDatabaseConfig().getDbname());
		// The type was never set, so mysql comes from the defaults.
		assertEquals("mysql", loaded.getDatabaseConfig().getType());

		final SLRConfig empty = new SLRConfig();
		empty.load(dir.resolve("missing.slr").toFile());
		assertEquals(ProgramMode.Setup, empty.getLastProgramMode());
		assertEquals("127.0.0.1", empty.getDatabaseConfig().getHost());
	}

	@Test
	void openingAProjectConnectsRemembersItAndKeepsItsLastMode(@TempDir final Path dir) {
		TestDatabase.recreate(TestDatabase.NAME);
		final File projectFile = dir.resolve("review.slr").toFile();
		TestDatabase.config(TestDatabase.NAME).save(projectFile);

		final List<ProgramMode> shown = new ArrayList<>();
		// Vetoing Review leaves the project file at Search; every other mode the program switches
		// to is recorded in order, starting with Setup when the project opens.
		final IListener<Event> vetoReview = (sender, e) -> {
			final ProgramMode mode = ((ProgramModeChangeEvent) e).newMode;
			if (mode == ProgramMode.Review) {
				SLRToolX.setModeAbort();
			} else {
				shown.add(mode);
			}
		};
		// registered before the ProjectManager, as the WindowManager is in the program
		SLRToolX.onProgramChange.add(vetoReview);
		AppConfig.init();
		ProjectManager.init();
		try {
			ProjectManager.open(projectFile);
			assertEquals(projectFile.getAbsolutePath(), AppConfig.getLastConfiguration());
			assertEquals(0, Hibernate.count("from SelectionRound"));

			SLRToolX.setMode(ProgramMode.Search);
			SLRToolX.setMode(ProgramMode.Review);
			assertEquals("Search", lastMode(projectFile));
			SLRToolX.setMode(ProgramMode.Select);
			assertEquals("Search", lastMode(projectFile));
			assertEquals(List.of(ProgramMode.Setup, ProgramMode.Search, ProgramMode.Select), shown);
		} finally {
			// Placed in finally so that dispose runs even when an assertion fails.
			ProjectManager.dispose();
		}
	}
}
