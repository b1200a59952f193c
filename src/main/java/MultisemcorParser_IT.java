/*
 * Collects the Italian side of a parallel-text page. The text of each table cell whose class
 * contains "italian" is appended to the body, each cell preceded by a blank line. The first italic
 * element gives the title and the English link entry. getHeader must run first; getBody only hands
 * back what getHeader stored.
 */
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class MultisemcorParser_IT {
	String content = null;
	/**
	 * Static and shared by every instance; nothing in this class reads it.
	 */
	static String url = null;
	int sblen = 0;

	public Map getHeader(String url, String sb) {
		this.url = url;
		return getHeader(sb);
	}

	public String getBody(String url, String sb) {
		return getBody(sb);
	}

	public Map getHeader(String sb){
		Map mapValues = new LinkedHashMap();
		content = "";
		sblen = 0;
		if (sb == null) return null;
		sblen = sb.length();
		Element el = null;
		try {
			Source source = new Source(sb);

			List els = source.getAllElements("td");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if (attr != null) {
						if (attr.contains("italian")) {
							// Each "á" together with the whitespace around it becomes a single
							// space.
							content += "\n\n"+el.getTextExtractor().toString().replaceAll("\\s*á\\s*", " ");
						}
					}
				}
			}
			els = source.getAllElements("i");
			if (els != null && els.size()>0) {
				el = (Element) els.get(0);
				mapValues.put("title", el.getTextExtractor().toString());
				// The value stored is the italic text itself, not a URL.
				mapValues.put("links/link:lang=en", el.getTextExtractor().toString());
			}
			mapValues.put("language", "it");

		}catch(Exception e){
			e.printStackTrace();
			if(el!=null) System.err.println("WARNING! Header parsing error (tag: "+el.getName()+")");
			else System.err.println("WARNING! Header parsing error.");
		}

		return mapValues;
	}

	/**
	 * Returns "Parsing ERROR!" when the input length differs from the one getHeader recorded,
	 * including when getHeader got null and left sblen at 0.
	 */
	public String getBody(String sb) {
		if(content==null || sblen!=sb.length()) {
			return "Parsing ERROR!";
		}else{
			if(content.length()==0) return  "";
			else return content;
		}
	}
}
