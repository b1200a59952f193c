/*
 * Reads a news article page. Spans whose id ends in "Title", "Date" or "Details" give the title, a
 * reformatted date and the body. The first form with an action attribute gives a link to the other
 * language version, made by switching its Lng parameter. getHeader cleans the body and stores it
 * with the input length, and getBody returns it only for an input of the same length.
 */
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class PetraParser {
	String content = null;
	static String url = null;
	int sblen = 0;
	/**
	 * The date span is parsed with this day-first pattern and rewritten with dateformatter as
	 * year-month-day plus seconds.
	 */
	java.text.SimpleDateFormat enformatter = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.ENGLISH);
	java.text.SimpleDateFormat arformatter = new java.text.SimpleDateFormat("HH:mm dd/MM/yyyy",Locale.ENGLISH);
	java.text.SimpleDateFormat dateformatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

	public Map getHeader(String url, String sb) {
		this.url = url;
		return getHeader(sb);
	}

	public String getBody(String url, String sb) {
		return getBody(sb);
	}

	public Map getHeader(String sb) {
		Map mapValues = new HashMap();
		content = "";
		sblen = 0;
		if (sb == null) return null;
		sblen = sb.length();
		Element el = null;

		try {
			// Only the exact lowercase "<br>" is replaced; the marker becomes a newline in the
			// body.
			Source source = new Source(sb.replaceAll("<br>", "__BR__"));
			String attr = "";
			String date = "";
			List els = source.getAllElements("span");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("id");
					if (attr != null) {
						if(attr.endsWith("Title")){
							mapValues.put("title", el.getTextExtractor().toString());
						}else
						if(attr.endsWith("Date")) {
							// The character class removes every "[", "]" and "|", so "[text]"
							// becomes "text". If parsing fails, this cleaned text is stored as it
							// is.
							date = el.getTextExtractor().toString().replaceAll("[\\[|\\]]", "");
							try {
								Date time = enformatter.parse(date);
								date = dateformatter.format(time);
							} catch(ParseException pe){}
							mapValues.put("date", date);
						}else
						if(attr.endsWith("Details")){
							// A later "Details" span overwrites an earlier one.
							content = el.getTextExtractor().toString().replaceAll("__BR__", "\n");
						}
					}
				}
			}

			els = source.getAllElements("form");
			if (els != null ) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("action");
					if (attr != null) {
						// An action with "Lng=1" is rewritten to "Lng=0" and stored under the
						// Arabic key. Any other action has its first "Lng=0" changed to "Lng=1"
						// and is stored under the English key. Only the first form with an action
						// is used.
						String linkey = "links/link:lang=ar";
						if(attr.contains("Lng=1")) attr = attr.replaceFirst("Lng=1", "Lng=0");
						else {
							linkey = "links/link:lang=en";
							attr = attr.replaceFirst("Lng=0", "Lng=1");
						}
						// Relative article paths are made absolute on the site host.
						if(attr.startsWith("Artical.aspx")) attr = "http://petra.gov.jo/"+attr;
						mapValues.put(linkey, attr);
						break;
					}
				}
			}

			content = content.trim();
			// Without DOTALL, ".+$" cannot cross a newline, so this removes a "--(" tail only when
			// it sits on the last line of the text.
			content = content.replaceAll("\\s*--\\(.+$", "");
			// Removes each "//Petra// ON" marker and the rest of its line.
			content = content.replaceAll("\\s*//Petra// ON.*", "");
		}catch(Exception e){
			e.printStackTrace();
			if(el!=null) System.err.println("WARNING! Header parsing error (tag: "+el.getName()+")");
			else System.err.println("WARNING! Header parsing error.");
		}
		return mapValues;
	}

	public String getBody(String sb) {
		if (content == null || sblen != sb.length()) return "Parsing ERROR!";
		// A body that is empty or holds no word characters, such as "-- ...", gives null instead
		// of text.
		if(content.length()==0 || content.matches("[^\\w]+")) return null;
		return content;
	}
}
