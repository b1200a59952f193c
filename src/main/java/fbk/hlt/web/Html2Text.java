/*
 * Turns an HTML string into header fields and full text. getHeader maps the title, meta
 * name/content pairs and the html lang attribute, and getBody returns all the text CleanPro
 * extracts. The url arguments of the two-argument methods are not used.
 */
package fbk.hlt.web;

import fbk.hlt.utility.htmcleaner.CleanPro;

import java.util.LinkedHashMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

public class Html2Text implements WebPageInterface {
	CleanPro cpro;

	public Html2Text() {
		cpro = new CleanPro();
	}

	public Html2Text(String lang) {
		cpro = new CleanPro(lang);
	}

	public LinkedHashMap getHeader(String url, String sb) {

		return getHeader(sb);
	}

	public String getBody(String url, String html) {
		return this.getBody(html);
	}

	public LinkedHashMap getHeader(String html) {
		LinkedHashMap mapValues = new LinkedHashMap(); // return value

		Source source = new Source(html);

		/* TITLE */
		Element el = source.getNextElement(0, HTMLElementName.TITLE);

		// Meta tags are scanned only when the page has a title element; without one the map can
		// hold at most html_lang.
		if (el != null) {
			mapValues.put("head_title", el.getTextExtractor().toString());

			/* META */

			StartTag startTag;
			// Each pass resumes at the end of the last meta start tag found and stops when none
			// remain.
			for (int pos = 0; pos < source.length(); pos = startTag.getEnd()) {
				startTag = source.getNextStartTag(pos, "meta");
				if (startTag == null)
					break;
				// Keys are lowercased names, and a repeated name overwrites the earlier value.
				if (startTag.getName().equals("meta")) {
					// Only tags with a name attribute count, so http-equiv metas are skipped.
					String name = startTag.getAttributeValue("name");
					if (name != null)
						// skip content containing unresolved template placeholders
						if (startTag.getAttributeValue("content") != null && !startTag.getAttributeValue("content").matches(
								".*\\{[^\\d]+\\}.*"))
							mapValues.put("meta_" + name.toLowerCase(), startTag
									.getAttributeValue("content"));

				}
			}
			/* END META */
		}
		// Looked up from the start of the source, whether or not a title was found.
		el = source.getNextElement(0, "html");
		if (el != null)
			if (el.getAttributeValue("lang") != null)
				mapValues.put("html_lang", el.getAttributeValue("lang"));

		return mapValues;
	}

	public String getBody(String html) {
		String sb = cpro.getAllText(html);
		if (sb != null)
			return sb;
		else
			return "";
	}

}
