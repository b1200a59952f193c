/*
 * Pulls a small header map and a marked-up plain-text body out of an HTML page with the Jericho
 * parser. The two-argument interface methods store the page URL in the url field and then delegate
 * to the one-argument versions, which use the URL only in warning messages. getHeader takes "doc"
 * from td cells and "title" from p elements with class contents. getBody walks every element in
 * document order and appends text with SECTION, TITLE and MESSAGE markers. Both methods catch any
 * exception, print a warning naming the last element visited, and return what was collected up to
 * that point.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Europarl implements WebPageInterface {

	/**
	 * Set by the two-argument methods and read only by the warnings, so a direct call to a
	 * one-argument method reports the previous or empty URL.
	 */
	private String url="";
	
	@Override
	public LinkedHashMap getHeader(String url, String html) {
		this.url=url;
		return getHeader(html);
	}

	@Override
	public String getBody(String url, String html) {
		this.url=url;
		return getBody(html);
	}
	
	
	public LinkedHashMap getHeader(String html) {

		LinkedHashMap mapValues = new LinkedHashMap();
		// Declared outside the try so the catch block can name the element that was being
		// processed when parsing failed.
		Element el = null;
		String attr = "";
		try {

			Source source = new Source(html);
			List els = source.getAllElements("td");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("class");
					if (attr != null && el.getAttributeValue("doc_title") != null) {
						// A td with a class and a doc_title attribute gives "doc"; the last such
						// cell wins.
						mapValues.put("doc", el.getAttributeValue("doc_title"));
					}
				}
			}
			els = source.getAllElements("p");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("class");
					// Class is compared case-insensitively, and each match overwrites "title", so
					// the last contents paragraph wins.
					if (attr != null) {
						if (attr.equalsIgnoreCase("contents")) {
							mapValues.put("title", el.getTextExtractor()
									.toString());
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (el != null) {
				System.err.println("WARNING! Header parsing error (tag: "
						+ el.getName() + " " + url);
			} else {
				System.err.println("WARNING! Header parsing error " + url);
			}
		}
		return mapValues;
	}

	public String getBody(String html) {

		Format format = Format.getPrettyFormat();
		format.setEncoding("UTF");
		XMLOutputter xmlOutputter = new XMLOutputter(format);

		String content = "";
		Element el = null;
		String attr = "";

		org.jdom.Element elsec = new org.jdom.Element("sections");

		try {
			Source source = new Source(html);
			// Every element in document order, nested ones included, so the text of a parent and
			// of its children can both be appended.
			List els = source.getAllElements();

			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("align");

					// Centered elements become section headings only when their text is longer
					// than two characters: "I." (2 chars) is dropped, "II." is kept.
					if (attr != null && attr.equalsIgnoreCase("center")) {
						if (el.getTextExtractor().toString().length() > 2) {

							content += "# SECTION: "
								+ el.getTextExtractor().toString()
								+ "\n\n";
						}
					} else {
						// The class test is reached only for elements without align=center.
						attr = el.getAttributeValue("class");
						if (attr != null) {
							if (attr.equalsIgnoreCase("doc_title")) {
								content += "\n# TITLE: "
										+ el.getTextExtractor().toString()
										+ "\n";
							} else if (attr.equalsIgnoreCase("contents")) {
								content += el.getTextExtractor().toString()
										+ "\n";
							} else if (attr
									.equalsIgnoreCase("photoframe_blue")) {
								// Only the marker is written; the text of this element is not
								// appended, so what follows the marker comes from later elements.
								content += "\n# MESSAGE: ";
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (el != null) {
				System.err.println("WARNING! Header parsing error (tag: "
						+ el.getName() + " " + url);
			} else {
				System.err.println("WARNING! Header parsing error " + url);
			}
		}

		// After an exception this holds the partial text built before it.
		return content;
	}

}
