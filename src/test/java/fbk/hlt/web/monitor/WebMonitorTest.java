package fbk.hlt.web.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fbk.hlt.Program;

import java.io.File;
import java.nio.file.Files;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WebMonitor, WebArchive and WebStream on collections made by WebDown and WebParser (AsiaNewsParser)
 * from local pages, with the example configuration conf/webmonitor.xml.
 */
public class WebMonitorTest {
	private static File dir;
	private static String update;

	@BeforeClass
	public static void pipeline() throws Exception {
		dir = collection("tokenandstore topics");
		update = Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
	}

	/** Two pages archived and parsed; the first one's store time is set back to 2024-01-05 10:30. */
	private static File collection(String indexinfo) throws Exception {
		File dir = Files.createTempDirectory("webmonitor").toFile();
		new File(dir, "pages").mkdirs();
		new File(dir, "news").mkdirs();
		page(dir, "match", "Juventus wins the football match", "football, Juventus", "The team scored a late goal in the league.");
		page(dir, "space", "New planet found by university research", "planet, space", "Astronomers in space science found a planet.");
		Program.run(dir, "fbk.hlt.web.WebDown", "-O", "news", "-a", "news", "pages/match.html", "pages/space.html");
		Program.run(dir, "fbk.hlt.web.WebParser", "-cl", "AsiaNewsParser", "-O", "news/news.xml", "news/news.cgt");
		write(new File(dir, "news/news.xml"), read(new File(dir, "news/news.xml")).replaceFirst("<dtime>[^<]+", "<dtime>2024-01-05 10:30:00"));
		write(new File(dir, "webmonitor.xml"), read(new File("conf/webmonitor.xml")).replace("tokenandstore topics", indexinfo));
		return dir;
	}

	private static void page(File dir, String name, String title, String keywords, String text) throws Exception {
		write(new File(dir, "pages/" + name + ".html"), "<html><head><meta name=\"keywords\" content=\"" + keywords + "\"></head><body>"
				+ "<span class=\"articolo_dossier\">" + title + "</span><span class=\"articolo_inside\"><div>" + text + "</div></span></body></html>");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static IndexReader index(File dir) throws Exception {
		return IndexReader.open(new File(dir, "news/indexes/localnews-en-news/news").getPath());
	}

	private static String stream(String... args) throws Exception {
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "webmonitor.xml";
		return Program.run(dir, "fbk.hlt.web.monitor.WebStream", all);
	}

	@Test
	public void updateIndexesTheCollectionWithTopicsStoredContentAndDates() throws Exception {
		IndexReader reader = index(dir);
		assertEquals(2, reader.numDocs());
		Document match = reader.document(0), space = reader.document(1);
		assertEquals("20240105103000", match.get("dtime"));
		assertTrue(match.get("topics"), match.get("topics").startsWith("sport#"));
		assertTrue(space.get("topics"), space.get("topics").startsWith("science#"));
		assertTrue(match.get("token").contains("late goal"));
		assertEquals("key#planet,_space", space.get("mentions"));
		assertEquals("key#football,_Juventus", match.get("mentions"));
		reader.close();
		assertTrue(new File(dir, "news/indexes/localnews-en-news/mentions.asc").length() > 8);
		assertTrue(update, update.contains(">> DateLog: localnews-en-news [1, 20240105, 1, "));
	}

	@Test
	public void tokenIndexInfoIndexesContentWithoutStoringItNorTopics() throws Exception {
		File tokenOnly = collection("token");
		Program.run(tokenOnly, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		IndexReader reader = index(tokenOnly);
		assertNull(reader.document(1).get("token"));
		assertNull(reader.document(1).get("topics"));
		assertEquals(1, new IndexSearcher(reader).search(new TermQuery(new Term("token", "astronomers")), 10).totalHits);
		reader.close();
	}

	@Test
	public void secondUpdateSkipsUnchangedFilesAndIndexesWhatWasAppended() throws Exception {
		File grown = collection("token");
		Program.run(grown, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		String again = Program.run(grown, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		assertFalse(again, again.contains("Updating..."));
		File xml = new File(grown, "news/news.xml");
		write(xml, read(xml).replace("</xml>", "<file id=\"3\">\n<url>pages/vote.html</url>\n<dtime>2024-03-01 12:00:00</dtime>\n"
				+ "<title>Parliament vote</title>\n<content>The minister presented the budget.\n</content>\n</file>\n</xml>"));
		String appended = Program.run(grown, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		assertTrue(appended, appended.contains("(parsed docs: 1 added docs: 1)"));
		IndexReader reader = index(grown);
		assertEquals(3, reader.numDocs());
		assertEquals("pages/vote.html", reader.document(2).get("url"));
		reader.close();
	}

	@Test
	public void listsShowEachArchiveWithItsCounts() throws Exception {
		String list = Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-l", "webmonitor.xml");
		assertTrue(list, list.contains("[en] \t2 docs \tlocalnews - news (last update: "));
		assertTrue(list, list.contains("down docs: 2, status: "));
		String all = Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-la", "webmonitor.xml");
		assertTrue(all, all.contains("# TOTDOC: 2\n"));
		assertTrue(all, all.contains("# LASTXMLDOC: pages/space.html\n"));
		assertTrue(all, all.contains("# INDEXED DOCS: 2\n"));
	}

	@Test
	public void webArchivePrintsTheArchiveState() throws Exception {
		String state = Program.run(dir, "fbk.hlt.web.monitor.WebArchive", "news", "news/news.cgt", "news/news.xml");
		assertTrue(state, state.contains("# SOURCE: news\n# FILE: [news/news.cgt]\n"));
		assertTrue(state, state.contains("# TOTDOC: 2\n"));
	}

	@Test
	public void addAndDeleteArchivesRewriteTheConfiguration() throws Exception {
		File config = new File(dir, "edit.xml");
		write(config, read(new File(dir, "webmonitor.xml")).replace("dir>news", "dir>" + dir + "/news").replace("homepath>news", "homepath>" + dir + "/news"));
		WebMonitor monitor = new WebMonitor(config.getPath());
		String news = new File(dir, "news/news.cgt").getPath(), xml = new File(dir, "news/news.xml").getPath();
		assertTrue(monitor.addArchive("localnews", news, xml));
		assertEquals(1, read(config).split("<source>").length - 1);
		assertEquals(2, read(config).split("<archive>").length - 1);
		assertFalse(monitor.addArchive("other", news, xml));
		assertFalse(monitor.addArchive(null, new File(dir, "x.cgt").getPath(), xml));
		assertTrue(monitor.delArchive(news));
		assertTrue(monitor.addArchive("other", news, xml));
		String list = Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-l", "edit.xml");
		assertTrue(list, list.contains("other - news (last update"));
		Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-d", news, "edit.xml");
		assertEquals(1, read(config).split("<archive>").length - 1);
		assertFalse(monitor.delArchive(news));
	}

	@Test
	public void streamSelectsByKeywordsLanguageSourceAndArchive() throws Exception {
		String juventus = stream("-k", "juventus");
		assertTrue(juventus, juventus.contains("late goal") && !juventus.contains("Astronomers"));
		assertTrue(juventus, juventus.contains("Found 1 news"));
		assertTrue(stream("-k", "planet_space").contains("Found 1 news"));
		assertTrue(stream("-l", "it").contains("Found 0 news"));
		assertTrue(stream("-s", "other").contains("Found 0 news"));
		assertTrue(stream("-l", "en", "-s", "localnews", "-a", "news").contains("Found 2 news"));
	}

	@Test
	public void streamFiltersByDtimeAndKeepsTheNewest() throws Exception {
		String from = stream("-from", "20240201000000");
		assertTrue(from, from.contains("Astronomers") && !from.contains("late goal"));
		String to = stream("-to", "20240201000000");
		assertTrue(to, to.contains("late goal") && !to.contains("Astronomers"));
		assertTrue(stream("-ago", "20240201000000").contains("Found 1 news"));
		String last = stream("-last", "1");
		assertTrue(last, last.contains("Astronomers") && last.contains("Found 1 news"));
	}

	@Test
	public void streamPrintsXmlVerboseHeadersAndReport() throws Exception {
		String xml = stream("-xml", "-k", "juventus");
		assertTrue(xml, xml.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n"));
		assertTrue(xml, xml.contains("<url>pages/match.html</url>\n<dtime>2024-01-05 10:30:00</dtime>\n"));
		String verbose = stream("-v", "-k", "juventus");
		assertTrue(verbose, verbose.contains("# FILE: pages/match.html\n# ARCHIVE: localnews-en-news\n# DTIME: 20240105103000\n"));
		assertTrue(stream("-r").contains("localnews [en] \t2"));
	}
}
