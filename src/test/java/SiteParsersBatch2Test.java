/*
 * Runs more site parsers by name on small pages, all under one shared URL, through the check
 * helper, which asserts each expected part and returns the XML for further assertions. Several
 * tests match whole runs of consecutive elements, so they also fix element order and the newline
 * after each element. One test calls the Wikipedia card parser's getHeader, getBody and getBody2
 * directly to show which page each call reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fbk.hlt.web.ParserRun;

import org.junit.Test;

/**
 * The site parsers of batch 2, each run through WebParser on a small page of its site's structure.
 */
public class SiteParsersBatch2Test {
	/**
	 * Every page is parsed under this URL, so any URL-derived value in the output comes from it.
	 */
	private static final String URL = "http://site.example/page.html";

	/** Parses the page with the parser class and checks that the XML collection holds each part. */
	private static String check(String parser, String page, String... parts) throws Exception {
		String xml = ParserRun.parse(parser, URL, page);
		for (String part : parts)
			assertTrue(parser + " lacks " + part + " in\n" + xml, xml.contains(part));
		return xml;
	}

	/**
	 * One aligned English and Italian row; the italic text is the document id.
	 */
	private static final String MULTISEMCOR = "<html><body><i>br-a01</i><table><tr><td class=\"english\">The cat sat.</td>"
			+ "<td class=\"italian\">Il gatto sedeva.</td></tr></table></body></html>";

	@Test
	public void multisemcorEnglish() throws Exception {
		// The id serves as both title and the link to the other language; the English parser keeps
		// only the English cell, after two newlines.
		String xml = check("MultisemcorParser_EN", MULTISEMCOR, "<title>br-a01</title>",
				"<links_link:lang_it>br-a01</links_link:lang_it>", "<language>en</language>", "<content>\n\nThe cat sat.</content>");
		assertFalse(xml.contains("gatto"));
	}

	@Test
	public void multisemcorItalian() throws Exception {
		// The mirror case: the Italian cell, with a link back to the English id.
		check("MultisemcorParser_IT", MULTISEMCOR, "<links_link:lang_en>br-a01</links_link:lang_en>",
				"<language>it</language>", "<content>\n\nIl gatto sedeva.</content>");
	}

	@Test
	public void petra() throws Exception {
		// The bracketed day-first date becomes year-month-day with seconds; the Arabic link
		// rewrites Lng=1 to Lng=0 in the form action on the agency host; br becomes a newline and
		// the trailing credit from " --(" on is cut.
		check("PetraParser", "<html><body><span id=\"lblTitle\">King opens parliament</span>"
				+ "<span id=\"lblDate\">[05/03/2012 14:30]</span><span id=\"lblDetails\">Amman (Petra) -- Opened.<br>"
				+ "Second line. --(Petra) tail</span><form action=\"Artical.aspx?Id=7&Lng=1\"></form></body></html>",
				"<title>King opens parliament</title>", "<date>2012-03-05 14:30:00</date>",
				"<links_link:lang_ar>http://petra.gov.jo/Artical.aspx?Id=7&amp;Lng=0</links_link:lang_ar>",
				"<content>Amman (Petra) -- Opened.\nSecond line.</content>");
	}

	@Test
	public void reverso() throws Exception {
		// The sense number comes from the highlighted span; content reads "sense 1:" then the div
		// text with tags stripped, followed by a blank line.
		check("ReversoParser", "<html><body><h2>casa</h2><div>casa <p><b><span style=\"background-color:#000000\">1</span>"
				+ "</b> house</p></div></body></html>", "<lemma>casa</lemma>", "<content>sense 1: casa 1 house\n\n</content>");
	}

	@Test
	public void subsTo() throws Exception {
		// Only the first English row yields a link, with the language lowercased; the expected run
		// shows no other link before the empty content, so the lowercase duplicate and the Italian
		// row add none.
		check("SubsToParser", "<html><body><table><tr><td><a href=\"/s/1.srt\">get</a></td><td>English</td><td>1</td></tr>"
				+ "<tr><td><a href=\"/s/2.srt\">get</a></td><td>english</td><td>2</td></tr>"
				+ "<tr><td><a href=\"/s/3.srt\">get</a></td><td>Italian</td></tr></table></body></html>",
				"<links_link:lang_english>/s/1.srt</links_link:lang_english>\n<content></content>");
	}

	/**
	 * The last paragraph has a class besides the padding style and must not reach the content.
	 */
	private static final String SWISSINFO = "<html><body><h1>Alps melt</h1><div class=\"date\">March 15, 2010</div>"
			+ "<div class=\"caption-image\"><img src=\"/img/alps.jpg\" title=\"The glacier\"></div><a href=\"/a/alps.mp3\">listen</a>"
			+ "<h2>Summary</h2><p style=\"padding:0;\">Glaciers shrink.</p><p class=\"x\" style=\"padding:0;\">skip</p></body></html>";

	@Test
	public void swissinfo() throws Exception {
		// Content joins the title, the h2 and the unclassed padded paragraph, each followed by
		// blank lines, and leaves the classed paragraph out.
		check("SwissinfoParser", SWISSINFO, "<date>March 15, 2010</date>", "<image>/img/alps.jpg</image>",
				"<caption>The glacier</caption>", "<title>Alps melt</title>", "<audio>/a/alps.mp3</audio>",
				"<content>Alps melt\n\n\n\nSummary\n\n\n\nGlaciers shrink.\n\n</content>");
	}

	@Test
	public void swissinfoWithoutImageKeepsNoBody() throws Exception {
		// With the image div renamed the title is still found but the body is empty.
		check("SwissinfoParser", SWISSINFO.replace("caption-image", "other"), "<title>Alps melt</title>", "<content></content>");
	}

	@Test
	public void syndicate() throws Exception {
		check("SyndicateParser", "<html><head><meta name=\"description\" content=\"An essay\"><meta name=\"keywords\" "
				+ "content=\"economy, commentary\"><meta name=\"title\" content=\"Growth\"><meta property=\"og:image\" "
				+ "content=\"http://x/i.jpg\"><meta property=\"og:site_name\" content=\"PS\"></head><body><ul class=\"author\">"
				+ "<li>Jane Roe</li></ul><ul class=\"languages\"><li><a href=\"/fr/growth\">fr</a></li></ul>"
				+ "<div class=\"distribution date\">2010-03-15</div><script>var p = {mp3: \\\"http://x/a/talk.mp3\\\"};</script>"
				+ "<div class=\"text_content\"><p>Growth is slow.</p><p>Copyright 2010 Project Syndicate</p></div></body></html>",
				"<abstract>An essay</abstract>\n<keywords>economy</keywords>\n<title>Growth</title>\n<image>http://x/i.jpg</image>\n"
						+ "<provider>PS</provider>\n<author>Jane Roe</author>\n"
						+ "<links_link:lang_fr>http://www.project-syndicate.org/fr/growth</links_link:lang_fr>\n<date>2010/03/15</date>\n"
						+ "<audiourl>http://x/a/talk.mp3</audiourl>\n<audiopath>audio/talk.mp3</audiopath>\n"
						+ "<content>Growth is slow.\n\n</content>");
	}

	@Test
	public void unicodeCharacters() throws Exception {
		// Only rows of class row0 are used, printed as character, code point and name separated by
		// tabs; the fourth cell and the head row are ignored.
		check("UnicodeCharactersParser", "<html><head><title>Latin</title></head><body><table><tr class=\"row0\"><td>U+0041</td>"
				+ "<td>LETTER A</td><td>A</td><td>x</td></tr><tr class=\"head\"><td>no</td></tr></table></body></html>",
				"<title>Latin</title>", "<content>A\tU+0041\tLETTER A\n</content>");
	}

	@Test
	public void vitatrentina() throws Exception {
		// Only the image with alt text yields a line of page URL, source and alt; the expected run
		// also shows the header ending with a dtime element.
		check("VitatrentinaParser", "<html><body><div class=\"class-image\"><img src=\"/f/lake.jpg\" alt=\"Lake Garda\"></div>"
				+ "<div class=\"class-image\"><img src=\"/f/no-alt.jpg\"></div></body></html>",
				"</dtime>\n<content>\n" + URL + " /f/lake.jpg Lake Garda\n</content>");
	}

	private static final String WIKINEWS = "<page><title>Storm hits Paris</title><ns>0</ns><revision><contributor>"
			+ "<username>Ann</username></contributor><text>{{date|March 15, 2010}}\nA '''storm''' hit [[Paris|the city]] "
			+ "near {{w|France}}.\n== Sources ==\n{{source|url=http://news.example/storm|title=Storm}}\n[[Category:Weather]]\n"
			+ "[[it:Tempesta a Parigi]]\n</text></revision></page>";

	@Test
	public void wikinews() throws Exception {
		// The URL is built from the title with underscores, links to other languages likewise; in
		// the content templates resolve to their text, bold marks go, piped links show their
		// label, and the sources, category and language lines are stripped.
		check("WikinewsParser", WIKINEWS, "<url>http://en.wikinews.org/wiki/Storm_hits_Paris</url>",
				"<sources_link:num_1>http://news.example/storm</sources_link:num_1>", "<username>Ann</username>",
				"<title>Storm hits Paris</title>",
				"<languages_link:lang_it>http://it.wikinews.org/wiki/Tempesta_a_Parigi</languages_link:lang_it>",
				"<categories>Weather</categories>", "<date>March 15, 2010</date>",
				"<content>A storm hit the city near France.</content>");
	}

	@Test
	public void wikinewsSkipsOtherNamespaces() throws Exception {
		// A page outside namespace 0 keeps only the URL, here the page URL passed in, and has no
		// title.
		String xml = check("WikinewsParser", WIKINEWS.replace("<ns>0</ns>", "<ns>14</ns>"), "<url>" + URL + "</url>");
		assertFalse(xml.contains("<title>"));
	}

	private static final String WIKIPEDIA = "<html><body><table><tr><td>Stato</td><td>Italia</td></tr><tr class=\"noprint\">"
			+ "<td>x</td></tr></table><div id=\"bodyContent\"><p>Trento is a city on the Adige River in Trentino, in the north "
			+ "of Italy, capital of its province.</p><p>Second.</p><p></p><p>After.</p></div><img src=\"/i/t.png\" height=\"90\">"
			+ "<img src=\"/i/t.jpg\" height=\"120\"><a href=\"/wiki/Geographic_coordinate_system\">c</a>"
			+ "<a href=\"//geohack.example/?params=46_N_11_E_type:city(117000)\">g</a><span class=\"geo\">46.07; 11.12</span></body></html>";

	@Test
	public void wikipediaCardIt() throws Exception {
		// The abstract is the first paragraph, the image the 120-high one rather than the 90-high
		// one, the category follows the city type in the coordinates link, and the geo span's "; "
		// becomes a comma; content is the info table escaped, without the noprint row.
		check("WikipediaCardParser_IT", WIKIPEDIA, "<abstract>Trento is a city", "<image>/i/t.jpg</image>",
				"<category>location/city</category>", "<geocoordinates>46.07,11.12</geocoordinates>",
				"<content>&lt;table cellpadding=\"2\" cellspacing=\"0\"&gt;&lt;tr&gt;&lt;td&gt;Stato&lt;/td&gt;"
						+ "&lt;td&gt;Italia&lt;/td&gt;&lt;/tr&gt;&lt;/table&gt;</content>");
	}

	/**
	 * Calls the parser directly, outside ParserRun.
	 */
	@Test
	public void wikipediaCardItBodiesOfOtherPages() {
		// getBody without getHeader, or for a page other than getHeader's, reads the table of the page it is given
		assertEquals("", new WikipediaCardParser_IT().getBody(URL, "<p>No table.</p>"));
		WikipediaCardParser_IT parser = new WikipediaCardParser_IT();
		parser.getHeader(URL, WIKIPEDIA);
		// After getHeader on the full page, getBody still reads only the page it gets, which has
		// no table.
		assertEquals("", parser.getBody(URL, "<p>No table.</p>"));
		// getBody2 keeps the text outside the divs of the page it is given
		parser = new WikipediaCardParser_IT();
		// Text inside a div is dropped, so a page that is all div gives an empty string.
		assertEquals("", parser.getBody2("<div>menu</div>"));
		assertEquals("Trento", parser.getBody2("Trento<div>x</div>"));
		// An unclosed div drops everything after its start tag too.
		assertEquals("Trento", parser.getBody2("Trento<div>menu"));
	}

	@Test
	public void wikipedia() throws Exception {
		// The content takes paragraphs one per line and stops at the first empty paragraph, so
		// "After." is not in it.
		check("WikipediaParser", WIKIPEDIA, "<abstract>Trento is a city", "<category>location/city</category>",
				"<geocoordinates>46.07,11.12</geocoordinates>", "of its province.\nSecond.\n</content>");
	}

	@Test
	public void wikipediaFile() throws Exception {
		// The UTF-8 page URL is built from the h1 file title; the wikipage element is the article
		// linking to the image.
		check("WikipediaParserFile", "<html><body><h1>File:Trento.jpg</h1><div class=\"fullImageLink\"><a href=\"/up/Trento.jpg\">"
				+ "i</a></div><ul><li id=\"mw-imagepage-linkstoimage-ns0\"><a href=\"/wiki/Trento\">Trento</a></li></ul></body></html>",
				"<image>/up/Trento.jpg</image>\n<wikipage-utf8>http://it.wikipedia.org/wiki/File:Trento.jpg</wikipage-utf8>\n"
						+ "<wikipage>/wiki/Trento</wikipage>\n<content></content>");
	}

	@Test
	public void wordReference() throws Exception {
		// The lemma loses its trailing colon; content is the article div escaped as HTML.
		check("WordReferenceParser", "<html><body><h3 class=\"headerWord\">casa:</h3><span class=\"gramm\">nf</span>"
				+ "<div id=\"article\"><b>casa</b> house</div></body></html>",
				"<lemma>casa</lemma>", "<content>&lt;div id=\"article\"&gt;&lt;b&gt;casa&lt;/b&gt; house&lt;/div&gt;</content>");
	}

	/**
	 * The casale link sits inside the closeWords paragraph; the second example pair has an
	 * asterisk in its source text.
	 */
	private static final String EXAMPLES = "<html><body><table><tr><td class=\"headerWordtd\">casa:</td></tr></table>"
			+ "<a href=\"/iten/casetta\">casetta</a><p class=\"closeWords\"><a href=\"/iten/casale\">casale</a></p>"
			+ "<span class=\"hw\">casa</span><span class=\"pos\">nf</span><span class=\"se1\"><span class=\"trn\">house</span></span>"
			+ "<table><tr><td class=\"FrEx2\">Vado a casa.</td></tr><tr><td class=\"ToEx2\">I go home.</td></tr>"
			+ "<tr><td class=\"FrEx2\">Casa *mia.</td></tr><tr><td class=\"ToEx2\">My home.</td></tr></table></body></html>";
	/**
	 * Related words hold only casetta, not the close word; sense 1 joins headword, bracketed part
	 * of speech and translation with tabs.
	 */
	private static final String EXAMPLES_HEADER = "<lemma>casa</lemma>\n<related_words>casetta</related_words>\n"
			+ "<sense1>casa\t (nf)\thouse</sense1>\n";

	@Test
	public void wordReferenceSourceExample() throws Exception {
		// Only the first source-side example, "Vado a casa.", reaches the content.
		check("WordReferenceParser_SourceExample", EXAMPLES, EXAMPLES_HEADER + "<content>\n\nVado a casa.\n\n</content>");
	}

	@Test
	public void wordReferenceTargetExample() throws Exception {
		check("WordReferenceParser_TargetExample", EXAMPLES, EXAMPLES_HEADER + "<content>\n\nI go home.\n\n</content>");
	}
}
