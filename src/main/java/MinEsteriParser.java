/*
 * Turns an HTML page into a header map and a plain-text body, using the Jericho parser. The header
 * holds links to the other two language versions (taken from the URL path), a date, a place, a
 * title and a word count. getHeader must run first. It stores the page URL, the body text and the
 * input length in fields, and getBody reuses that text if the input length matches. Before
 * parsing, line-break tags and closing paragraph tags become a placeholder, so paragraph breaks
 * survive text extraction and can be turned back into blank lines or spaces.
 */
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class MinEsteriParser {
	/**
	 * Body text found by getHeader or getBody; each getHeader call resets it to "" first.
	 */
	String content = null;
	/**
	 * Static, so it is shared by every instance. The one-argument getHeader reads it, so if it was
	 * never set, url.contains throws inside the try block and the map holds only "wordnum".
	 */
	static String url = null;
	/**
	 * Input length seen by the last getHeader; getBody compares it to decide whether the cached
	 * content belongs to the same page.
	 */
	int sblen = 0;

	public Map getHeader(String url, String sb) {
		this.url = url;
		return getHeader(sb);
	}

	/**
	 * The URL is ignored; only the HTML is used.
	 */
	public String getBody(String url, String sb) {
		return getBody(sb);
	}

	public Map getHeader(String sb){
		Map mapValues = new LinkedHashMap();
		content = "";
		sblen = 0;
		// On null input the method returns null, leaving content as "" and sblen as 0.
		if (sb == null) return null;
		sblen = sb.length();
		Element el = null;
		try {
			// The pattern matches <br>, <br/>, <br /> and </br>; closing </p> gets the same
			// marker, and each &nbsp; becomes a space.
			Source source = new Source(sb.replaceAll("</*br */*>", "___BR___").replaceAll("</p>", "___BR___").replaceAll("&nbsp;", " "));
			// Only the first matching path segment is swapped, so ".../MAE/IT/a.html" gives
			// ".../MAE/EN/a.html" and ".../MAE/AR/a.html". A URL with none of the three segments
			// gets no links.
			if(url.contains("/MAE/IT/")){
				mapValues.put("links/link:lang=en", url.replaceFirst("/MAE/IT/", "/MAE/EN/"));
				mapValues.put("links/link:lang=ar", url.replaceFirst("/MAE/IT/", "/MAE/AR/"));
			}else
			if(url.contains("/MAE/EN/")){
				mapValues.put("links/link:lang=it", url.replaceFirst("/MAE/EN/", "/MAE/IT/"));
				mapValues.put("links/link:lang=ar", url.replaceFirst("/MAE/EN/", "/MAE/AR/"));
			}else
			if(url.contains("/MAE/AR/")){
				mapValues.put("links/link:lang=en", url.replaceFirst("/MAE/AR/", "/MAE/EN/"));
				mapValues.put("links/link:lang=it", url.replaceFirst("/MAE/AR/", "/MAE/IT/"));
			}

			// The first content div ends the loop, so a date div placed after it is never read.
			List els = source.getAllElements("div");
			String attr = "";
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("id");
					if (attr != null) {
						if (attr.contains("HtmPhCtrl_Data") || attr.contains("HtmPhCtrlData")){
							mapValues.put("date", el.getTextExtractor().toString());
						}else
						if (attr.contains("HtmPhCtrl_Content") || attr.contains("HtmPhCtrlTesto") || attr.contains("HtmPhCtrl3")){
							content = el.getTextExtractor().toString().replaceAll("___BR___", "\n\n");
							break;
						}
					}
				}
			}

			// Spans are read after divs, so a matching span overwrites a "date" taken from a div;
			// the last match wins.
			els = source.getAllElements("span");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("id");
					if (attr != null) {
						if (attr.contains("HtmPhCtrl1") || attr.contains("HtmPhCtrlData")) {
							mapValues.put("date", el.getTextExtractor().toString().replaceAll("___BR___", " "));
						} else if (attr.contains("HtmPhCtrlLuogo")) {
							mapValues.put("georef", el.getTextExtractor().toString().replaceAll("___BR___", " "));
						}
					}
				}
			}

			els = source.getAllElements("h1");
			if (els != null && els.size()>0) {
					mapValues.put("title", ((Element)els.get(0)).getTextExtractor().toString().replaceAll("___BR___", " "));
			}


		}catch(Exception e){
			// Errors are only logged; the map keeps whatever was collected before the failure.
			e.printStackTrace();
			if(el!=null) System.err.println("WARNING! Header parsing error (tag: "+el.getName()+")");
			else System.err.println("WARNING! Header parsing error.");
		}
		// Counted even after a failure; empty content gives "0".
		mapValues.put("wordnum", String.valueOf(wordcount(content)));
		return mapValues;
	}

	/**
	 * Re-extracts when nothing is cached or the input length differs from the one getHeader saw,
	 * using the same div rules without the header fields; sb must not be null.
	 */
	public String getBody(String sb) {
		if(content==null || content.length()<=0 || sblen!=sb.length()) {
			String attr = "";
			Source source = new Source(sb.replaceAll("</*br */*>", "___BR___").replaceAll("</p>", "___BR___").replaceAll("&nbsp;", " "));
			Element el = null;
			List els = source.getAllElements("div");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("id");
					if (attr != null) {
						if (attr.contains("HtmPhCtrl_Content") || attr.contains("HtmPhCtrlTesto") || attr.contains("HtmPhCtrl3")) {
							content = el.getTextExtractor().toString().replaceAll("___BR___", "\n\n");
							break;
						}
					}
				}
			}
		}
		return content.trim();
	}

	/**
	 * Counts each switch from whitespace, or from the start of the text, to a non-whitespace
	 * character. For example, "  a bc\n d" gives 3, and null or "" gives 0.
	 */
	private static int wordcount(String text) {
		int numWords = 0;
		int index = 0;
		boolean prevWhiteSpace = true;
		if(text!=null) {
			while (index < text.length()) {
				char c = text.charAt(index++);
				boolean currWhiteSpace = Character.isWhitespace(c);
				if (prevWhiteSpace && !currWhiteSpace) {
					numWords++;
				}
				prevWhiteSpace = currWhiteSpace;
			}
		}
		return numWords;
	}

}
