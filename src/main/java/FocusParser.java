/*
 * Extracts keywords, title and description, plus a plain-text body, from an HTML article page by
 * matching a, span, td and p elements on id and class substrings. The interface methods ignore the
 * URL and delegate to the one-argument versions, so there is no instance state and calls may come
 * in any order. getHeader stops at the first description it finds, so later spans cannot change
 * the map. getBody swaps line-break tags for a placeholder before parsing and turns it back into
 * blank lines afterwards.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class FocusParser implements WebPageInterface {

	public LinkedHashMap getHeader(String html) {

		LinkedHashMap mapValues = new LinkedHashMap();
		boolean emptynews = true;
		Element el = null;
		try {
			Source source = new Source(html);
			// Tag links are anchors whose id contains Tags1_ContentTags and whose href is longer
			// than one character; each distinct text is kept once, in first-seen order.
			List els = source.getAllElements("a");
			List keywords = new ArrayList();
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("id");
					String attrhref = el.getAttributeValue("href");
					if (attr != null) {
						if (attr.contains("Tags1_ContentTags")) {
							if (attrhref != null) {
								if (attrhref.length() > 1) {
									if (!keywords.contains(el
											.getTextExtractor().toString()))
										keywords.add(el.getTextExtractor()
												.toString());
								}
							}
						}
					}
				}
				// The list's toString gives "[a, b]"; stripping the leading and trailing bracket
				// leaves "a, b". The key is set even when no tag was found, with an empty string.
				mapValues.put(
						"keywords",
						keywords.toString()
								.replaceFirst("^\\[", "")
								.replaceAll("\\]$", ""));
			}

			els = source.getAllElements("span");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if (attr != null) {
						// Case-insensitive substring match; a later titolo span overwrites an
						// earlier title.
						if (attr.toLowerCase().contains("titolo")) {
							mapValues.put("title", el.getTextExtractor()
									.toString());
						} else if (attr.toLowerCase().contains("sommario")) {
							mapValues.put("description",
									el.getTextExtractor().toString());
							// Returning here ends the scan, so spans after the first summary are
							// never examined.
							return mapValues;
						}
					}
					attr = el.getAttributeValue("id");
					if (attr != null) {
						if (attr.toLowerCase().contains("descrizione")) {
							// For a span whose id contains descrizione, the description is the
							// text of its first em child; with no em the scan goes on.
							List em = el.getAllElements("em");
							if (em != null) {
								if (em.size() > 0) {
									el = (Element) em.get(0);
									mapValues.put("description", el
											.getTextExtractor().toString());
									return mapValues;
								}
							}
						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (el != null) {
				System.err.println("WARNING! Header parsing error (tag: "
						+ el.getName() + ")");
			} else {
				System.err.println("WARNING! Header parsing error.");
			}
		}
		return mapValues;
	}

	public String getBody(String html) {

		try {
			// br, br/ and br / tags become a marker before parsing so the line breaks survive text
			// extraction; the marker is later turned into a blank line.
			Source source = new Source(html.replaceAll("<br\\s*/*>", "__BR__"));

			// Output order is all matching spans, then td captions, then paragraphs, whatever
			// their positions in the page.
			List els = source.getAllElements("span");

			Element el = null;

			StringBuffer content = new StringBuffer();

			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					// A span that passes both the id test and the class test below has its text
					// appended twice.
					String attr = el.getAttributeValue("id");
					if (attr != null) {
						if (attr.toLowerCase().contains("descrizione")
								|| attr.toLowerCase().contains("didascalia")) {
							content.append(
									el.getTextExtractor().toString().replaceAll(
											"__BR__", "\n\n")).append("\n");
						}
					}
					attr = el.getAttributeValue("class");
					if (attr != null) {
						if (attr.toLowerCase().contains("sommario")) {
							content.append(
									el.getTextExtractor().toString().replaceAll(
											"__BR__", "\n\n")).append("\n");
						}
					}

				}
			}

			els = source.getAllElements("td");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if (attr != null) {
						if (attr.toLowerCase().contains("didascalia")) {
							content.append(
									el.getTextExtractor().toString().replaceAll(
											"__BR__", "\n\n")).append("\n");
						}
					}

				}
			}
		

			els = source.getAllElements("p");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					String line = el.getTextExtractor().toString();
					// Paragraphs whose whole text is in parentheses, such as " (photo credit) ",
					// are skipped.
					if (!line.matches("\\s*\\(.+\\)\\s*"))
						content.append(
								line.replaceAll("__BR__", "\n\n"))
								.append("\n");
				}
			}

			return content.toString();

		} catch (Exception e) {
			e.printStackTrace();
			// Any parsing failure yields null rather than partial text.
			return null;
		}
	}

	@Override
	public LinkedHashMap getHeader(String url, String html) {
		return getHeader(html);
	}

	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}

}
