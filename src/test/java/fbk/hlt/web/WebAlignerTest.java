/*
 * Before each test, builds the English and the Italian collections with ParserRun and TestParser
 * and writes them as en.xml and it.xml in the temporary root, where WebAligner then runs as a
 * separate program. One test lets the aligner find the pairs itself and export them; the other
 * gives it the pairs in a file.
 */
package fbk.hlt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fbk.hlt.Program;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WebAligner on the WebParser collections of one site in English and Italian: the pages link each
 * other and the pages of a pair show the same picture, while the logo is on every page.
 */
public class WebAlignerTest {
	private static final String SITE = "http://lake.example/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each page links its counterpart and shows its own picture plus the logo, so the logo alone
	 * cannot tell the pairs apart.
	 */
	private static String page(String other, String picture) {
		return "<html><body><a href=\"" + other + "\">other language</a>"
				+ "<img src=\"../img/" + picture + "\"><img src=\"../img/logo.png\"></body></html>";
	}

	@Before
	public void collections() throws Exception {
		String en = ParserRun.parse("TestParser", SITE + "en/index.html", page("../it/index.html", "lake.jpg"),
				SITE + "en/news.html", page("../it/notizie.html", "ferry.jpg"));
		String it = ParserRun.parse("TestParser", SITE + "it/index.html", page("../en/index.html", "lake.jpg"),
				SITE + "it/notizie.html", page("../en/news.html", "ferry.jpg"));
		Files.write(new File(tmp.getRoot(), "en.xml").toPath(), en.getBytes("UTF-8"));
		Files.write(new File(tmp.getRoot(), "it.xml").toPath(), it.getBytes("UTF-8"));
	}

	@Test
	public void alignsThePagesAndExportsThem() throws Exception {
		String out = Program.run(tmp.getRoot(), "fbk.hlt.web.WebAligner", "-v", "-e", "aligned", "en.xml", "it.xml");
		assertTrue(out, out.contains("\nen.xml\tit.xml\n"));
		assertTrue(out, out.contains("\n" + SITE + "en/index.html\t" + SITE + "it/index.html\n"));
		assertTrue(out, out.contains("\n" + SITE + "en/news.html\t" + SITE + "it/notizie.html\n"));
		assertTrue(out, out.contains("# Probable alignments: 2\n# Completed alignments (2 files): 2\n"));

		// each exported block ends at its own </file>
		String it = new String(Files.readAllBytes(new File(tmp.getRoot(), "aligned/it.xml").toPath()), "UTF-8");
		assertTrue(it, it.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n<file id="));
		assertTrue(it, it.endsWith("</file>\n</xml>\n"));
		assertEquals(it, 2, it.split("</file>").length - 1);
		assertTrue(it, it.contains("<url>" + SITE + "it/notizie.html</url>"));
	}

	@Test
	public void takesTheClustersFromAFile() throws Exception {
		// The file pairs the English news page with the Italian index, two pages whose links and
		// pictures do not match. The output must list that pair and count one completed alignment.
		Files.write(new File(tmp.getRoot(), "pairs.tsv").toPath(), (SITE + "en/news.html\t" + SITE + "it/index.html\n").getBytes("UTF-8"));
		String out = Program.run(tmp.getRoot(), "fbk.hlt.web.WebAligner", "-i", "pairs.tsv", "en.xml", "it.xml");
		assertTrue(out, out.contains("\n" + SITE + "en/news.html\t" + SITE + "it/index.html\n"));
		assertTrue(out, out.contains("# Completed alignments (2 files): 1\n"));
	}
}
