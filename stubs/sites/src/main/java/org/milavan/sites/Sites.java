// Stand-in for the literature sites the program searches (ACM DL, IEEE Xplore, Google Scholar,
// ScienceDirect), written for this project so that searches run on this machine.
package org.milavan.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A small web server on loopback. Each site lives under its own path prefix (/acm, /ieee, /scholar,
 * /sciencedirect). A search page is computed from the query the site is sent, evaluated against the
 * catalogue papers.tsv, and written in the markup the program's parser of that site reads: the
 * result count, one page of results at the asked page size, and the link to the next page. Every
 * paper also has a page and a PDF. Start: {@code java -jar sites.jar [port]} (port 8089 by default).
 */
public final class Sites {

	/** One catalogue entry; the id is its position in the catalogue, from 1. */
	record Paper(int id, String title, String authors, int year, String venue, String type, String keywords, String abstr) {
		String text() {
			return (title + " " + authors + " " + venue + " " + keywords + " " + abstr).toLowerCase();
		}

		/** The site that publishes the paper, read off its venue; Scholar links there. */
		String home() {
			return venue.contains("IEEE") ? "ieee" : venue.contains("ACM") ? "acm" : "sciencedirect";
		}
	}

	static final List<Paper> PAPERS = load();

	private Sites() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8089));
		System.out.println("Sites on http://127.0.0.1:" + server.getAddress().getPort() + "/ (acm, ieee, scholar, sciencedirect)");
	}

	/** Starts the server; port 0 takes a free one. */
	public static HttpServer start(InetSocketAddress address) throws IOException {
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/", Sites::handle);
		server.start();
		return server;
	}

	private static List<Paper> load() {
		List<Paper> list = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Sites.class.getResourceAsStream("papers.tsv"), UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] f = line.split("\t");
				list.add(new Paper(list.size() + 1, f[0], f[1], Integer.parseInt(f[2]), f[3], f[4], f[5], f[6]));
			}
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return list;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/", 3);
		String site = path.length > 1 ? path[1] : "";
		String rest = path.length > 2 ? path[2] : "";
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		Matcher digits = Pattern.compile("(\\d+)/?$").matcher(rest);
		String id = q.containsKey("id") ? q.get("id") : digits.find() ? digits.group(1) : null;
		Paper paper = id == null || !id.matches("\\d+") || Integer.parseInt(id) < 1 || Integer.parseInt(id) > PAPERS.size() ? null : PAPERS.get(Integer.parseInt(id) - 1);
		String html;
		if (paper != null && rest.endsWith("pdf")) {
			send(ex, "application/pdf", pdf(paper));
			return;
		} else if (paper != null) {
			html = paperPage(site, paper);
		} else if (site.equals("acm") && rest.equals("results.cfm")) {
			html = acm(find(q.get("query")), q.get("query"), num(q, "start", 0));
		} else if (site.equals("ieee") && rest.endsWith("searchresult.jsp")) {
			html = ieee(find(q.get("queryText")), q.get("queryText"), num(q, "pageNumber", 1), num(q, "rowsPerPage", 10));
		} else if (site.equals("scholar") && rest.equals("scholar")) {
			html = scholar(find(q.get("q")), q.get("q"), num(q, "start", 0), host);
		} else if (site.equals("sciencedirect") && rest.equals("search")) {
			// Only the qs, offset and show parameters are read here; any other parameter is
			// ignored. ScienceDirect's search also narrows results by filters such as publication
			// years.
			html = scienceDirect(find(q.get("qs")), num(q, "offset", 0), num(q, "show", 25));
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + site + "</title></head><body>" + html + "</body></html>").getBytes(UTF_8));
	}

	// ----- the query ----------------------------------------------------------------------------

	/** The papers the query matches, in catalogue order; a query that cannot be read finds none. */
	static List<Paper> find(String query) {
		List<Paper> found = new ArrayList<>();
		try {
			Predicate<String> match = new Query(query == null ? "" : query).and();
			for (Paper p : PAPERS)
				if (match.test(p.text()))
					found.add(p);
		} catch (RuntimeException ex) {
			found.clear();
		}
		return found;
	}

	/**
	 * A boolean query: words and quoted phrases (matched in any case within title, authors, venue,
	 * keywords and abstract), OR between terms of a clause, AND or a plain space between clauses,
	 * "-" or NOT before a term to exclude it, brackets to group.
	 */
	private static final class Query {
		private final List<String> tokens = new ArrayList<>();
		private int pos = 0;

		Query(String s) {
			Matcher m = Pattern.compile("\"[^\"]*\"|[()]|[^\\s()\"]+").matcher(s);
			while (m.find())
				tokens.add(m.group());
		}

		Predicate<String> and() {
			Predicate<String> p = t -> true;
			while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
				if (tokens.get(pos).equals("AND"))
					pos++;
				else
					p = p.and(or());
			}
			return p;
		}

		private Predicate<String> or() {
			Predicate<String> p = term();
			while (pos < tokens.size() && tokens.get(pos).equals("OR")) {
				pos++;
				p = p.or(term());
			}
			return p;
		}

		private Predicate<String> term() {
			String t = tokens.get(pos++);
			if (t.equals("NOT") || t.equals("-"))
				return term().negate();
			if (t.equals("(")) {
				Predicate<String> p = and();
				pos++;
				return p;
			}
			String word = t.replaceFirst("^-", "").replace("\"", "").toLowerCase();
			Predicate<String> p = text -> text.contains(word);
			return t.startsWith("-") ? p.negate() : p;
		}
	}

	// ----- the pages ----------------------------------------------------------------------------

	private static String acm(List<Paper> found, String query, int start) {
		StringBuilder b = new StringBuilder("<div id=\"searchtots\">" + found.size() + " results found</div><div id=\"results\">");
		for (Paper p : page(found, start, 20)) {
			b.append("<div class=\"details\"><div class=\"title\"><a href=\"citation.cfm?id=").append(p.id()).append("\">").append(esc(p.title())).append("</a></div><div class=\"authors\">");
			for (String a : p.authors().split(", "))
				b.append("<a href=\"author_page.cfm?name=").append(enc(a)).append("\">").append(esc(a)).append("</a> ");
			b.append("</div><div class=\"source\"><span class=\"publicationDate\">").append(p.year()).append("</span> ").append(esc(p.venue()))
					.append("</div><div class=\"kw\">Keywords: ").append(esc(p.keywords())).append("</div><div class=\"abstract\">").append(esc(p.abstr())).append("</div></div>");
		}
		b.append("<div class=\"pagelogic\"><span>Result page: ");
		for (int i = 0; i * 20 < found.size(); i++)
			b.append(i * 20 == start ? "<strong>" + (i + 1) + "</strong> " : "<a href=\"results.cfm?query=" + enc(query) + "&amp;start=" + i * 20 + "\">" + (i + 1) + "</a> ");
		return b.append("</span></div></div>").toString();
	}

	private static String ieee(List<Paper> found, String query, int pageNumber, int rows) {
		int from = (Math.max(pageNumber, 1) - 1) * rows;
		StringBuilder b = new StringBuilder("<div id=\"xplMainContent\"><section class=\"Dashboard pure-u-1-1 Dashboard--results ng-isolate-scope\"><div class=\"Dashboard-section\"><div class=\"pure-u-1-1 Dashboard-header ng-scope\"><span>");
		b.append(found.isEmpty() ? "No results found" : "Displaying results " + (from + 1) + "-" + Math.min(from + rows, found.size()) + " of " + found.size());
		b.append("</span></div></div></section><section class=\"pure-u-14-24\"><div><div>");
		for (Paper p : page(found, from, rows)) {
			b.append("<div><xpl-result><div><div class=\"pure-u-22-24\"><h2><a href=\"/document/").append(p.id()).append("/\">").append(esc(p.title())).append("</a></h2><p>");
			for (String a : p.authors().split(", "))
				b.append("<span><a href=\"/author/").append(enc(a)).append("\">").append(esc(a)).append("</a></span> ");
			String type = p.type().equals("journal") ? "Journals &amp; Magazines" : p.type().equals("chapter") ? "Book Chapter" : "IEEE Conference Publications";
			b.append("</p><div class=\"description u-mb-1\"><a href=\"/xpl/venue\">").append(esc(p.venue())).append("</a><div>Year: ").append(p.year())
					.append(" | Publisher: IEEE</div><div><strong>").append(type).append("</strong></div></div>")
					.append("<div class=\"js-displayer-content u-mt-1 stats-SearchResults_DocResult_ViewMore ng-scope hide\"><span>").append(esc(p.abstr())).append("</span></div></div></div></xpl-result></div>");
		}
		b.append("</div></div><nav><ul>");
		// the ">" link runs a script that fetches the next page and puts it in place of this one
		if (from + rows < found.size())
			b.append("<li class=\"c-Pagination-node next ng-scope\"><a href=\"#\" onclick=\"return next('searchresult.jsp?queryText=").append(enc(query)).append("&amp;rowsPerPage=")
					.append(rows).append("&amp;pageNumber=").append(pageNumber + 1).append("')\">&gt;</a></li>");
		return b.append("</ul></nav></section></div><script>function next(u) { var x = new XMLHttpRequest(); x.open('GET', u, false); x.send(); var t = x.responseText; ")
				.append("document.body.innerHTML = t.substring(t.indexOf('<body>') + 6, t.lastIndexOf('</body>')); return false; }</script>").toString();
	}

	private static String scholar(List<Paper> found, String query, int start, String host) {
		// "About" only when the hits run past one page
		StringBuilder b = new StringBuilder("<div id=\"gs_ab_md\">" + (found.size() > 10 ? "About " : "") + found.size() + " results (0.01 sec)</div><div id=\"gs_res_ccl_mid\">");
		for (Paper p : page(found, start, 10)) {
			b.append("<div class=\"gs_r\"><div class=\"gs_ggs\"><div><div><a href=\"").append(host).append("/").append(p.home()).append("/pdf?id=").append(p.id())
					.append("\"><span class=\"gs_ctg2\">[PDF]</span> ").append(host.substring(7)).append("</a></div></div></div><div class=\"gs_ri\"><h3><a href=\"")
					.append(host).append("/").append(p.home()).append(paperPath(p.home(), p)).append("\">").append(esc(p.title())).append("</a></h3><div class=\"gs_a\">").append(esc(p.authors()))
					.append(" - ").append(esc(p.venue())).append(", ").append(p.year()).append(" - ").append(host.substring(7)).append("</div><div class=\"gs_rs\">")
					.append(esc(p.abstr())).append("</div></div></div>");
		}
		b.append("</div><div id=\"gs_n\"><center><table><tr>");
		if (start + 10 < found.size())
			b.append("<td><a href=\"/scholar?start=").append(start + 10).append("&amp;q=").append(enc(query)).append("&amp;hl=en\"><span class=\"gs_ico gs_ico_nav_next\"></span><b>Next</b></a></td>");
		return b.append("</tr></table></center></div>").toString();
	}

	private static String scienceDirect(List<Paper> found, int offset, int show) {
		StringBuilder b = new StringBuilder("<div id=\"main_content\">");
		if (found.isEmpty())
			b.append("<div class=\"SearchStatusMessage col-xs-24 col-sm-16 col-lg-18\"><div><div>No results found.</div></div></div>");
		b.append("<main><div><div><div class=\"ResultList\"><ol>");
		for (Paper p : page(found, offset, show)) {
			b.append("<li class=\"ResultItem\"><div><div class=\"result-item-content\"><h2><a href=\"").append(paperPath("sciencedirect", p)).append("\">").append(esc(p.title()))
					.append("</a></h2><ol class=\"SubType hor\"><li>").append(esc(p.venue())).append(",</li><li>").append(p.year()).append("</li></ol><ol class=\"Authors hor\">");
			for (String a : p.authors().split(", "))
				b.append("<li><span class=\"author\">").append(esc(a)).append("</span></li>");
			b.append("</ol><ol><li class=\"DownloadPdf\"><span><a href=\"/pdf?id=").append(p.id()).append("\">Download PDF</a></span></li></ol></div></div></li>");
		}
		b.append("</ol></div></div></div></main></div><div id=\"facets\"><div class=\"ResultsFound\"><h1><span>").append(found.size()).append(" results</span></h1></div></div>");
		if (offset + show < found.size())
			b.append("<div class=\"SearchNavigation\"><div><ol><li class=\"next-link\"><a href=\"#next\">next</a></li></ol></div></div>");
		return b.toString();
	}

	private static String paperPage(String site, Paper p) {
		return "<h1>" + esc(p.title()) + "</h1><p>" + esc(p.authors()) + "</p><p>" + esc(p.venue()) + ", " + p.year() + " (" + p.type() + ")</p><h2>Abstract</h2><p>"
				+ esc(p.abstr()) + "</p><p>Keywords: " + esc(p.keywords()) + "</p><p><a href=\"/" + site + "/pdf?id=" + p.id() + "\">PDF</a></p>";
	}

	private static String paperPath(String site, Paper p) {
		return (site.equals("acm") ? "/citation.cfm?id=" : site.equals("ieee") ? "/document/" : "/science/article/pii/") + p.id() + (site.equals("ieee") ? "/" : "");
	}

	/** A one-page PDF that shows the paper's title and reference. */
	static byte[] pdf(Paper p) {
		String text = "BT /F1 14 Tf 72 720 Td (" + pdfEsc(p.title()) + ") Tj /F1 10 Tf 0 -24 Td (" + pdfEsc(p.authors() + ", " + p.venue() + ", " + p.year()) + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = b.length();
		b.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return b.toString().getBytes(ISO_8859_1);
	}

	// ----- helpers ------------------------------------------------------------------------------

	private static List<Paper> page(List<Paper> found, int from, int size) {
		return found.subList(Math.min(Math.max(from, 0), found.size()), Math.min(Math.max(from, 0) + Math.max(size, 1), found.size()));
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return map;
	}

	private static int num(Map<String, String> q, String key, int otherwise) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (NumberFormatException ex) {
			return otherwise;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String pdfEsc(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
