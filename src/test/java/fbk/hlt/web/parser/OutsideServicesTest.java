package fbk.hlt.web.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that call outside hosts, each run as its README command runs it, against the stand-in
 * web (stubs/StandInWeb.java) that .ci/run starts and names with -Dstandin.port, -Dstandin.httpsPort
 * and -Dstandin.trustStore. Without it these tests are skipped.
 */
public class OutsideServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String port;
	/** The settings of the README commands: the stand-in as proxy, or as facebook4j's Graph API. */
	private static String[] proxy, graph;

	@BeforeClass
	public static void standIn() {
		port = System.getProperty("standin.port");
		// Assume inside @BeforeClass marks every test of the class as skipped rather than failed
		// when the port is missing or not a number.
		Assume.assumeTrue("the stand-in web is not running (.ci/run starts it)", port != null && port.matches("[0-9]+"));
		proxy = new String[] {"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port};
		graph = new String[] {"-Dfacebook4j.restBaseURL=https://127.0.0.1:" + System.getProperty("standin.httpsPort") + "/",
				"-Djavax.net.ssl.trustStore=" + System.getProperty("standin.trustStore")};
	}

	/** java SETTINGS -cp CLASSPATH ARGS in the folder dir, as the README starts it; stdout and stderr. */
	private static String run(File dir, String[] settings, String... args) throws Exception {
		// The child uses the same java as this test. Settings come before -cp, so they become
		// system properties of the child rather than program arguments.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(Arrays.asList(settings));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(args));
		// With stderr merged into stdout there is one stream, read to its end before waitFor, so
		// the child cannot block on a full pipe. The exit code is not checked.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = text(p.getInputStream());
		p.waitFor();
		return out;
	}

	private static String text(InputStream in) {
		// The \A delimiter makes the Scanner return the whole stream as one token. An empty stream
		// gives no token, hence the empty string.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/** The stand-in as this JVM's proxy, for the library calls; off again with false. */
	private static void useProxy(boolean on) {
		if (on) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private static String head(File file, int length) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the first length chars are the file's first
		// length bytes. A shorter file makes substring throw.
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").substring(0, length);
	}

	@Test
	public void translateTextAndFileInBatches() throws Exception {
		File dir = tmp.getRoot();
		// Source and target language names come first, then the words, which come back as one
		// tagged line.
		assertTrue(run(dir, proxy, GoogleTranslate.class.getName(), "english", "italian", "the", "cat", "is", "here")
				.contains("[en-it] the cat is here"));
		File in = tmp.newFile("in.txt");
		FileOutputStream out = new FileOutputStream(in);
		out.write("Der Hund und die Katze\nLe chat est sur la table\n".getBytes("UTF-8"));
		out.close();
		// Given a file, both lines go in one request from auto_detect, and each line is tagged
		// with its own detected source language.
		String printed = run(dir, proxy, GoogleTranslate.class.getName(), "auto_detect", "english", in.getPath());
		assertTrue(printed, printed.contains("[de-en] Der Hund und die Katze\n[fr-en] Le chat est sur la table\n"));
		assertTrue(printed.contains("from AUTO_DETECT to ENGLISH: 2 lines (1 requests"));
	}

	@Test
	public void translateDemoAndUnknownLanguage() throws Exception {
		String demo = run(tmp.getRoot(), proxy, GoogleTranslate.class.getName());
		assertTrue(demo, demo.contains("[en-it] Well done. You're now an expert in using this API!\n[en-it] The wiki has"));
		// An unknown language name prints the available languages and translates nothing.
		String unknown = run(tmp.getRoot(), proxy, GoogleTranslate.class.getName(), "english", "klingon", "hello");
		assertTrue(unknown.contains("Available languages are:") && unknown.contains(" italian "));
		assertFalse(unknown.contains("hello"));
	}

	@Test
	public void instanceTranslatesGuessesAndKeepsArchiveOff() throws Exception {
		useProxy(true);
		try {
			// The setters point this instance at the translate web page and its sl, tl and text
			// parameters, with no wait between requests.
			GoogleTranslate gt = new GoogleTranslate(tmp.getRoot() + "/gt");
			gt.setWait(0);
			gt.setSearchUrl("http://translate.google.com/translate_t?");
			gt.setSlangattr("sl=");
			gt.setTlangattr("&tl=");
			gt.setQueryattr("&text=");
			// translateNow returns the page's result for the trimmed text. guessLanguage gives de
			// for German common words and an empty string when no known word occurs.
			assertEquals("[it-en] buon giorno a tutti", gt.translateNow(" buon giorno a tutti ", "it", "en"));
			assertEquals("", gt.translate("buon giorno", "it", "en"));
			assertEquals("de", gt.guessLanguage("Der Hund und die Katze sind nicht hier"));
			assertEquals("", gt.guessLanguage("xyz qqq"));
		} finally {
			useProxy(false);
		}
	}

	@Test
	public void searchDownloadFollowsNextPagesIntoArchive() throws Exception {
		File dir = tmp.getRoot();
		// Two query words give twelve results, six per word, over two pages of ten; the job
		// follows the next-page link. Each result page is saved in googleweb_it.cgt with the query
		// stored as a header.
		String printed = run(dir, proxy, "GoogleSearchDownload", "it", "alpha beta");
		assertTrue(printed, printed.contains("# Google pages: 2 downloaded pages (0 were not found)\n# Saved news: 12 (error 0)"));
		CatalogOfGzippedTexts cgt = new CatalogOfGzippedTexts(new File(dir, "googleweb_it.cgt").getPath(), "r");
		assertEquals(12, cgt.size());
		assertTrue(cgt.getEncodedText("http://www.beta.example/12.html").contains("This page about beta"));
		assertEquals("alpha beta", cgt.getHeader("http://www.alpha.example/11.html", "query"));
		cgt.close();
		assertTrue(run(dir, proxy, "GoogleSearchDownload", "fr", "alpha").contains("The available languages are: [en, it]"));
	}

	@Test
	public void youTubeVideoSavesStreamAndReusesCachedTracks() throws Exception {
		File root = new File(System.getProperty("user.dir"));
		// The job keeps its caches in the working folder. The flag records whether they existed
		// before, so the finally block deletes only caches that this test created.
		boolean cached = new File(root, "_youtubeurls.cgt").exists();
		// A new id on each run means no cached page or track from an earlier run can answer for
		// it.
		String id = "T" + Long.toString(System.currentTimeMillis(), 36) + "_x";
		File out = tmp.newFolder("videos");
		try {
			// -l prints the stream's URL and saves nothing
			String listed = run(root, proxy, "main.YouTubeVideo", "-l", "-O", out.getPath(), "-id", id);
			assertTrue(listed, listed.contains("/videoplayback?id=" + id + "&itag="));
			assertEquals(0, out.list().length);
			String first = run(root, proxy, "main.YouTubeVideo", "-v", "-tts", "-O", out.getPath(), "-id", id);
			assertTrue(first, first.contains("# TITLE: Video " + id) && first.contains("# YOUTUBE_KEYWORDS: T"));
			assertTrue(first.contains("# TTS_URL: it http://www.youtube.com/api/timedtext?v=" + id + "&key=yttt1&type=track&lang=it&name=&kind=asr"));
			File flv = new File(out, id + ".flv");
			assertEquals(4096, flv.length());
			assertEquals("FLV", head(flv, 3));
			// A second run for the same id reports the video as already saved.
			String second = run(root, proxy, "main.YouTubeVideo", "-tts", "-O", out.getPath(), "-id", id);
			assertTrue(second, second.contains("# TTS_URL: en " + id + "&type=track&lang=en&name= ["));
			assertTrue(second.contains("has been already saved"));
			// a cached page whose title holds a pipe, with an adaptive formats line and a character
			// reference in the stream URL
			String clip = id + "2";
			CatalogOfGzippedTexts pages = new CatalogOfGzippedTexts(new File(root, "_youtubeurls.cgt").getPath(), "rw");
			// The page is written straight into the job's page cache under the clip's id, so
			// -cache reads it from there. Its stream URL, with &#38; in place of &, must still
			// lead to a 4096-byte download.
			pages.add(clip, ("<meta name=\"title\" content=\"Clip | Part 1\">\n<script>var cfg = {\"adaptive_fmts\": \"itag=134\"};</script>\n"
					+ "<script>yt.www.watch.ytdns.ping(\"http:\\/\\/r1---sn-standin.googlevideo.com\\/generate_204?id=" + clip + "&#38;itag=5\");</script>\n").getBytes("UTF-8"));
			pages.close();
			String cachedPage = run(root, proxy, "main.YouTubeVideo", "-v", "-cache", "-O", out.getPath(), "-id", clip);
			assertTrue(cachedPage, cachedPage.contains("# TITLE: Clip | Part 1"));
			assertEquals(4096, new File(out, clip + ".flv").length());
		} finally {
			if (!cached)
				for (String name : new String[] {"_youtubeurls.cgt", "_youtubeurls.set", "_youtubettsurls.cgt", "_youtubettsurls.set"})
					new File(root, name).delete();
		}
	}

	@Test
	public void facebookPrintsPostsAndComments() throws Exception {
		String printed = run(tmp.getRoot(), graph, "main.Facebook");
		assertTrue(printed, printed.contains("message='Post 3 of martrovereto'"));
		assertTrue(printed.contains("PostComments: ") && printed.contains("message='Comment 2 on martrovereto'"));
	}
}
