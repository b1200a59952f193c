package fbk.hlt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fbk.hlt.Program;
import fbk.hlt.utility.archive.CatalogOfGzippedTexts;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * WebDown, WebCrawler and HtmlFile against a small site served on the loopback address.
 */
public class WebDownTest {
	private static HttpServer server;
	private static String site;
	private static final Map<String, String> PAGES = new HashMap<String, String>();
	/** A header that a page is served with, beside its content type. */
	private static final Map<String, String[]> HEADERS = new HashMap<String, String[]>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void serve() throws Exception {
		PAGES.put("/index.html", "<html><body><a href=\"a.html\">A</a> <a href=\"sub/b.html\">B</a> <a href=\"data.json\">J</a></body></html>");
		PAGES.put("/a.html", "<html><body><p>Alpha</p><a href=\"sub/b.html\">B</a><img src=\"p.png\"></body></html>");
		PAGES.put("/sub/b.html", "<html><body><p>Beta</p><a href=\"/sub/d.html\">D</a> <a href=\"../c.html\">C</a></body></html>");
		PAGES.put("/sub/d.html", "<html><body><p>Delta</p></body></html>");
		PAGES.put("/c.html", "<html><body><p>Gamma</p></body></html>");
		PAGES.put("/data.json", "cb([{\"title\":\"Rome (Italy) news\"},{\"items\":[{\"name\":\"one\"},{\"name\":\"two\"}]}]);");
		PAGES.put("/p.png", "PNG bytes");
		PAGES.put("/e.html", "<p>Epsilon caff\u00e8</p>");
		HEADERS.put("/e.html", new String[] {"Content-Encoding", "identity"});
		PAGES.put("/f.html", "<p>Phi</p>");
		HEADERS.put("/f.html", new String[] {"Content-Location", "c.html"});
		PAGES.put("/bin.dat", "\u0001\u0002\u0003\u0004");
		// served only with the user "u" and the password "p"
		PAGES.put("/private/p.html", "<p>Secret</p>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String page = PAGES.get(path);
			int status = page == null ? 404 : path.startsWith("/private/")
					&& !"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401 : 200;
			byte[] body = (status != 200 ? "not found" : page).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
					: path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8");
			exchange.getResponseHeaders().set("Last-Modified", "Mon, 15 Mar 2010 12:30:00 GMT");
			if (HEADERS.containsKey(path))
				exchange.getResponseHeaders().set(HEADERS.get(path)[0], HEADERS.get(path)[1]);
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private String webdown(String... args) throws Exception {
		return Program.run(tmp.getRoot(), "fbk.hlt.web.WebDown", args);
	}

	private CatalogOfGzippedTexts archive(String name) throws Exception {
		return new CatalogOfGzippedTexts(new File(tmp.getRoot(), name + ".cgt").getPath(), "r");
	}

	@Test
	public void mirrorsASiteAndAppendsOnReopen() throws Exception {
		String out = webdown("-r", "-img", "-l", "1", "-O", tmp.getRoot().getPath(), "-a", "site", site + "/index.html");
		assertTrue(out, out.contains("# Stored documents:  5"));
		CatalogOfGzippedTexts cgt = archive("site");
		assertTrue(cgt.getEncodedText(site + "/a.html").contains("Alpha"));
		assertFalse(cgt.contains(site + "/sub/d.html"));
		// a JSON answer is stored as HTML, without the wrapper around its top-level array
		assertEquals("<html>Rome (Italy) news one two </html>", cgt.getEncodedText(site + "/data.json"));
		assertEquals("text/json", cgt.getHeader(site + "/data.json", "content-type"));
		cgt.close();
		// a JSON error answer has no page to convert
		out = webdown("-v", "-O", tmp.getRoot().getPath(), "-a", "gone", site + "/gone.json");
		assertTrue(out, out.contains("> " + site + "/gone.json ...NOT FOUND"));

		out = webdown("-r", "-v", "-O", tmp.getRoot().getPath(), "-a", "site", site + "/index.html");
		assertTrue(out, out.contains(site + "/a.html ...ALREADY SAVED"));
		cgt = archive("site");
		assertEquals(7, cgt.size());
		assertEquals(site + "/c.html", cgt.lastKey());
		cgt.close();

		// WebParser skips the picture
		out = Program.run(tmp.getRoot(), "fbk.hlt.web.WebParser", "-cl", "fbk.hlt.web.Html2Text", "-O", "site.xml", "site.cgt");
		assertTrue(out, out.contains("# WebParser: 6 pages"));
		assertFalse(new String(Files.readAllBytes(new File(tmp.getRoot(), "site.xml").toPath()), "UTF-8").contains("p.png"));
	}

	@Test
	public void savesTheHttpHeadersWithS() throws Exception {
		webdown("-S", "-O", tmp.getRoot().getPath(), "-a", "h", site + "/c.html");
		CatalogOfGzippedTexts cgt = archive("h");
		assertEquals("Mon, 15 Mar 2010 12:30:00 GMT", cgt.getHeader(site + "/c.html", "http_last-modified"));
		assertEquals(String.valueOf(PAGES.get("/c.html").length()), cgt.getHeader(site + "/c.html", "http_content-length"));
		cgt.close();
	}

	@Test
	public void mirrorTakesHttpsAddressesAndCredentials() throws Exception {
		// an https address is fetched, not read as a local file (here from a closed port)
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		String https = "https://127.0.0.1:" + closed.getLocalPort() + "/c.html";
		String out = webdown("-v", "-O", tmp.getRoot().getPath(), "-a", "tls", https);
		assertTrue(out, out.contains("> " + https + " ..."));

		webdown("-user", "u", "-password", "p", "-O", tmp.getRoot().getPath(), "-a", "private", site + "/private/p.html");
		CatalogOfGzippedTexts cgt = archive("private");
		assertEquals(PAGES.get("/private/p.html"), cgt.getEncodedText(site + "/private/p.html"));
		cgt.close();
	}

	@Test
	public void archiveWithABareNameLiesInTheWorkingFolder() throws Exception {
		WebDown webdown = new WebDown("webdowntest-bare");
		try {
			webdown.download(site + "/c.html");
			assertTrue(webdown.contains(site + "/c.html"));
			assertEquals(new File("webdowntest-bare.cgt").getCanonicalPath(), webdown.getArchivePath());
		} finally {
			webdown.close();
			new File("webdowntest-bare.cgt").delete();
			new File("webdowntest-bare.set").delete();
		}
	}

	@Test
	public void filtersWhatIsStoredAndFollowed() throws Exception {
		webdown("-r", "-s", ".*/sub/.*", "-O", tmp.getRoot().getPath(), "-a", "s", site + "/index.html");
		CatalogOfGzippedTexts cgt = archive("s");
		assertEquals(2, cgt.size());
		assertTrue(cgt.contains(site + "/sub/d.html"));
		cgt.close();

		webdown("-r", "-ns", ".*json", "-X", ".*/d.html", "-Q", "3", "-O", tmp.getRoot().getPath(), "-a", "x", site + "/index.html");
		cgt = archive("x");
		assertEquals(3, cgt.size());
		assertFalse(cgt.contains(site + "/data.json"));
		assertFalse(cgt.contains(site + "/sub/d.html"));
		cgt.close();

		// -np: the start page's link to the parent folder is not followed, the one into its folder is
		PAGES.put("/sub/d.html", "<html><body><a href=\"../a.html\">up</a> <a href=\"b.html\">B</a></body></html>");
		webdown("-r", "-np", "-O", tmp.getRoot().getPath(), "-a", "np", site + "/sub/d.html");
		cgt = archive("np");
		PAGES.put("/sub/d.html", "<html><body><p>Delta</p></body></html>");
		assertFalse(cgt.contains(site + "/a.html"));
		assertTrue(cgt.contains(site + "/sub/b.html"));
		cgt.close();
	}

	@Test
	public void archivesLocalFilesAndSplitsRecords() throws Exception {
		File dir = tmp.newFolder("pages");
		File links = new File(dir, "links.html");
		Files.write(links.toPath(), ("<a href=\"" + site + "/c.html\">c</a>").getBytes("UTF-8"));
		Files.write(new File(dir, "other.txt").toPath(), "plain".getBytes("UTF-8"));
		webdown("-O", tmp.getRoot().getPath(), "-a", "dir", dir.getPath());
		CatalogOfGzippedTexts cgt = archive("dir");
		assertEquals("plain", cgt.getEncodedText(new File(dir, "other.txt").getPath()));
		assertEquals(2, cgt.size());
		cgt.close();

		// -r follows the links of a local file
		webdown("-r", "-O", tmp.getRoot().getPath(), "-a", "links", links.getPath());
		cgt = archive("links");
		assertTrue(cgt.getEncodedText(site + "/c.html").contains("Gamma"));
		cgt.close();

		File records = new File(dir, "records.txt");
		Files.write(records.toPath(), "head\n<DOC>\nid: 11\nfirst\n</DOC>\n<DOC>\nid: 22\nsecond\n</DOC>\n".getBytes("UTF-8"));
		webdown("-nfrom", "<DOC>", "-nto", "</DOC>", "-nid", "id: (\\d+)", "-e", "UTF-8", "-O", tmp.getRoot().getPath(), "-a", "rec", records.getPath());
		cgt = archive("rec");
		assertEquals("<DOC>\nid: 22\nsecond\n</DOC>", cgt.getEncodedText("22"));
		assertEquals(2, cgt.getIndexedDocSize());
		cgt.close();
	}

	@Test
	public void readsAUrlListAndReportsBadCommandLines() throws Exception {
		File list = tmp.newFile("urls.txt");
		Files.write(list.toPath(), (site + "/a.html#:first page\n" + site + "/c.html\n").getBytes("UTF-8"));
		webdown("-n", "-i", list.getPath(), "-O", tmp.getRoot().getPath(), "-a", "list");
		CatalogOfGzippedTexts cgt = archive("list");
		assertTrue(cgt.contains(site + "/a.html"));
		assertTrue(cgt.contains(site + "/c.html"));
		cgt.close();

		assertTrue(webdown("-zz", site).contains("illegal option: -zz\n\n -h\t\t show this help"));
		assertTrue(webdown("-O", tmp.getRoot().getPath()).contains("ERROR! The archive name is not specified"));
	}

	@Test
	public void crawlerSavesAPageAndHtmlFileListsItsLinks() throws Exception {
		File saved = new File(tmp.getRoot(), "index.html");
		String out = Program.run(tmp.getRoot(), "fbk.hlt.web.WebCrawler", site + "/index.html", saved.getPath());
		assertTrue(out, out.contains("(len: " + PAGES.get("/index.html").length() + ")"));
		assertEquals(PAGES.get("/index.html"), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		out = Program.run(tmp.getRoot(), "fbk.hlt.web.HtmlFile", saved.getPath());
		assertEquals("a.html\nsub/b.html\ndata.json\n", out);
	}

	@Test
	public void crawlerReadsTheResponseHeadersAndKeepsLinksWithAnAnchor() throws Exception {
		WebCrawler crawler = new WebCrawler();
		// the charset is the content type's, not the content coding
		File saved = new File(tmp.getRoot(), "e.html");
		crawler.download(new URL(site + "/e.html"), saved.getPath());
		assertEquals(PAGES.get("/e.html"), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// a relative Content-Location is resolved against the page's address
		assertEquals(site + "/c.html", crawler.getPage(new URL(site + "/f.html")).getUrl());
		// a binary page replaces a longer file whole
		saved = new File(tmp.getRoot(), "bin.dat");
		Files.write(saved.toPath(), "0123456789".getBytes("UTF-8"));
		crawler.download(new URL(site + "/bin.dat"), saved.getPath());
		assertEquals(PAGES.get("/bin.dat"), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		assertEquals(site + "/c.html", crawler.normalizeURL("c.html#top", site + "/a.html"));
	}
}
