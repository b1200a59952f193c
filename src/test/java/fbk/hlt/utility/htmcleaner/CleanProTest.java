/*
 * Feeds one news page, with a menu, an article, a list of related links and a footer, to both
 * parsers. Html2Text must return every visible text block on its own line, dropping the style, the
 * script and the HTML comment. Html2RelevantText must keep only the heading, the date line and the
 * article paragraphs. Both build the same header fields from the title, the meta description and
 * the lang attribute.
 */
package fbk.hlt.utility.htmcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fbk.hlt.web.Html2RelevantText;
import fbk.hlt.web.Html2Text;

import org.junit.Test;

/**
 * CleanPro through the parsers that WebParser runs: Html2Text (all visible text) and
 * Html2RelevantText (the article only).
 */
public class CleanProTest {

	static final String ARTICLE1 = "The new bridge over the harbour was opened on Monday by the mayor, after three years of work.";
	static final String ARTICLE2 = "Engineers say that it is the longest bridge in the region, and that it will carry thousands of cars every day.";
	/**
	 * The second paragraph has a link around part of its text; both parsers must still return it
	 * as a single line equal to ARTICLE2.
	 */
	static final String PAGE = "<!DOCTYPE html><html lang=\"en\"><head><title>Harbour news</title><meta name=\"Description\" content=\"Local news\">"
			+ "<style>p { color: red; }</style><script>var secret = 'script text';</script></head><body>"
			+ "<div id=\"menu\"><ul><li><a href=\"/\">Home</a></li><li><a href=\"/world\">World</a></li></ul></div>"
			+ "<div id=\"main\"><h1>New bridge opens</h1><!-- a comment --><div class=\"article\">"
			+ "<p>12 May 2024</p><p>" + ARTICLE1 + "</p>"
			+ "<p>" + ARTICLE2.replace("thousands of cars", "<a href=\"/traffic\">thousands of cars</a>") + "</p></div>"
			+ "<div class=\"related\"><ul><li><a href=\"/a\">Old bridge closed</a></li><li><a href=\"/b\">Harbour works begin</a></li></ul></div></div>"
			+ "<footer><p>This site is run by the city and all of the texts are free to use for any purpose.</p>"
			+ "<a href=\"/privacy\">Privacy</a> | Copyright &copy; 2024</footer></body></html>";

	@Test
	public void html2TextGivesAllVisibleText() {
		Html2Text parser = new Html2Text();
		assertEquals("{head_title=Harbour news, meta_description=Local news, html_lang=en}",
				parser.getHeader("http://example.org/", PAGE).toString());
		String body = parser.getBody("http://example.org/", PAGE);
		// Each block ends with a newline, and the &copy; entity comes out as the character U+00A9.
		assertEquals("Home\nWorld\nNew bridge opens\n12 May 2024\n" + ARTICLE1 + "\n" + ARTICLE2 + "\n"
				+ "Old bridge closed\nHarbour works begin\n"
				+ "This site is run by the city and all of the texts are free to use for any purpose.\n"
				+ "Privacy | Copyright \u00a9 2024\n", body);
		// a meta tag without content gives no field
		assertEquals("{head_title=T}", parser.getHeader("http://example.org/", "<title>T</title><meta name=\"keywords\">").toString());
	}

	@Test
	public void html2RelevantTextKeepsTheArticleOnly() {
		Html2RelevantText parser = new Html2RelevantText();
		assertEquals("Harbour news", parser.getHeader("http://example.org/", PAGE).get("head_title"));
		assertEquals("{head_title=T}", parser.getHeader("http://example.org/", "<title>T</title><meta name=\"keywords\">").toString());
		// the heading before the article and the short date line beside it stay; the menu, the
		// link list and the footer go
		assertEquals("New bridge opens\n12 May 2024\n" + ARTICLE1 + "\n" + ARTICLE2 + "\n",
				parser.getBody("http://example.org/", PAGE));
		// A paragraph made almost entirely of one link counts as no article, so the body is empty.
		assertEquals("", parser.getBody("http://example.org/", "<p>Home <a href=\"/\">Back to the start of the site and all of the news of the day</a></p>"));
	}

	@Test
	public void languageChoosesTheStopWords() {
		String it = "Il consiglio comunale ha approvato ieri sera il nuovo piano per la mobilit&agrave; della citt&agrave;, con il voto della maggioranza.";
		String page = "<html><body><div><p>" + it + "</p></div></body></html>";
		Html2RelevantText parser = new Html2RelevantText("en");
		// Under the English stop words the Italian sentence is dropped; setting the language to
		// Italian on the same parser keeps it.
		assertEquals("", parser.getBody(page));
		parser.setLanguage("it");
		assertTrue(parser.getBody(page).startsWith("Il consiglio comunale ha approvato"));
		// with no language, the stop words of every listed language count
		assertFalse(new Html2RelevantText().getBody(page).isEmpty());
	}
}
