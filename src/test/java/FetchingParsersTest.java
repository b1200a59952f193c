/*
 * Site parsers are run against a local HTTP server, started once for the class on a free loopback
 * port, which answers every request from the static FILES map that tests fill through serve(path,
 * text). Some tests call ParserRun.parse on a single page and check the XML it returns. Others go
 * through webParser, which stores url/page pairs in a fresh .cgt archive in the temporary folder,
 * runs WebParser on it, and returns the printed lines followed by pages.xml. Those tests also
 * check what the parsers leave in that folder: downloaded videos and side archives. FILES is never
 * cleared, so a path served by one test is still served in later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fbk.hlt.Program;
import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.web.ParserRun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The site parsers that fetch more from the web, run through WebParser. The pages they fetch are
 * served on the loopback address; the same server answers as the JVM's http proxy for the fixed
 * hosts the parsers name (loopback addresses bypass the proxy).
 */
public class FetchingParsersTest {
	private static HttpServer server;
	private static String site;
	/**
	 * Keyed by request path only, because getPath() drops the query string: a request for
	 * ".../videoplayback?itag=5" finds "/videoplayback". Proxied requests for other hosts find the
	 * same entries, since only the path is looked at.
	 */
	private static final Map<String, byte[]> FILES = new HashMap<String, byte[]>();

	/**
	 * A new folder for each test, holding the archive, pages.xml and whatever the parsers write
	 * during the run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, so the real port is read back from getAddress()
		// once the server is bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = FILES.get(path);
			// "/redirect/" is 10 characters, so substring(9) keeps its last slash:
			// "/redirect/dl/rai/tg1.mp4" sends the client to "/dl/rai/tg1.mp4". A redirect needs
			// no FILES entry.
			if (path.startsWith("/redirect/"))
				exchange.getResponseHeaders().set("Location", path.substring(9));
			// The type comes from the path alone, not from the bytes served: .mp4 and .flv are
			// video, anything else is UTF-8 HTML.
			exchange.getResponseHeaders().set("Content-Type", path.matches(".+\\.(mp4|flv)") ? "video/mp4" : "text/html; charset=UTF-8");
			// A redirect is checked before a missing body, so it never turns into a 404; a length
			// of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(path.startsWith("/redirect/") ? 302 : body == null ? 404 : 200, body == null ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			if (body != null)
				out.write(body);
			// Closing the body stream ends the exchange, and it is needed even when nothing was
			// written.
			out.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void serve(String path, String text) throws Exception {
		// ISO-8859-1 turns each character from 0 to 255 into exactly one byte, so the binary
		// characters of stlBlock reach the client unchanged. Characters above 255 would be
		// replaced.
		FILES.put(path, text.getBytes("ISO-8859-1"));
	}

	/**
	 * Archives the pages in the temporary folder and runs WebParser there in a JVM of its own, with
	 * the test server as http proxy, as README's command does.
	 *
	 * @return what WebParser printed, then the XML collection
	 */
	private String webParser(String parser, String... urlsAndPages) throws Exception {
		// Pages are added without header fields, so the archive holds no content-type and
		// WebParser skips none of them.
		CatalogOfGzippedTexts cgt = new CatalogOfGzippedTexts(new File(tmp.getRoot(), "pages.cgt").getPath(), "rw");
		// Arguments come in url/page pairs; the url becomes the archive key, and an odd last
		// argument is ignored.
		for (int i = 0; i + 1 < urlsAndPages.length; i += 2)
			cgt.add(urlsAndPages[i], urlsAndPages[i + 1].getBytes("UTF-8"));
		// The archive is closed before the separate JVM opens the same files.
		cgt.close();
		// the JVM options go before the main class
		String printed = Program.run(tmp.getRoot(), "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
				"fbk.hlt.web.WebParser", "-cl", parser, "-O", "pages.xml", "pages.cgt");
		// pages.xml is read as UTF-8 because no -e option is passed, and that is WebParser's
		// default encoding.
		return printed + new String(Files.readAllBytes(new File(tmp.getRoot(), "pages.xml").toPath()), "UTF-8");
	}

	@Test
	public void tmnewsParserReadsTitleVideoAndNewsText() throws Exception {
		String xml = ParserRun.parse("TMnewsParser", site + "/tm.html", "<html><body><h1>Roma news</h1><h3>Sub</h3>"
				+ "<a id=\"videoplayer_1\" href=\"" + site + "/media/clip42.mp4\">video</a>"
				+ "<p id=\"descrizione_notizia\">First line<br />Second line</p><h3>after</h3></body></html>");
		// The br inside the description comes out as a line break in the content. The videopath
		// keeps only "video/" plus the clip's file name.
		assertTrue(xml, xml.contains("<title>Roma news</title>\n<subtitle>Sub</subtitle>\n<videourl>" + site
				+ "/media/clip42.mp4</videourl>\n<videopath>video/clip42.mp4</videopath>\n<content>First line\nSecond line</content>"));
	}

	@Test
	public void tmnewsParserWarnsOfAPageWithoutVideoOrDescription() throws Exception {
		// System.err is swapped to capture the parser's warning. The finally block puts it back
		// even when parsing throws, so later tests print normally.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			ParserRun.parse("TMnewsParser", site + "/tm2.html", "<html><body><h1>Roma news</h1><p>Text</p></body></html>");
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("# Warning! Video on " + site + "/tm2.html not found"));
	}

	@Test
	public void tedParserReadsTranscriptTalkAndVideo() throws Exception {
		String xml = ParserRun.parse("TEDParserNEW", site + "/talk.html", "<html><head>"
				+ "<meta name=\"title\" content=\"A talk | Video on TED.com\"><meta name=\"keywords\" content=\"TED,Talks,science\">"
				+ "</head><body><div id=\"share_and_save\" data-id=\"1234\"></div>"
				+ "<div id=\"videoPlayer\"><a href=\"" + site + "/talks/T1234.mp4?key=x\">Download</a></div><div id=\"transcriptText\">"
				+ "<a class=\"transcriptLink\" href=\"#\" onclick=\"t.seekTranscriptVideo(0);\">Hello.</a>"
				+ "<a class=\"transcriptLink\" href=\"#t-15000\">Today.</a></div></body></html>");
		// The query string of the video link is dropped. Each transcript line is named after the
		// number in its onclick call or in its "#t-" fragment.
		assertTrue(xml, xml.contains("<talkid>1234</talkid>\n<videourl>" + site + "/talks/T1234.mp4</videourl>\n<videopath>talks/T1234.mp4"
				+ "</videopath>\n<transcription_seekvideo:id_0>Hello.</transcription_seekvideo:id_0>\n<transcription_seekvideo:id_15000>Today."
				+ "</transcription_seekvideo:id_15000>\n<title>A talk</title>\n<keywords>science</keywords>\n<content>Hello. Today.</content>"));
	}

	/** An EBU STL subtitle block: one subtitle (or its last part, ebn 0xFF) with its time codes. */
	private static String stlBlock(int ebn, int s1, int s2, String text) {
		// Built from the arguments without checking them. Text that makes the block longer than
		// 128 characters is not cut.
		StringBuilder tti = new StringBuilder("\001\000\000" + (char) ebn + "\000\000\000" + (char) s1 + "\000\000\000" + (char) s2
				+ "\000\000\000\000" + text);
		while (tti.length() < 128)
			tti.append('\u008F');
		return tti.toString();
	}

	@Test
	public void raiParserFetchesSubtitlesAndVideoUrlIntoItsArchives() throws Exception {
		// The script is copied into the temporary folder's bin, beside the archive folder this
		// test later checks.
		File bin = new File(tmp.getRoot(), "bin");
		bin.mkdir();
		// The parser's side archives, stlpages.cgt and videopages.cgt, are opened from this folder
		// after the run.
		new File(tmp.getRoot(), "archive").mkdir();
		Files.copy(Paths.get("bin/stlparser.pl"), new File(bin, "stlparser.pl").toPath());
		StringBuilder stl = new StringBuilder();
		// 1024 spaces come before the subtitle blocks.
		while (stl.length() < 1024)
			stl.append(' ');
		// There are four blocks: an empty one with zero times, a whole subtitle, and a subtitle in
		// two blocks. The first part has ebn 0 and the second 0xFF, and the expected content shows
		// them joined as "seconda parte.".
		serve("/dl/sub/tg1.stl", stl + stlBlock(0xFF, 0, 0, "") + stlBlock(0xFF, 5, 8, "\013Buongiorno,\212\212citt\301a di Roma")
				+ stlBlock(0, 9, 12, "seconda") + stlBlock(0xFF, 9, 12, " parte."));
		serve("/dl/rai/tg1.mp4", "mp4");
		// The page's videourl goes through the redirect path; the expected videourl is the address
		// the 302 leads to.
		String page = "<html><head><meta name=\"title\" content=\"TG1\"><meta name=\"pdate\" content=\"15/03/2013\">"
				+ "<meta name=\"closedcaption\" content=\"stlPath=/dl/sub/tg1.stl,offset=0\">"
				+ "<meta name=\"videourl\" content=\"" + site + "/redirect/dl/rai/tg1.mp4\"></head></html>";
		// a second page with the same subtitle (now kept in the archive) and a multi-line player page
		serve("/dl/rai/tg2.asx", "<ASX VERSION=\"3.0\">\n<ENTRY>\n<REF HREF=\"http://wms.rai.example/dl/rai/tg2.wmv\" />\n</ENTRY>\n</ASX>\n");
		// The second page has the same subtitle path, which is stored in the archive by then. Its
		// video is an ASX file whose wms host should come out with the mmsh scheme.
		String xml = webParser("RAISubTitledVideo", site + "/tg1.html", page, site + "/tg2.html",
				page.replace("/redirect/dl/rai/tg1.mp4", "/dl/rai/tg2.asx"));
		assertTrue(xml, xml.contains("<title>TG1</title>\n<date>15/03/2013</date>\n<stlpath>" + site.substring(7)
				+ "/dl/sub/tg1.stl</stlpath>\n<stlurl>" + site + "/dl/sub/tg1.stl</stlurl>\n<transcript> Buongiorno, città di Roma seconda parte. </transcript>\n"
				+ "<videourl>" + site + "/dl/rai/tg1.mp4</videourl>\n<videopath>video/rai/tg1.mp4</videopath>\n"
				+ "<content>00:00:00-00 00:00:00-00 \n00:00:05-00 00:00:08-00 Buongiorno, città di Roma\n00:00:09-00 00:00:12-00 seconda parte.</content>"));
		// Both archives are opened read-only. The subtitle archive is keyed by the stl url, and
		// the video archive maps each page url to its video url.
		CatalogOfGzippedTexts subtitles = new CatalogOfGzippedTexts(new File(tmp.getRoot(), "archive/stlpages.cgt").getPath(), "r");
		assertTrue(subtitles.contains(site + "/dl/sub/tg1.stl"));
		CatalogOfGzippedTexts videos = new CatalogOfGzippedTexts(new File(tmp.getRoot(), "archive/videopages.cgt").getPath(), "r");
		assertEquals(site + "/dl/rai/tg1.mp4", videos.getEncodedText(site + "/tg1.html"));
		assertTrue(xml, xml.contains("<videourl>mmsh://wms.rai.example/dl/rai/tg2.wmv</videourl>\n<videopath>video/rai/tg2.wmv</videopath>\n"));
	}

	@Test
	public void mediathekParserFetchesTheSubtitleFromItsHostAndPrintsTheVideo() throws Exception {
		serve("/subs/ts2000.xml", "<tt><p>Guten Abend</p></tt>");
		// The second page names other.xml, which is never served; the assertFalse checks that no
		// line is printed for it. Of the two stream urls on the first page, the expected line
		// holds the second one.
		String printed = webParser("MediathekParser", site + "/sendung/tagesschau-20-00-uhr",
				"<script>\nplayer.setSubtitleUrl(\"/subs/ts2000.xml\");\n{\"url\":\"http://media.example.org/ts.webs.mp4\"},\n"
						+ "{\"url\":\"http://media.example.org/ts.webl.mp4\",\"type\":\"mp4\"}\n</script>",
				site + "/sendung/tagesschau", "<script>\nplayer.setSubtitleUrl(\"/subs/other.xml\");\n</script>");
		assertTrue(printed, printed.contains("SUBTITLE: " + site + "/sendung/tagesschau-20-00-uhr http://mediathek.daserste.de/subs/ts2000.xml\n"
				+ "VIDEO: " + site + "/sendung/tagesschau-20-00-uhr http://media.example.org/ts.webl.mp4\n"));
		assertFalse(printed, printed.contains("other.xml"));
	}

	@Test
	public void wikipediaParserLinksTypesLinkedPagesFromDbpediaOrThePageAndStoresThem() throws Exception {
		String wiki = site + "/wiki/";
		// The data page for Milano is reached through the proxy. Its primaryTopic link and Place
		// type should yield "location" and the point as "45.46,9.19".
		serve("/page/Milano", "<a rev=\"foaf:primaryTopic\" href=\"" + wiki + "Milano\">w</a><a href=\"http://dbpedia.org/ontology/Place\">p</a>"
				+ "<span property=\"georss:point\">45.46 9.19</span>");
		// A link to the biography portal makes Mario Rossi a "person". Assente is not served, so
		// it gets a 404 and ends up in the notfound set.
		serve("/wiki/Mario_Rossi", "<a href=\"/wiki/Portale:Biografie\">bio</a>");
		// Only roma.jpg is expected as the image; flag.png, with height 30, is not. The fragment
		// link and the Categoria link add no content lines.
		String xml = webParser("WikipediaParserLinks", wiki + "Roma", "<p>Roma is the capital city of Italy and its most populated comune,"
				+ " with a long and rich history.</p><img src=\"flag.png\" height=\"30\"><img src=\"roma.jpg\" height=\"250\">"
				+ "<a href=\"#geografia\">g</a><span class=\"geo\">41.9; 12.5</span><a href=\"Milano\">Milano</a>"
				+ "<a href=\"Mario_Rossi\">Mario Rossi</a><a href=\"Assente\">Assente</a><a href=\"Categoria:Citta\">c</a>");
		assertTrue(xml, xml.contains("<image>roma.jpg</image>\n<category>location</category>\n<geocoordinates>41.9,12.5</geocoordinates>\n"
				+ "<content>Milano\t" + wiki + "Milano\tlocation\t45.46,9.19\nMario Rossi\t" + wiki + "Mario_Rossi\tperson\t\nAssente\t"
				+ wiki + "Assente\t\n</content>"));
		// The side files are named after the host of the page urls, here 127.0.0.1.
		CatalogOfGzippedTexts types = new CatalogOfGzippedTexts(new File(tmp.getRoot(), "127.0.0.1-category.cgt").getPath(), "r");
		assertEquals("person\t", types.getEncodedText(wiki + "Mario_Rossi"));
		// Each line of a set file starts with the key and the separator, so "Assente@" shows that
		// the page was recorded.
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "127.0.0.1-notfound.set").toPath())).contains(wiki + "Assente@"));
	}

	/** A YouTube watch page in the form main.YouTubeVideo reads, and its stream. */
	private static void serveYouTube() throws Exception {
		// The script holds the stream url with escaped slashes and a fixed host. Through the proxy
		// it reaches "/videoplayback", because the query is dropped.
		serve("/watch", "<meta name=\"title\" content=\"Clip\">\n<script>yt.ytdns.ping(\"http:\\/\\/r1.sn.googlevideo.com\\/videoplayback?itag=5\");</script>");
		serve("/videoplayback", "FLV video");
	}

	@Test
	public void beppeGrilloParserReadsThePostAndDownloadsItsYouTubeVideo() throws Exception {
		serveYouTube();
		// The meta content type names no charset, and the expected encoding field is ISO-8859-1.
		// The expected content holds only "First." and "Second." from the post, and the videourl
		// loses "&feature=share".
		String xml = webParser("BeppeGrilloParser", site + "/post.html", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\">"
				+ "</head><body><div id=\"post_principale\"><p>First.</p><div id=\"box\"><p>boxed</p></div><p>Second.</p><p class=\"sign\">Sign</p>"
				+ "<p>after</p><a class=\"videoMainPost\">no link</a><a href=\"http://youtube.com/watch?v=Clip_1&feature=share\">video</a></div></body></html>");
		assertTrue(xml, xml.contains("<encoding>ISO-8859-1</encoding>\n<videourl>http://www.youtube.com/watch?v=Clip_1</videourl>\n"
				+ "<videopath>video/Clip_1.flv</videopath>\n<content-type>text/html</content-type>\n<content>First.\nSecond.\n</content>"));
		assertEquals("FLV video", new String(Files.readAllBytes(new File(tmp.getRoot(), "video/Clip_1.flv").toPath())));
	}

	@Test
	public void cinformiParserReadsTheArticleAndDownloadsItsYouTubeVideo() throws Exception {
		serveYouTube();
		// Three cases: a content div plus a plain embed iframe, no content div with an embed that
		// has a query string beside an iframe that isn't a video, and a video given only in an
		// object param.
		String xml = webParser("CinformiParser", site + "/news.html", "<html><body><div class=\"content\"><p>12/05/2010</p>"
				+ "<p>One<br />two.</p><p class=\"note\">note</p><p>Three.</p></div><iframe src=\"http://www.youtube.com/embed/Cinf_1\"></iframe></body></html>",
				// no content div; the video's iframe has a query string, other iframes are no videos
				site + "/news2.html", "<html><body><p>Menu</p><iframe src=\"http://www.youtube.com/embed/Cinf_2?rel=0\"></iframe>"
						+ "<iframe src=\"http://www.facebook.com/plugins/like.php\"></iframe></body></html>",
				site + "/news3.html", "<html><body><div class=\"content\"><p>Four.</p></div><iframe src=\"http://www.facebook.com/plugins/like.php\">"
						+ "</iframe><object><param name=\"movie\" value=\"http://www.youtube.com/v/Cinf_3?fs=1\"></object></body></html>");
		assertTrue(xml, xml.contains("<title></title>\n<date>12/05/2010</date>\n<youtubeid>Cinf_1</youtubeid>\n"
				+ "<videourl>http://www.youtube.com/watch?v=Cinf_1</videourl>\n<content>One\ntwo.\n\nThree.\n\n</content>"));
		assertTrue(xml, xml.contains("<title></title>\n<youtubeid>Cinf_2</youtubeid>\n<videourl>http://www.youtube.com/watch?v=Cinf_2</videourl>\n<content></content>"));
		assertTrue(xml, xml.contains("<title></title>\n<youtubeid>Cinf_3</youtubeid>\n<videourl>http://www.youtube.com/watch?v=Cinf_3</videourl>\n<content>Four.\n\n</content>"));
		assertEquals("FLV video", new String(Files.readAllBytes(new File(tmp.getRoot(), "video/Cinf_1.flv").toPath())));
	}

	@Test
	public void euronewsParserReadsTheStoryAndFindsItsYouTubeOrPlayerVideo() throws Exception {
		serveYouTube();
		serve("/flv/story.flv", "FLV video");
		// Both pages share this story and differ only in how the video is given: an embed iframe
		// or a player script naming "flv/story".
		String story = "<html><head><meta name=\"keywords\" content=\"europa\"></head><body><ol id=\"languageNav\"><li class=\"en\"><a href=\""
				+ site + "/en/\">EN</a></li><li class=\"it selected\"><a href=\"/it/\">IT</a></li></ol><div class=\"col-p-lr clear\">"
				+ "<a href=\"/2013/03/15/storia/\">Link</a><span class=\"location\">Bruxelles</span><h2>Politica</h2><h2>Europa</h2>"
				+ "<strong>Titolo</strong></div><p class=\"keywordList\">Tags: Europa, Politica</p><div id=\"article-text\"><p>One.</p>"
				+ "<p class=\"x\">no</p><p>Two.</p></div>";
		String xml = webParser("EuronewsParser", site + "/it/1.html", story + "<iframe src=\"//www.youtube.com/embed/Euro_1?rel=0\"></iframe>",
				site + "/it/2.html", story + "<script>player.setup({ file: 'flv/story' });</script>");
		String fields = "<title>Titolo</title>\n<links_link:lang_en>" + site + "/en/</links_link:lang_en>\n<meta_keywords>europa</meta_keywords>\n"
				+ "<date>2013/03/15</date>\n<georef>Bruxelles</georef>\n<keywords>Europa, Politica</keywords>\n<section>Europa</section>\n";
		assertTrue(xml, xml.contains(fields + "<videourl>http://www.youtube.com/embed/Euro_1</videourl>\n"
				+ "<videopath>www.youtube.com/embed/Euro_1.flv</videopath>\n<content>One.\nTwo.\n</content>"));
		assertTrue(xml, xml.contains(fields + "<videourl>http://video.euronews.net/flv/story.flv</videourl>\n"
				+ "<videopath>video.euronews.net/flv/story.flv</videopath>\n<content>One.\nTwo.\n</content>"));
		assertEquals("FLV video", new String(Files.readAllBytes(new File(tmp.getRoot(), "www.youtube.com/embed/Euro_1.mp4").toPath())));
	}

	@Test
	public void euronewsParserSkipsItemsWithoutClassOrHrefAndReadsALaterArticleDiv() throws Exception {
		// The first list item has no class and the anchor in the title div has no href; both are
		// skipped. The content comes from the article-text div, not from the articleTranscript div
		// before it.
		String xml = ParserRun.parse("EuronewsParser", site + "/it/3.html", "<ol id=\"languageNav\"><li><a href=\"/\">Home</a></li>"
				+ "<li class=\"en\"><a href=\"/en/\">EN</a></li></ol><div class=\"col-p-lr clear\"><a name=\"top\"></a><span>nota</span>"
				+ "<span class=\"location\">Bruxelles</span><strong>Titolo</strong></div><div id=\"articleTranscript\"><p class=\"x\">no</p></div>"
				+ "<div id=\"article-text\"><p>One.</p></div>");
		assertTrue(xml, xml.contains("<title>Titolo</title>\n<links_link:lang_en>/en/</links_link:lang_en>\n<georef>Bruxelles</georef>\n"
				+ "<content>One.\n</content>"));
	}
}
