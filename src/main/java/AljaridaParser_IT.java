/*
 * Reads an article page with the Jericho parser. getHeader returns the date, abstract and title as
 * a map and keeps the joined text columns plus the page length in fields. getBody hands back that
 * saved text when it is given a page of the same length, so the two calls must be made in that
 * order.
 */
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class AljaridaParser_IT {

	private String url = null;
	private String content = null;
	int sblen = 0;
	/**
	 * Any div whose class contains this fragment is treated as a text column. Its text is joined
	 * into the body with a blank line after each.
	 */
	String langtag = "span-10";
	
	public Map getHeader(String url, String html) {
		return getHeader(html);
	}

	public String getBody(String url, String html) {
		return getBody(html);
	}

	public Map getHeader(String html) {
		content = "";
		sblen = 0;
		if(html == null) return null;
		sblen = html.length();
		final LinkedHashMap<String, String> mapValues = new LinkedHashMap<String, String>();
		Element el = null;
		// Line breaks become a marker before parsing, so they survive text extraction and are
		// turned into newlines in the body and into spaces in the title and abstract.
		final Source source = new Source(html.replaceAll("<br \\/>", "__BR__"));
		source.fullSequentialParse();
		List els = null;
		
		els = source.getAllElements("span");
		if(els != null) {
			for(int l=0; l<els.size(); l++) {
				el = (Element) els.get(l);
				String attr = el.getAttributeValue("class");
				if(attr != null && attr.equalsIgnoreCase("data")) {
					// A later span with the same class overwrites an earlier date.
					mapValues.put("data", el.getTextExtractor().toString());
				}
			}
		}
		
		els = source.getAllElements("div");
		if(els != null && els.size() > 0) {
			for(int l=0; l<els.size(); l++) {
				el = (Element) els.get(l);
				String attr = el.getAttributeValue("class");
				if(attr != null && attr.contains(langtag)) {
					content += el.getTextExtractor().toString().replaceAll("__BR__", "\n") + "\n\n";
					Element parentEl = el.getParentElement();
					attr = parentEl.getAttributeValue("class");
					// Only the parent's class tells abstract from title. Columns with any other
					// parent add body text only.
					if(attr != null && attr.contains("abstract")) {
						mapValues.put("abstract", el.getTextExtractor().toString().replaceAll("__BR__", " "));
					}
					else if(attr != null && attr.contains("titolo")) {
						mapValues.put("title", el.getTextExtractor().toString().replaceAll("__BR__", " "));
					}
				}
			}
		}

		return mapValues;
	}


	public String getBody(String html) {
		// A length mismatch with the last parsed page returns the error string instead of text.
		if(content != null && sblen == html.length()) {
			// Without (?U), \w covers ASCII only, so text made only of accented or other non-ASCII
			// letters comes back as an empty body.
			if(content.length() == 0 || content.matches("[^\\w]+")) return "";
			return content;
		}
		return "Parsing ERROR!";
	}
}
