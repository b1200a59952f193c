/*
 * Extracts page metadata and main text from an HTML string. getHeader collects keyword and
 * description meta values plus the title into an ordered map, and getBody returns the text
 * CleanPro judges relevant for the language set on it. The url parameters of the two-argument
 * forms are ignored.
 */
package fbk.hlt.web;

import fbk.hlt.utility.htmcleaner.CleanPro;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

public class Html2RelevantText implements WebPageInterface {
	CleanPro cpro;

	public Html2RelevantText() {
		cpro = new CleanPro();
	}

	public Html2RelevantText(String lang) {
		cpro = new CleanPro(lang);
	}

	public void setLanguage(String lang) {
		cpro.setLanguage(lang);
	}

	public LinkedHashMap getHeader(String url, String sb) {

		return getHeader(sb);
	}

	public String getBody(String url, String html) {
		return this.getBody(html);
	}

	@SuppressWarnings("unchecked")
	public LinkedHashMap getHeader(String html) {
		LinkedHashMap mapValues = new LinkedHashMap(); // return value
		Element el = null;
		Source source = new Source(html);

		/* META */
		List els = source.getAllElements(HTMLElementName.META);
		if (els != null) {
			for (int l = 0; l < els.size(); l++) {
				el = (Element) els.get(l);
				String attr = el.getAttributeValue("http-equiv");
				// http-equiv takes precedence over name when both are present.
				if (attr == null) {
					attr = el.getAttributeValue("name");
				}
				if (attr != null) {
					// contains is case-sensitive, so a "Keywords" name does not match. Content
					// such as "{title}" is dropped while "{1}" is kept, since the braces must hold
					// no digit.
					if (attr.contains("keyword") || attr.contains("description")) {
						// skip content containing unresolved template placeholders
						if (el.getAttributeValue("content") != null && !el.getAttributeValue("content").matches(".*\\{[^\\d]+\\}.*"))
							mapValues.put("meta_" + attr.toLowerCase(), el.getAttributeValue("content"));
					}
				}
			}
		}

		/* TITLE */

		els = source.getAllElements(HTMLElementName.TITLE);
		if (els != null && els.size() > 0) {
			el = (Element) els.get(0);
			mapValues.put("head_title", el.getTextExtractor().toString());
		}
		return mapValues;
	}

	public String getBody(String html) {
		// A null result from CleanPro becomes an empty string.
		StringBuffer sb = cpro.getRelevantText(html);
		if (sb != null)
			return sb.toString();
		else
			return "";

	}

}
