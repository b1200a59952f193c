/*
 * Pulls links and encoding information out of HTML, from a file named at construction or from
 * strings passed to static methods. getLinks(String) returns frame sources when there are any;
 * otherwise it gathers anchor hrefs, the text after LINK elements and quoted paths inside scripts.
 * Values that hold a quote or a pipe go through addJavascriptLinks. guessEncoding tries the
 * encoding the parser finds in the markup and falls back to a byte-level guess.
 */
package fbk.hlt.web;

import fbk.hlt.utility.encoding.CharsetToolkit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

public class HtmlFile {

	String file;
	private static CharsetToolkit chToolkit;
	/**
	 * Used to reject candidate links that contain any whitespace.
	 */
	private static Pattern spacePattern = Pattern.compile("\\s");

	public HtmlFile(String filepath) {
		file = filepath;
	}

	/**
	 * Returns a list with the anchor elements of the html file
	 */
	public List getHref() {
		FileInputStream fi;
		List result = null;
		try {
			fi = new FileInputStream(file);
			Source source = new Source(fi);
			// On an IO failure the stack trace is printed and null is returned.
			result = source.getAllElements(HTMLElementName.A);
			fi.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String getBase(String sb) {
		if (sb != null) {
			Source source = new Source(sb);
			Element el = source.getNextElement(0, HTMLElementName.BASE);
			if (el != null) {
				return el.getAttributeValue("href");
			}
		}
		return null;
	}

	public static List getLinks(List elements) {
		try {
			if (elements == null)
				return null;
			List<String> hrefs = new ArrayList<String>();
			for (int i = 0; i < elements.size(); i++) {
				Element el = (Element) elements.get(i);

				String url = el.getAttributeValue("href");
				if (url == null) {
					url = el.getAttributeValue("src");
				}
				// The class ['|\"] matches a single quote, a pipe or a double quote, so such
				// values are searched for quoted paths instead of being kept whole.
				if (url.matches(".*['|\"]+.*")) {
					addJavascriptLinks(hrefs, url);
				} else {

					hrefs.add(url);
				}

			}
			return hrefs;
		} catch (Exception e) {
			// Any exception in the loop is printed and makes the result null, discarding links
			// already gathered.
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static List<String> getLinks(String sb) {
		if (sb != null) {
			List<String> hrefs = new ArrayList<String>();
			Source source = new Source(sb);
			List hrefsEls = source.getAllElements(HTMLElementName.FRAME);
			// When the page has frames, only their href or src values are returned, and anchors,
			// LINK text and scripts are not read.
			if (hrefsEls.size() > 0) {
				for (int h = 0; h < hrefsEls.size(); h++) {
					Element el = (Element) hrefsEls.get(h);
					String href = el.getAttributeValue("href");
					if (href == null) {
						href = el.getAttributeValue("src");
					}
					if (href != null) {
						if (href.contains("#")) {
							// Cuts from the last #, so "page.html#top" becomes "page.html" and
							// "#top" becomes an empty string.
							href = href.substring(0, href.lastIndexOf("#"));
						}
						if (href.matches(".*['|\"]+.*")) {
							addJavascriptLinks(hrefs, href);
						} else {

							hrefs.add(href.trim());
						}
					}
				}
				return hrefs;
			} else {

				hrefsEls = source.getAllElements(HTMLElementName.A);
				if (hrefsEls.size() > 0) {
					for (int h = 0; h < hrefsEls.size(); h++) {
						Element el = (Element) hrefsEls.get(h);
						String href = el.getAttributeValue("href");
						if (href != null) {
							if (href.contains("#")) {
								href = href.substring(0, href.lastIndexOf("#"));
							}
							if (href.matches(".*['|\"]+.*")) {
								addJavascriptLinks(hrefs, href);
							} else {

								hrefs.add(href.trim());
							}
						}
					}
				}

				hrefsEls = source.getAllElements("LINK");
				if (hrefsEls.size() > 0) {
					for (int h = 0; h < hrefsEls.size(); h++) {
						Element el = (Element) hrefsEls.get(h);
						if (el != null) {
							// Takes the raw text between the end of each LINK element and the next
							// '<' as the link.
							String href = sb.substring(el.getEnd(), sb.indexOf(
									"<", el.getEnd()));
							if (href.contains("#")) {
								href = href.substring(0, href.lastIndexOf("#"));
							}
							if (href.matches(".*['|\"]+.*")) {
								addJavascriptLinks(hrefs, href);
							} else {

								hrefs.add(href.trim());
							}
						}
					}
				}
				List scripts = source.getAllElements(HTMLElementName.SCRIPT);
				if (scripts.size() > 0) {
					for (int i = 0; i < scripts.size(); i++) {
						Element el = (Element) scripts.get(i);
						if (el != null) {
							// Tag markup is stripped with two regex replacements before the
							// remaining script text is scanned for quoted paths.
							addJavascriptLinks(hrefs, el
									.toString().replaceFirst("<.+>", "")
									.replaceFirst("</.+>", ""));
						}
					}

				}

			}
			return hrefs;
		}
		return null;
	}

	private static void addJavascriptLinks(List<String> hrefs, String script) {
		if (script.length() <= 0)
			return;
		// Splits on quotes and pipes; for example, location.href='/news/a.html'; gives three
		// pieces, and only /news/a.html passes the filters below.
		String[] istr = script.split("['|\"]");

		for (int s = 0; s < istr.length; s++) {
			// A piece is kept only if it has no whitespace, contains a slash, does not mention
			// javascript or a .js or /js sequence, and URI.create accepts it; pieces that
			// URI.create rejects are skipped silently.
			Matcher myMatcher = spacePattern.matcher(istr[s]); // Check for
			// spaces
			if (!myMatcher.find() && istr[s].contains("/")
					&& !istr[s].contains("javascript")
					&& !istr[s].matches(".*[\\.|\\/]js.*")) {
				try {
					URI.create(istr[s].trim());
					hrefs.add(istr[s].trim());
				} catch (Exception e) {

				}

			}
		}

	}

	public static List getElement(String sb, String tag) {
		if (sb != null) {
			Source source = new Source(sb);
			return source.getAllElements(tag);
		}
		return null;
	}

	public static String guessEncoding(byte[] bynaryText) {
		String encoding;
		String html = new String(bynaryText);
		Source source;
		if (!html.matches("^\\s+<")) {
			source = new Source("<html>" + html + "</html>");
		} else {
			source = new Source(html);
		}
		encoding = source.getEncoding();

		if (encoding != null && !encoding.trim().equals("")) {
			// discard encodings the JVM does not support
			try {
				// Decoding a test string checks that the JVM supports the declared name; if it
				// does not, the toolkit guess below is used.
				new String("test".getBytes(), encoding);
			} catch (UnsupportedEncodingException e1) {
				encoding = null;
			}
		}

		if (encoding == null || encoding.trim().equals("")) {
			chToolkit = new CharsetToolkit(bynaryText, null);
			// Returns the name of the guessed Charset, or null when the toolkit offers none.
			Charset enc = chToolkit.guessEncoding();
			if (enc == null) {
				encoding = null;
			} else {
				encoding = enc.toString();
			}
		}
		return encoding;
	}

	public static void main(String[] args) {

		HtmlFile html = new HtmlFile(args[0]);
		List anchors = html.getHref();
		for (int i = 0; i < anchors.size(); i++) {
			Element el = (Element) anchors.get(i);

			System.err.println(el.getAttributeValue("href"));
		}
	}

}
