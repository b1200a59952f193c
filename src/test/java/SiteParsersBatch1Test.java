/*
 * Runs each site parser by name through ParserRun.parse on one or more small hand-built pages and
 * checks the returned XML for expected elements with the has helper. Where a parser gets several
 * URL and page pairs, their results come back in one string, so a test can check each page or
 * count tags across pages. The metashare test instead captures what the parser prints to standard
 * output.
 */
import static org.junit.Assert.assertTrue;

import fbk.hlt.web.ParserRun;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Site parsers, batch 1: each runs through WebParser on a small page of its site's structure.
 */
public class SiteParsersBatch1Test {

	/** Fails naming the first part the XML collection lacks. */
	private static void has(String xml, String... parts) {
		// Plain substring checks in the given order; the message carries the whole XML so a
		// failure shows what the parser produced.
		for (String part : parts)
			assertTrue(part + " not in\n" + xml, xml.contains(part));
	}

	/**
	 * The Arabic variant reads the span-7 divs: the title joins its br-separated lines with a
	 * space, while content gives each line its own line and ends each div with a blank line, title
	 * div first, then the text div, then the following div.
	 */
	@Test
	public void aljaridaArabic() throws Exception {
		String xml = ParserRun.parse("AljaridaParser_AR", "http://www.aljarida.it/ar/1.html",
				"<span class=\"data\">15/03/2010</span><div class=\"titolo\"><div class=\"span-7\">عنوان<br />ثان</div></div>"
						+ "<div class=\"testo\"><div class=\"span-7\">السطر الأول<br />الثاني</div></div><div><div class=\"span-7\">الثالث</div></div>");
		has(xml, "<data>15/03/2010</data>", "<title>عنوان ثان</title>", "<content>عنوان\nثان\n\nالسطر الأول\nالثاني\n\nالثالث\n\n</content>");
	}

	/**
	 * Same layout as the Arabic test but with span-10 divs and an abstract instead of a date and
	 * title; the abstract leads the content.
	 */
	@Test
	public void aljaridaItalian() throws Exception {
		String xml = ParserRun.parse("AljaridaParser_IT", "http://www.aljarida.it/it/1.html",
				"<div class=\"abstract\"><div class=\"span-10\">Il sommario<br />breve</div></div>"
						+ "<div class=\"testo\"><div class=\"span-10\">Prima<br />Seconda</div></div><div><div class=\"span-10\">Terza</div></div>");
		has(xml, "<abstract>Il sommario breve</abstract>", "<content>Il sommario\nbreve\n\nPrima\nSeconda\n\nTerza\n\n</content>");
	}

	@Test
	public void ansaMedTakesThePlaceButNotOnArabicPages() throws Exception {
		// TEXT is replaced per page so both pages share the header markup; keywords keep only the
		// part before the dash, the date's dashes become slashes, and the category is the second
		// breadcrumb link.
		String page = "<meta name=\"keywords\" content=\"pace, accordo - ITALIA\">"
				+ "<table class=\"percorsotab\"><tr><td><a href=\"/\">Home</a><a href=\"/p\">Politica</a></td></tr></table>"
				+ "<div class=\"title\">Accordo</div><div class=\"content\">TEXT</div><div class=\"release\">2010-03-15 12:30</div>";
		// Two URL and page pairs parsed into one collection: an Italian page and an Arabic page.
		String xml = ParserRun.parse("AnsaMedParser", "http://www.ansamed.info/it/1.html",
				page.replace("TEXT", "ROMA - (ANSAmed) - Il governo firma."), "http://www.ansamed.info/ar/1.html",
				page.replace("TEXT", "الحكومة وقعت"));
		// On the Italian page the text before the first dash becomes the georef and the bracketed
		// agency tag with its dashes is cut, giving "ROMA -Il governo firma."; the Arabic content
		// stays whole.
		has(xml, "<title>Accordo</title>", "<date>2010/03/15</date>", "<keywords>pace, accordo </keywords>",
				"<category>Politica</category>", "<georef>ROMA </georef>", "<content>ROMA -Il governo firma.</content>",
				"<content>الحكومة وقعت</content>");
		// The first and last georef tags being at the same index means exactly one page, the
		// Italian one, got a georef.
		assertTrue(xml.indexOf("<georef>") == xml.lastIndexOf("<georef>"));
	}

	@Test
	public void asiaNews() throws Exception {
		// The Italian link is rebuilt from the article number 1234 in the page URL, with the
		// ampersand escaped as in XML; each inner div of the article span ends with a newline.
		String xml = ParserRun.parse("AsiaNewsParser", "http://www.asianews.it/notizie-it/x-1234.html",
				"<span class=\"articolo_dossier\">Il titolo</span><span class=\"sottotitolo\">15/03/2010</span>"
						+ "<a class=\"select\" href=\"news-en/Title-1234.htm\">EN</a>"
						+ "<span class=\"articolo_inside\"><div>Primo.</div><div>Secondo.</div></span>");
		has(xml, "<title>Il titolo</title>", "<date>2010/03/15</date>",
				"<links_link:lang_it>http://www.asianews.it/index.php?l=it&amp;art=1234</links_link:lang_it>",
				"<content>Primo.\nSecondo.\n</content>");
	}

	@Test
	public void cafeBabel() throws Exception {
		// The language comes from the current-language span without its bracketed code, other
		// languages become links named by their anchor text, and the tag items are joined with a
		// comma and space.
		String xml = ParserRun.parse("CafeBabelParser", "http://www.cafebabel.com/en/article/x.html",
				"<ul id=\"switch-language\"><li><span>English (EN)</span></li><li><a href=\"/it/x.html\">Italiano</a></li></ul>"
						+ "<ul class=\"tags\"><li>europe</li><li>youth</li></ul><h1>The title</h1><p class=\"date\">15/03/2010</p>"
						+ "<div class=\"article-text\"><p class=\"intro\">First.</p><p>Second.</p><p class=\"credits\">Photo</p></div>");
		has(xml, "<language>English</language>", "<links_link:lang_Italiano>/it/x.html</links_link:lang_Italiano>",
				"<keywords>europe, youth</keywords>", "<title>The title</title>", "<date>15/03/2010</date>",
				"First.\n\nSecond.");
	}

	/**
	 * The first page has speech elements, each followed by a blank line; the second has none, so
	 * the parser falls back to the heading and paragraph text, one per line, leaving out the
	 * navigation links.
	 */
	@Test
	public void cameraTakesTheSpeechesOrElseTheRelevantText() throws Exception {
		String xml = ParserRun.parse("CameraParser", "http://www.camera.it/leg16/1.htm",
				"<a href=\"/\">Home</a><testoXHTML>PRESIDENTE. Apro la seduta.</testoXHTML><testoXHTML>ROSSI. Chiedo.</testoXHTML>",
				"http://www.camera.it/leg16/2.htm", "<ul><li><a href=\"/\">Home</a></li></ul><h1>Resoconto</h1>"
						+ "<div><p>Il presidente della Camera ha aperto la seduta e ha dato la parola al ministro.</p></div>");
		has(xml, "<content>PRESIDENTE. Apro la seduta.\n\nROSSI. Chiedo.\n\n</content>",
				"<content>Resoconto\nIl presidente della Camera ha aperto la seduta e ha dato la parola al ministro.\n</content>");
	}

	@Test
	public void cooperazione() throws Exception {
		// The date drops the » and the weekday, the strong text becomes a keyword entry with the
		// bracketed suffix the parser emits, and content begins with the title followed by a blank
		// line.
		String xml = ParserRun.parse("CooperazioneParser", "http://www.cooperazione.net/news/1.html",
				"<table><tr><td class=\"articleTitle\">Il titolo</td></tr></table>"
						+ "<span class=\"newspostdate\">Notizie » lunedì 15/03/2010</span>"
						+ "<span class=\"articleBody\">Un progetto a <strong>Maputo</strong>.</span>");
		has(xml, "<title>Il titolo</title>", "<date>Notizie 15/03/2010</date>",
				"<keywords-coop>Maputo &lt;1 0&gt;</keywords-coop>", "<content>Il titolo\n\nUn progetto a Maputo.");
	}

	@Test
	public void corriereDictionary() throws Exception {
		// The first page covers the full entry; the second has no heading, an unclassed paragraph
		// before the grammar span and an unclassed span inside the mez paragraph.
		String xml = ParserRun.parse("CorriereDISCParser", "http://dizionari.corriere.it/dizionario_italiano/C/casa.shtml",
				"<table><tr><td class=\"disc\"><h2>casa</h2><p class=\"lemma\"><span class=\"grl\">s.f.</span></p>"
						+ "<p class=\"mez\"><span class=\"spe\">fam.</span> edificio</p>"
						+ "<p><span class=\"sin\">abitazione</span><i>c. di riposo</i></p></td></tr></table>",
				"http://dizionari.corriere.it/dizionario_italiano/B/bello.shtml", "<table><tr><td class=\"disc\">"
						+ "<p><span class=\"grl\">agg.</span></p><p class=\"mez\"><span>anche</span> bello</p></td></tr></table>");
		// The definition joins the mez text with the italic phrase, while the phrase entry expands
		// the abbreviated headword "c." to the lemma; content holds the whole cell as escaped
		// HTML.
		has(xml, "<lemma>casa</lemma>", "<grl>s.f.</grl>", "<usage>fam.</usage>", "<definition>edificio, c. di riposo</definition>",
				"<synonyms>abitazione</synonyms>", "<phrases>casa di riposo</phrases>", "<content>&lt;td class=\"disc\"&gt;");
		// a cell without heading, a p without class before a grl span, a span without class
		has(xml, "<definition>bello</definition>");
	}

	/**
	 * The Chinese link swaps the language segment of the page URL; the date is the first keyword
	 * and keywords drop it and the subject.
	 */
	@Test
	public void corriere() throws Exception {
		String xml = ParserRun.parse("CorriereParser", "http://www.corriere.it/english/10_marzo_15/x.shtml",
				"<meta name=\"keywords\" content=\"15 marzo 2010, governo, legge, Politica\"><meta name=\"subject\" content=\"Politica\">"
						+ "<body><h1>Il titolo</h1><div class=\"article\"><p>ROMA - Il governo approva.</p>"
						+ "<p class=\"footnotes\">M. Rossi (15 marzo 2010) <a href=\"/it/x.shtml\">Article in Italian</a></p></div>",
				"http://www.corriere.it/english/10_marzo_16/x.shtml", "<div class=\"article\"><p>MILANO governo approva.</p></div>");
		// The georef is the text before the dash, which content then drops, leaving a leading
		// space; the word count 3 counts "Il governo approva."; on the second page the georef is
		// the first word, with no dash.
		has(xml, "<link_zh>http://www.corriere.it/chinese/10_marzo_15/x.shtml</link_zh>", "<title>Il titolo</title>",
				"<date>15 marzo 2010</date>", "<link_it>/it/x.shtml</link_it>", "<keywords>governo, legge</keywords>",
				"<georef>ROMA </georef>", "<wordnum>3</wordnum>", "<content> Il governo approva.</content>",
				"<georef>MILANO</georef>", "<content> governo approva.</content>");
	}

	/**
	 * Parser names may be package-qualified; the heading lines joined by br become
	 * space-separated, and the title's newlines are reduced but the surrounding spaces are kept.
	 */
	@Test
	public void corriereMulti() throws Exception {
		String xml = ParserRun.parse("corpora.parsing.CorriereMULTIParser", "http://www.corriere.it/english/10_marzo_15/y.shtml",
				"<meta name=\"keywords\" content=\"governo, Esteri\"><meta name=\"subject\" content=\"Esteri\">"
						+ "<body><h3>Occhio<br>due</h3><h1>\n      The title\n    </h1><h2>Sub<br>title</h2>"
						+ "<div id=\"content-to-read\"><p>BEIJING - The law.</p>"
						+ "<p class=\"footnotes\">Translated</p></div>");
		// Here the georef stays in the content and the footnotes paragraph is left out of it.
		has(xml, "<link_zh>http://www.corriere.it/chinese/10_marzo_15/y.shtml</link_zh>", "<subject>Esteri</subject>",
				"<occhiello>Occhio due</occhiello>", "<title> The title  </title>", "<subtitle>Sub title</subtitle>",
				"<keywords>governo</keywords>", "<content>BEIJING - The law.</content>");
	}

	@Test
	public void euro2008() throws Exception {
		// Image source, title div and news text each map to one element.
		String xml = ParserRun.parse("Euro2008Parser", "http://www.euro2008.uefa.com/news/1.html",
				"<img id=\"ipThumb\" src=\"/img/m.jpg\"><div class=\"newsTitleArticle\">Spain wins</div><div id=\"newsText\">In the final.</div>");
		has(xml, "<image>/img/m.jpg</image>", "<title>Spain wins</title>", "<content>In the final.</content>");
	}

	@Test
	public void europarl() throws Exception {
		// The doc element comes from the doc_title attribute rather than the cell text; the title
		// is the first contents paragraph.
		String xml = ParserRun.parse("Europarl", "http://www.europarl.europa.eu/sides/x.htm",
				"<table><tr><td class=\"doc_title\" doc_title=\"A6-0001/2008\">Report</td><td class=\"doc_date\">10.3.2008</td></tr></table>"
						+ "<p align=\"center\">10 March 2008</p>"
						+ "<div class=\"photoframe_blue\"><p class=\"contents\">The session opens.</p></div>");
		// Content is a line-based layout of labelled fields, with the cell text as TITLE, the
		// centered paragraph as SECTION and the paragraph as MESSAGE.
		has(xml, "<doc>A6-0001/2008</doc>", "<title>The session opens.</title>",
				"<content>\n# TITLE: Report\n# SECTION: 10 March 2008\n\n\n# MESSAGE: The session opens.\n</content>");
	}

	@Test
	public void focus() throws Exception {
		// Keywords come from the tag anchor; content starts with the summary, br becomes a blank
		// line and the bracketed agency paragraph is left out.
		String xml = ParserRun.parse("FocusParser", "http://www.focus.it/news/1.aspx",
				"<a id=\"Tags1_ContentTags_1\" href=\"/tag/borsa\">borsa</a><span class=\"titolo\">Borsa su</span>"
						+ "<span class=\"sommario\">Milano sale.</span><p>Bene<br/>le banche.</p><p>(ANSA)</p>");
		has(xml, "<keywords>borsa</keywords>", "<title>Borsa su</title>", "<description>Milano sale.</description>",
				"<content>Milano sale.\nBene\n\nle banche.\n</content>");
	}

	@Test
	public void france24() throws Exception {
		// The image keeps only the file name part after the site's files folder; content starts
		// with the og:title, then two blank lines, then the text with br turned into blank lines.
		String xml = ParserRun.parse("France24Parser", "http://www.france24.com/en/20100315-x",
				"<meta name=\"keywords\" content=\"France\"><meta property=\"og:image\" content=\"http://www.france24.com/en/files_en/p.jpg\">"
						+ "<meta property=\"og:title\" content=\"Election day\"><div class=\"article-main-text\">Polls<br/>opened.</div>");
		has(xml, "<keywords>France</keywords>", "<image>/p.jpg</image>", "<title>Election day</title>",
				"<content>Election day\n\n\n\nPolls\n\nopened.</content>");
	}

	@Test
	public void googleScholarAffiliation() throws Exception {
		// Only the paragraph holding the e-mail address reaches the content; the name, heading and
		// abstract text do not.
		String xml = ParserRun.parse("GScholarAffiliationParser", "http://scholar.example/paper1.html",
				"<p>Mario Rossi</p><p>rossi@fbk.eu</p><p>Abstract</p><p>We study.</p>");
		has(xml, "<content>rossi@fbk.eu\n</content>");
	}

	@Test
	public void googleImages() throws Exception {
		// The image comes from the imgurl parameter of the first result link; the link without it
		// adds nothing, and the content is empty.
		String xml = ParserRun.parse("GoogleImagesParser", "http://images.google.com/images?q=cat",
				"<a href=\"/imgres?imgurl=http://a.org/cat.jpg&imgrefurl=http://a.org/\">1</a><a href=\"/x\">2</a>");
		has(xml, "<image01>http://a.org/cat.jpg</image01>", "<content></content>");
	}

	@Test
	public void irishTimes() throws Exception {
		// The date keeps only the text after the masthead dash, the subject comes from the left
		// column list, and the word count 3 is taken from the title plus the first paragraph; the
		// byline paragraph stays out of the content.
		String xml = ParserRun.parse("IrishtimesParser", "http://www.irishtimes.com/newspaper/world/1.html",
				"<div class=\"left-column\"><ul><li>World</li></ul></div><h1>The title</h1>"
						+ "<span class=\"date-info\">The Irish Times - March 15, 2010</span><p>First.</p><p class=\"by\">X</p>");
		has(xml, "<title>The title</title>", "<subject>World</subject>", "<date>March 15, 2010</date>", "<wordnum>3</wordnum>",
				"<content>The title\n\nFirst.</content>");
	}

	/** A question and its answer, with the header of medici-italia pages. */
	private static final String MEDICI = "<form action=\"domanda.php?id=4321\"></form><h1>Mal di testa</h1>"
			+ "<font class=\"X5GeneralText\" style=\"font-size: 14px\"><a href=\"/\">Home</a><a href=\"/n\">Neurologia</a><font>Emicrania</font></font>"
			+ "<table><tr><td rowspan=\"2\" bgcolor=\"#FFFFFF\">P</td><td bgcolor=\"#FFFFFF\" width=\"80%\" valign=\"top\">Ho mal di testa. <font>Mario</font></td></tr>"
			+ "<tr><td rowspan=\"2\" bgcolor=\"#EEEEEE\">M</td><td bgcolor=\"#FFFFFF\" width=\"80%\" valign=\"top\">Prenda un analgesico.</td></tr></table>";

	/**
	 * The id comes from the form action, the symptom and category from the breadcrumb; rows are
	 * labelled by the speaker's cell, and the nested name font is dropped, leaving a trailing
	 * space.
	 */
	@Test
	public void mediciItalia() throws Exception {
		has(ParserRun.parse("MediciITParser", "http://www.medici-italia.it/domanda.php?id=4321", MEDICI), "<id>4321</id>",
				"<sintomo>Emicrania</sintomo>", "<categoria>Neurologia</categoria>",
				"<content>#PAZIENTE Ho mal di testa. \n\n#MEDICO Prenda un analgesico.\n\n</content>");
	}

	/**
	 * The doctor variant keeps only the answer row in the content.
	 */
	@Test
	public void mediciItaliaDoctor() throws Exception {
		has(ParserRun.parse("MediciITParser_MEDICO", "http://www.medici-italia.it/domanda.php?id=4321", MEDICI),
				"<sintomo>Emicrania</sintomo>", "<content>Prenda un analgesico.\n\n</content>");
	}

	/**
	 * The patient variant keeps only the question row in the content.
	 */
	@Test
	public void mediciItaliaPatient() throws Exception {
		has(ParserRun.parse("MediciITParser_PAZIENTE", "http://www.medici-italia.it/domanda.php?id=4321", MEDICI),
				"<categoria>Neurologia</categoria>", "<content>Ho mal di testa. \n\n</content>");
	}

	/**
	 * With the form removed the page has no id, but each variant still finds symptom and category.
	 */
	@Test
	public void mediciItaliaWithoutForm() throws Exception {
		for (String parser : new String[] { "MediciITParser", "MediciITParser_MEDICO", "MediciITParser_PAZIENTE" })
			has(ParserRun.parse(parser, "http://www.medici-italia.it/domanda.php", MEDICI.replaceFirst("<form.*?</form>", "")),
					"<sintomo>Emicrania</sintomo>", "<categoria>Neurologia</categoria>");
	}

	/**
	 * This parser prints its findings instead of returning them, so the test captures standard
	 * output.
	 */
	@Test
	public void metashareViewsArePrinted() throws Exception {
		// Kept so the real stream can be put back whatever happens.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// UTF-8 with autoflush so every print lands in the buffer before it is read back.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ParserRun.parse("MetashareViewedParser", "http://metashare.example/repository/search/",
					"<a href=\"/repository/browse/corpus-a/1/\">A</a>\n<img title=\"Number of views\" />&nbsp;30\n"
							+ "<a href=\"/repository/browse/lexicon-b/2/\">B</a>\n<img title=\"Number of views\" />&nbsp;12\n");
		} finally {
			// Restored in finally so a failing parse does not leave later tests writing into the
			// buffer.
			System.setOut(out);
		}
		// Each line is the resource name and its view count separated by a tab; the expected
		// order, 12 then 30, is the reverse of the page order.
		has(printed.toString("UTF-8"), "lexicon-b\t12\ncorpus-a\t30\n");
	}

	@Test
	public void minEsteri() throws Exception {
		// The English link swaps the IT segment of the URL for EN; the place span gives the
		// georef.
		String xml = ParserRun.parse("MinEsteriParser", "http://www.esteri.it/MAE/IT/Sala_Stampa/x.htm",
				"<h1>Visita</h1><span id=\"HtmPhCtrlLuogo\">Roma</span><div id=\"HtmPhCtrl_Data\">15/03/2010</div>"
						+ "<div id=\"HtmPhCtrl_Content\"><p>Il Ministro.</p><p>Dopo.</p></div>");
		// Paragraphs are separated by a blank line and the second starts with a space; the word
		// count 3 counts both paragraphs.
		has(xml, "<links_link:lang_en>http://www.esteri.it/MAE/EN/Sala_Stampa/x.htm</links_link:lang_en>", "<date>15/03/2010</date>",
				"<georef>Roma</georef>", "<title>Visita</title>", "<wordnum>3</wordnum>", "<content>Il Ministro.\n\n Dopo.</content>");
	}
}
