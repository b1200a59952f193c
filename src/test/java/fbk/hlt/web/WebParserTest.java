/*
 * Runs the README pipeline, WebDown on a local folder followed by WebParser, and checks the XML
 * collection line by line. That means the declaration, the xml root carrying the archive path, and
 * then for each page a numbered file block with url, dtime, header fields and escaped content.
 * Parsers whose header is null are run through ParserRun, and ManageXml turns a collection back
 * into text.
 */
package fbk.hlt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fbk.hlt.Program;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WebParser on archives with the generic parsers, and ManageXml on its collections.
 */
public class WebParserTest {
	/**
	 * The page holds an entity in the title, a meta Description, a mailto link, a link to a bare
	 * address, and two images of which only one has a src.
	 */
	private static final String PAGE = "<html lang=\"en\"><head><title>Lake &amp; hills</title>"
			+ "<meta name=\"Description\" content=\"Trips, lake\"></head><body>"
			+ "<nav><a href=\"/news\">News</a> <a href=\"mailto:info@lake.example\">Info</a> <a href=\"bob@lake.example\">Bob</a></nav>"
			+ "<div>Main content: città</div><img src=\"img/lake.jpg\"><img alt=\"no src\">"
			+ "<p>After a winter of repairs the old ferry is back on the lake, and it carries walkers to the village.</p>"
			+ "</body></html>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The crawl-then-parse pipeline from the README, with a parser that has no WebPageInterface. */
	@Test
	public void parsesAWebDownArchiveWithTestParser() throws Exception {
		File pages = tmp.newFolder("pages");
		Files.write(new File(pages, "a.html").toPath(), PAGE.getBytes("UTF-8"));
		// Both programs get relative paths resolved from the temporary root, so the archive key of
		// the page is pages/a.html.
		Program.run(tmp.getRoot(), "fbk.hlt.web.WebDown", "-O", "arch", "-a", "site", "pages");
		String out = Program.run(tmp.getRoot(), "fbk.hlt.web.WebParser", "-cl", "TestParser", "-O", "site.xml", "arch/site.cgt");
		assertTrue(out, out.contains("# WebParser: 1 pages of arch/site.cgt parsed with TestParser -> site.xml"));

		String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "site.xml").toPath()), "UTF-8");
		String[] lines = xml.split("\n");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", lines[0]);
		// The archive attribute is the archive's path under the temporary root, not the relative
		// path given on the command line.
		assertEquals("<xml archive=\"" + new File(tmp.getRoot(), "arch/site.cgt").getPath() + "\">", lines[1]);
		assertEquals("<file id=\"1\">", lines[2]);
		// the header's url field is the key itself, and is not written twice
		assertEquals("<url>pages/a.html</url>", lines[3]);
		assertEquals(1, xml.split("<url>").length - 1);
		Matcher dtime = Pattern.compile("<dtime>(\\d{4})-(\\d\\d)-(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)</dtime>").matcher(lines[4]);
		assertTrue(lines[4], dtime.matches());
		// getTime must turn the written stamp into its digits alone, the same fourteen digits that
		// remain when every non-digit is removed from the line.
		assertEquals(lines[4].replaceAll("\\D", ""), WebParser.getTime(dtime.group().replaceAll("</?dtime>", "")));
		assertTrue(xml, xml.contains("\n<head_title>Lake &amp; hills</head_title>\n"));
		assertTrue(xml, xml.contains("\n<meta_description>Trips, lake</meta_description>\n"));
		// TestParser's content is the div markup escaped as text, and it is the last element of
		// the block.
		assertTrue(xml, xml.endsWith("\n<content>&lt;div&gt;Main content: città&lt;/div&gt;</content>\n</file>\n</xml>\n"));

		out = Program.run(tmp.getRoot(), "fbk.hlt.web.WebParser", "-cl", "NoSuchParser", "arch/site.cgt");
		assertTrue(out, out.contains("WebParser: java.lang.ClassNotFoundException: NoSuchParser"));
		out = Program.run(tmp.getRoot(), "fbk.hlt.web.WebParser", "-cl", "TestParser", "arch/none.cgt");
		assertEquals("WebParser: File arch/none.cgt doesn't exist\n", out);
	}

	/** Parsers whose header is null write no header line; every page gets its own block. */
	@Test
	public void runsParsersWithoutHeader() throws Exception {
		String dtime = "<dtime>[^<]+</dtime>\n";
		// The & in the query is escaped as &amp; in the url element. Both addresses, the mailto
		// link and the bare one, come out with a mailto: prefix, and a page with no addresses gets
		// an empty content.
		String xml = ParserRun.parse("EmailExtractor", "http://lake.example/a.html?x=1&y=2", PAGE, "http://lake.example/b.html", "<p>none</p>");
		assertTrue(xml, xml.matches("(?s).*<file id=\"1\">\n<url>http://lake.example/a.html\\?x=1&amp;y=2</url>\n" + dtime
				+ "<content>mailto:info@lake.example\nmailto:bob@lake.example\n</content>\n</file>\n"
				+ "<file id=\"2\">\n<url>http://lake.example/b.html</url>\n" + dtime + "<content></content>\n</file>\n</xml>\n"));

		xml = ParserRun.parse("ImagesExtractor", "http://lake.example/a.html", PAGE);
		// Only the image that has a src is listed.
		assertTrue(xml, xml.matches("(?s).*</url>\n" + dtime + "<content>img/lake.jpg\n</content>\n.*"));

		// The JSON parser joins the values into one html element, and both the markup and the &
		// are escaped in the XML.
		xml = ParserRun.parse("fbk.hlt.web.parser.JSONPageParser", "http://lake.example/a.json", "{\"title\":\"Lake & <hills>\",\"n\":3}");
		assertTrue(xml, xml.matches("(?s).*</url>\n" + dtime + "<content>&lt;html&gt;Lake &amp; &lt;hills&gt; 3 &lt;/html&gt;</content>\n.*"));
	}

	@Test
	public void manageXmlWritesTheCollectionAsText() throws Exception {
		File xml = tmp.newFile("site.xml");
		Files.write(xml.toPath(), ParserRun.parse("TestParser", "http://lake.example/a.html", PAGE).getBytes("UTF-8"));
		Program.run(tmp.getRoot(), "fbk.hlt.web.parser.ManageXml", "-O", "out/site.txt", "site.xml");
		String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "out/site.txt").toPath()), "UTF-8");
		// ManageXml writes each page as comment lines, with field names upper-cased and entities
		// decoded, followed by the content after a FIELDS line.
		assertTrue(text, text.startsWith("\n# FILE: http://lake.example/a.html\n# DTIME: "));
		assertTrue(text, text.contains("\n# HEAD_TITLE: Lake & hills\n"));
		assertTrue(text, text.endsWith("\n# FIELDS:\n<div>Main content: città</div>\n"));

		// A missing input file gives a single message line naming the file.
		String out = Program.run(tmp.getRoot(), "fbk.hlt.web.parser.ManageXml", "-e", "UTF8", "missing.xml");
		assertEquals("ManageXml: File missing.xml doesn't exist\n", out);
	}
}
