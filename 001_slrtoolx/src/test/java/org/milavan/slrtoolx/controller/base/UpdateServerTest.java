/*
 * Tests the update path against a local HTTP update server on a free port. It covers comparing the
 * server's file list with update.info, downloading the listed files below update/, running
 * UpdateHelper.jar to move them into place, and the path check that keeps downloads inside the
 * application folder. The tests share the server and the working folder, so update.info is removed
 * before the class, and update.info, update.tmp and update/ are removed after it.
 */
package org.milavan.slrtoolx.controller.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.milavan.updateserver.UpdateServerStub;

/** The update against the stand-in update server; the program works in its working folder (target/). */
class UpdateServerTest {

	@TempDir
	static Path dir;
	private static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// The server offers two files, SLRToolX.jar and lib/new.jar, which is why the download
		// reports two steps.
		Files.createDirectories(dir.resolve("updates/lib"));
		Files.writeString(dir.resolve("updates/SLRToolX.jar"), "new program");
		Files.writeString(dir.resolve("updates/lib/new.jar"), "new library");
		// Port 0 picks a free port, which is read back to build the address given in
		// slrtoolx.update.server.
		server = UpdateServerStub.start(0, dir.resolve("updates"), dir.resolve("reports"));
		System.setProperty("slrtoolx.update.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Without an update.info every listed file counts as missing, so the first init must find
		// an update.
		new File("update.info").delete();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop(0);
		FileUtils.deleteDirectory(new File("update"));
		new File("update.info").delete();
		new File("update.tmp").delete();
	}

	/** At the start an update is offered for every listed file that update.info lacks or has in another version. */
	@Test
	void initComparesTheServerListWithUpdateInfo() throws Exception {
		UpdateServer.init();
		assertTrue(UpdateServer.isUpdateInformationAvailable());
		assertTrue(UpdateServer.isUpdateAvailable());
		final Path info = Path.of("update.info");
		// The copy makes update.info hold the list that init left in update.tmp, so every version
		// matches and the next init finds nothing new.
		Files.copy(Path.of("update.tmp"), info, StandardCopyOption.REPLACE_EXISTING);
		UpdateServer.init();
		assertFalse(UpdateServer.isUpdateAvailable());
		// Sets to 1 the first number that starts a line after the first line, so one listed
		// version no longer matches the server.
		Files.writeString(info, Files.readString(info).replaceFirst("\n\\d+", "\n1"));
		UpdateServer.init();
		assertTrue(UpdateServer.isUpdateAvailable());
		Files.delete(info);
	}

	/** The download writes the listed files below update/ and reports each step. */
	@Test
	void downloadWritesTheFilesAndReportsProgress() throws Exception {
		UpdateServer.init();
		// A thread-safe list, because the progress callback may be called off the test thread.
		final List<String> steps = new CopyOnWriteArrayList<>();
		final CompletableFuture<Void> done = new CompletableFuture<>();
		// after the last step the download starts UpdateHelper.jar, which is not in this folder
		UpdateServer.startDownload((current, overall, failed, complete) -> {
			steps.add(current + "/" + overall + (failed ? " failed" : "") + (complete ? " complete" : ""));
			// A failed or complete step ends the wait; if neither comes, get times out after 30
			// seconds and the test fails.
			if (failed || complete) {
				done.complete(null);
			}
		});
		done.get(30, TimeUnit.SECONDS);
		assertEquals(List.of("0/2", "1/2", "2/2", "2/2 complete"), steps);
		assertEquals("new program", Files.readString(Path.of("update/SLRToolX.jar")));
		assertEquals("new library", Files.readString(Path.of("update/lib/new.jar")));
	}

	/** UpdateHelper.jar, run in the install folder, moves update/ into place and replaces update.info by update.tmp. */
	@Test
	void updateHelperMovesTheDownloadIntoPlace() throws Exception {
		Files.writeString(Files.createDirectories(dir.resolve("install/update/lib")).resolve("program.txt"), "new");
		Files.writeString(Files.createDirectories(dir.resolve("install/lib")).resolve("program.txt"), "old");
		Files.writeString(dir.resolve("install/update.info"), "old list");
		Files.writeString(dir.resolve("install/update.tmp"), "new list");
		// Runs the jar with the same java in install/; output is discarded so that a full pipe
		// cannot stall the helper.
		final Process helper = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				new File("../../002_updatehelper/target/UpdateHelper.jar").getAbsolutePath())
				.directory(dir.resolve("install").toFile()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		assertTrue(helper.waitFor(60, TimeUnit.SECONDS));
		assertEquals("new", Files.readString(dir.resolve("install/lib/program.txt")));
		assertFalse(Files.exists(dir.resolve("install/update")));
		assertEquals("new list", Files.readString(dir.resolve("install/update.info")));
		assertFalse(Files.exists(dir.resolve("install/update.tmp")));
	}

	/** A download may write only below the application folder. */
	@Test
	void onlyFilesInsideTheApplicationDirectoryAreAccepted() throws Exception {
		// The check is private, so it is reached through reflection and invoked with a null
		// receiver as a static method.
		final Method inside = UpdateServer.class.getDeclaredMethod("isInsideDirectory", File.class, File.class);
		inside.setAccessible(true);
		final File app = dir.toFile();
		// Expected results: a nested file is inside; ../.. climbs out of the folder; update/..
		// resolves to the folder itself, which does not count; a sibling whose path only starts
		// with the folder's path is outside.
		assertEquals(true, inside.invoke(null, app, new File(app, "update/lib/a.jar")));
		assertEquals(false, inside.invoke(null, app, new File(app, "update/../../a.jar")));
		assertEquals(false, inside.invoke(null, app, new File(app, "update/..")));
		assertEquals(false, inside.invoke(null, app, new File(app.getPath() + "-other/a.jar")));
	}
}
