// Stand-in for SLRToolX's update server (update.php, the update files, report.php), which cannot be
// reached from here. Written for this project from the program's calls; on loopback only.
package org.milavan.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * GET /update.php lists every file below the update folder as "update/&lt;path&gt;", then its version
 * (the file's last-modified time); GET /update/&lt;path&gt; serves that file; POST /report.php stores the
 * multipart parts (email, reason, file) in a new folder below the report folder and answers "1".
 */
public final class UpdateServerStub {

	private UpdateServerStub() {
	}

	/** Usage: java -jar updateserver.jar &lt;port&gt; &lt;update-folder&gt; &lt;report-folder&gt; */
	public static void main(final String[] args) throws IOException {
		final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
		System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on loopback; port 0 takes a free port. */
	public static HttpServer start(final int port, final Path updates, final Path reports) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try (ex) {
				final String path = ex.getRequestURI().getPath();
				if (path.equals("/update.php")) {
					answer(ex, 200, list(updates).getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/report.php")) {
					store(ex, Files.createTempDirectory(Files.createDirectories(reports), "report-"));
					answer(ex, 200, "1".getBytes(StandardCharsets.UTF_8));
				} else {
					final Path file = updates.resolve(path.replaceFirst("^/update/", "")).normalize();
					final boolean found = path.startsWith("/update/") && file.startsWith(updates.normalize()) && Files.isRegularFile(file);
					answer(ex, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		});
		server.start();
		return server;
	}

	private static String list(final Path updates) throws IOException {
		try (Stream<Path> files = Files.walk(updates)) {
			return files.filter(Files::isRegularFile).map(f -> {
				final String name = "update/" + updates.relativize(f).toString().replace(File.separatorChar, '/');
				return name + "\n" + f.toFile().lastModified() + "\n";
			}).collect(Collectors.joining());
		}
	}

	/** Writes each part of the multipart body to a file named after the part ("email", "reason") or after its file name. */
	private static void store(final HttpExchange ex, final Path dir) throws IOException {
		final Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
		// ISO-8859-1 keeps every byte as one char, so the parts are written back unchanged
		final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (final String part : b.find() ? List.of(body.split("--" + Pattern.quote(b.group(1)))) : List.<String>of()) {
			final int head = part.indexOf("\r\n\r\n");
			final Matcher name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(part);
			if (head < 0 || !name.find()) {
				continue;
			}
			final String fileName = new File(name.group(2) != null ? name.group(2) : name.group(1)).getName();
			final String content = part.substring(head + 4, part.length() - 2); // less the CRLF before the boundary
			Files.write(dir.resolve(fileName), content.getBytes(StandardCharsets.ISO_8859_1));
		}
		System.out.println("Report stored in " + dir);
	}

	private static void answer(final HttpExchange ex, final int status, final byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
