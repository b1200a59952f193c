/*
 * Runs the whole monitoring pipeline through Program.run in temporary folders. WebDown downloads
 * two local HTML pages into an archive, WebParser turns that archive into an XML collection, and
 * WebMonitor -update indexes it under a copy of the example configuration whose index setting is
 * swapped for the one a test needs. pipeline builds the shared collection once, and most tests
 * then read it back through Lucene, the mentions store, or the text printed by WebMonitor,
 * WebArchive and WebStream. Tests that need another index setting, or that grow or break a
 * collection, build a folder of their own.
 */
package fbk.hlt.web.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fbk.hlt.Program;
import fbk.hlt.utility.archive.AssociationSetCounter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
	/**
	 * Shared by all tests: the folder that pipeline builds once, and the output printed by its
	 * first update.
	 */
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
		// The pages are archived in the order given, and the index keeps that order: match is
		// document 0 and space is document 1, as the tests rely on.
		Program.run(dir, "fbk.hlt.web.WebDown", "-O", "news", "-a", "news", "pages/match.html", "pages/space.html");
		Program.run(dir, "fbk.hlt.web.WebParser", "-cl", "AsiaNewsParser", "-O", "news/news.xml", "news/news.cgt");
		// Only the first dtime is rewritten, which sets the match page's time back to a fixed
		// earlier moment. The space page keeps the time of this run, so WebStream's time filters
		// can tell the two pages apart.
		write(new File(dir, "news/news.xml"), read(new File(dir, "news/news.xml")).replaceFirst("<dtime>[^<]+", "<dtime>2024-01-05 10:30:00"));
		// The example file's setting "tokenandstore topics" is replaced by the caller's value.
		// Passing that same value keeps the configuration as it is.
		write(new File(dir, "webmonitor.xml"), read(new File("conf/webmonitor.xml")).replace("tokenandstore topics", indexinfo));
		return dir;
	}

	private static void page(File dir, String name, String title, String keywords, String text) throws Exception {
		// The keywords meta comes back later as the key# mention, and the div text as the indexed
		// content.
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
		// The index of archive news in source localnews and language en sits under
		// news/indexes/localnews-en-news, with the Lucene files in its news subfolder. The other
		// tests' folders localnews-en-text and localnews-en-ner follow the same pattern.
		return IndexReader.open(new File(dir, "news/indexes/localnews-en-news/news").getPath());
	}

	private static String run(String mainClass, String config, String... args) throws Exception {
		// Appends the configuration file after the given options. For example, run(M, "edit.xml",
		// "-l") runs M with the arguments -l edit.xml in the shared folder.
		String[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = config;
		return Program.run(dir, mainClass, all);
	}

	private static String stream(String... args) throws Exception {
		return run("fbk.hlt.web.monitor.WebStream", "webmonitor.xml", args);
	}

	@Test
	public void updateIndexesTheCollectionWithTopicsStoredContentAndDates() throws Exception {
		IndexReader reader = index(dir);
		assertEquals(2, reader.numDocs());
		Document match = reader.document(0), space = reader.document(1);
		// The set-back time is stored as fourteen digits, from year to second, with no separators.
		assertEquals("20240105103000", match.get("dtime"));
		// Only the part before # is checked. The assertion message prints the whole value when it
		// fails.
		assertTrue(match.get("topics"), match.get("topics").startsWith("sport#"));
		assertTrue(space.get("topics"), space.get("topics").startsWith("science#"));
		assertTrue(match.get("token").contains("late goal"));
		// The keywords content becomes one mention: type key, a #, then the whole content with
		// spaces turned to underscores. So "planet, space" gives key#planet,_space.
		assertEquals("key#planet,_space", space.get("mentions"));
		assertEquals("key#football,_Juventus", match.get("mentions"));
		reader.close();
		// a keyword mention is linked with its document and the start -1
		AssociationSetCounter store = new AssociationSetCounter(new File(dir, "news/indexes/localnews-en-news/mentions.asc").getPath());
		// Store ids count from 1 while Lucene documents count from 0. The match page is document 0
		// in the reader but 1 here.
		assertEquals(Arrays.asList("1 -1"), store.getItems("key#football,_Juventus"));
		store.close();
		// Only the start of the DateLog line is checked: the archive name, then the day of the
		// set-back time as eight digits, with a 1 on each side.
		assertTrue(update, update.contains(">> DateLog: localnews-en-news [1, 20240105, 1, "));
	}

	@Test
	public void textCollectionsGiveEachDocumentItsOwnFileid() throws Exception {
		// ManageXml turns the XML collection into the text collection news.txt. The configuration
		// copy then renames the archive to text and points it at that file, so it is indexed
		// beside news.
		Program.run(dir, "fbk.hlt.web.parser.ManageXml", "-O", "news/news.txt", "news/news.xml");
		write(new File(dir, "text.xml"), read(new File(dir, "webmonitor.xml")).replace("<name>news<", "<name>text<").replace("news.xml<", "news.txt<"));
		Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-update", "text.xml");
		IndexReader reader = IndexReader.open(new File(dir, "news/indexes/localnews-en-text/news").getPath());
		// Each document of the text collection keeps its own fileid, counting from 1 in file
		// order.
		assertEquals("1", reader.document(0).get("fileid"));
		assertEquals("2", reader.document(1).get("fileid"));
		reader.close();
	}

	@Test
	public void tokenIndexInfoIndexesContentWithoutStoringItNorTopics() throws Exception {
		File tokenOnly = collection("token");
		Program.run(tokenOnly, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		IndexReader reader = index(tokenOnly);
		// With "token" alone the content is indexed but neither stored nor given topics. Both
		// stored fields are therefore null, while a search for a lowercased content word still
		// finds the one document.
		assertNull(reader.document(1).get("token"));
		assertNull(reader.document(1).get("topics"));
		assertEquals(1, new IndexSearcher(reader).search(new TermQuery(new Term("token", "astronomers")), 10).totalHits);
		reader.close();
	}

	@Test
	public void secondUpdateSkipsUnchangedFilesAndIndexesWhatWasAppended() throws Exception {
		File grown = collection("token");
		Program.run(grown, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		// An update over unchanged files prints no "Updating..." line.
		String again = Program.run(grown, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		assertFalse(again, again.contains("Updating..."));
		File xml = new File(grown, "news/news.xml");
		// The new file element goes in just before the closing xml tag. The next update should
		// parse and add only this one document, and it becomes the third document in the index.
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
	public void aFileThatFailsToIndexIsReportedAndItsIndexUnlocked() throws Exception {
		File failing = Files.createTempDirectory("webmonitor").toFile();
		new File(failing, "news").mkdirs();
		// a text collection of two columns: its entity line has no start column
		write(new File(failing, "news/ner.txt"), "# FILE: pages/rome.html\n# FIELDS: token\tentity\nRoma\tB-LOC\n");
		// The archive is renamed ner and pointed at ner.txt, so its index folder is
		// localnews-en-ner.
		write(new File(failing, "webmonitor.xml"), read(new File("conf/webmonitor.xml")).replace("<name>news<", "<name>ner<").replace("news.xml<", "ner.txt<"));
		String failed = Program.run(failing, "fbk.hlt.web.monitor.WebMonitor", "-update", "webmonitor.xml");
		// The failure is only printed, and the next assertion requires that no write.lock is left
		// behind.
		assertTrue(failed, failed.contains("# ERROR! Indexing doesn't complete correctly ("));
		assertFalse(new File(failing, "news/indexes/localnews-en-ner/news/write.lock").exists());
	}

	@Test
	public void listsShowEachArchiveWithItsCounts() throws Exception {
		String list = Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-l", "webmonitor.xml");
		// -l prints one line per archive with its language, document count, source and archive
		// name, and a last update time that must be set. -la adds the state lines that WebArchive
		// prints as well.
		assertTrue(list, list.contains("[en] \t2 docs \tlocalnews - news (last update: "));
		assertFalse(list, list.contains("last update: null"));
		assertTrue(list, list.contains("down docs: 2, status: "));
		String all = Program.run(dir, "fbk.hlt.web.monitor.WebMonitor", "-la", "webmonitor.xml");
		assertTrue(all, all.contains("# TOTDOC: 2\n"));
		assertTrue(all, all.contains("# LASTXMLDOC: pages/space.html\n"));
		assertTrue(all, all.contains("# INDEXED DOCS: 2\n"));
	}

	@Test
	public void webArchivePrintsTheArchiveState() throws Exception {
		// Arguments: the archive name, its cgt file and its XML file.
		String state = Program.run(dir, "fbk.hlt.web.monitor.WebArchive", "news", "news/news.cgt", "news/news.xml");
		assertTrue(state, state.contains("# SOURCE: news\n# FILE: [news/news.cgt]\n"));
		assertTrue(state, state.contains("# TOTDOC: 2\n"));
		assertFalse(state, state.contains("# FILETIME: null"));
	}

	@Test
	public void addAndDeleteArchivesRewriteTheConfiguration() throws Exception {
		File config = new File(dir, "edit.xml");
		write(config, read(new File(dir, "webmonitor.xml")));
		// the configured news.cgt under the homepath news is news/news.cgt
		run("fbk.hlt.web.monitor.WebMonitor", "edit.xml", "-a", "news/news.cgt", "-s", "localnews", "-xml", "news/news.xml");
		// Adding the archive that is already configured still leaves one entry. Splitting on the
		// tag and subtracting one counts how often the tag occurs.
		assertEquals(1, read(config).split("<archive>").length - 1);
		String noSource = run("fbk.hlt.web.monitor.WebMonitor", "edit.xml", "-a", "news/copy.cgt", "-xml", "news/news.xml");
		assertTrue(noSource, noSource.contains("ERROR! Add the archive to a source (-s SOURCE)."));
		// Both the cgt file and its set file are copied, which makes a second archive holding the
		// same two documents.
		Files.copy(new File(dir, "news/news.cgt").toPath(), new File(dir, "news/copy.cgt").toPath());
		Files.copy(new File(dir, "news/news.set").toPath(), new File(dir, "news/copy.set").toPath());
		run("fbk.hlt.web.monitor.WebMonitor", "edit.xml", "-a", "news/copy.cgt", "-s", "other", "-xml", "news/news.xml");
		// Source other is new, so the configuration now has two sources.
		assertEquals(2, read(config).split("<source>").length - 1);
		String list = run("fbk.hlt.web.monitor.WebMonitor", "edit.xml", "-l");
		assertTrue(list, list.contains("other - copy (last update"));
		// the added archive has no language: -l passes over it
		assertTrue(run("fbk.hlt.web.monitor.WebStream", "edit.xml", "-l", "en").contains("Found 2 news"));
		// -d removes an archive by its cgt path; the copy under other remains.
		run("fbk.hlt.web.monitor.WebMonitor", "edit.xml", "-d", "news/news.cgt");
		assertEquals(1, read(config).split("<archive>").length - 1);
		assertTrue(read(config).contains("<cgtpath>news/copy.cgt</cgtpath>"));
	}

	@Test
	public void streamSelectsByKeywordsLanguageSourceAndArchive() throws Exception {
		// Searching for the football page's keyword finds only that page, and planet_space finds
		// just the space page.
		String juventus = stream("-k", "juventus");
		assertTrue(juventus, juventus.contains("late goal") && !juventus.contains("Astronomers"));
		assertTrue(juventus, juventus.contains("Found 1 news"));
		assertTrue(stream("-k", "planet_space").contains("Found 1 news"));
		// No archive is in Italian and no source is named other in this configuration, so both
		// give 0. The three matching filters together give both news.
		assertTrue(stream("-l", "it").contains("Found 0 news"));
		assertTrue(stream("-s", "other").contains("Found 0 news"));
		assertTrue(stream("-l", "en", "-s", "localnews", "-a", "news").contains("Found 2 news"));
	}

	@Test
	public void streamFiltersByDtimeAndKeepsTheNewest() throws Exception {
		// -from and -to take fourteen-digit times. Only the set-back match page lies before the
		// given time, so -from keeps the space page and -to keeps the match page.
		String from = stream("-from", "20240201000000");
		assertTrue(from, from.contains("Astronomers") && !from.contains("late goal"));
		String to = stream("-to", "20240201000000");
		assertTrue(to, to.contains("late goal") && !to.contains("Astronomers"));
		assertTrue(stream("-ago", "20240201000000").contains("Found 1 news"));
		// -last 1 keeps only the newest document, which is the space page indexed in this run.
		String last = stream("-last", "1");
		assertTrue(last, last.contains("Astronomers") && last.contains("Found 1 news"));
	}

	@Test
	public void streamPrintsXmlVerboseHeadersAndReport() throws Exception {
		// -xml prints the matches as an XML collection with the dtime in its original form. -v
		// adds a header to each news, and -r reports document counts per source and language.
		String xml = stream("-xml", "-k", "juventus");
		assertTrue(xml, xml.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n"));
		assertTrue(xml, xml.contains("<url>pages/match.html</url>\n<dtime>2024-01-05 10:30:00</dtime>\n"));
		String verbose = stream("-v", "-k", "juventus");
		assertTrue(verbose, verbose.contains("# FILE: pages/match.html\n# ARCHIVE: localnews-en-news\n# DTIME: 20240105103000\n"));
		assertTrue(stream("-r").contains("localnews [en] \t2"));
	}
}
