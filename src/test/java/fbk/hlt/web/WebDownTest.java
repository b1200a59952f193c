package fbk.hlt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fbk.hlt.Program;
import fbk.hlt.utility.archive.CatalogOfGzippedTexts;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String page = PAGES.get(exchange.getRequestURI().getPath());
			byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
					: path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8");
			exchange.getResponseHeaders().set("Last-Modified", "Mon, 15 Mar 2010 12:30:00 GMT");
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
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
}
