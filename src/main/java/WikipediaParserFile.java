import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Extract the main body (and some other features) on a Wikipedia page (file only).
 *
 */

public class WikipediaParserFile {
	/**
	 * Set by the two-argument methods; nothing in this class reads it back.
	 */
	private String   url         = null;
	private String   content     = null;
	int      sblen			 = 0;

	/**
	 * Get the header values of a page.
	 *
	 * @param wsite  the page url
	 * @param s      string to parse
	 * 
	 * @return HashMap of values
	 * <br>- image
	 */
	public Map getHeader(String wsite, String s) {

		this.url = wsite;

		return getHeader(s);
	}


	/**
	 * Return the body of a Wikipedia page.
	 *
	 * @param wsite   the page url
	 * @param s       string to parse
	 * 
	 * @return the  body p
	 */
	public String getBody(String wsite, String s) {

		this.url = wsite;

		return getBody(s);
	}

	/**
	 * Get the header values of a page.
	 *
	 * @param html string to parse
	 * @return HashMap values
	 * <br>- image
	 */
	public Map getHeader(String html) {
		Source         source = null;
		Element        el  = null;
		String         attr = null;
		List           els = null;

		// Both fields are reset before the null check, so a null input leaves content empty and
		// sblen at 0. Otherwise sblen holds the input length.
		content  = "";
		sblen    = 0;
		if (html == null)
			return null;
		sblen    = html.length();

		LinkedHashMap  mapValues = new LinkedHashMap();

		source = new Source(html);

		els = source.getAllElements("div");
		if (els != null && els.size() > 0) {

			// Only the direct children of the first div with class fullImageLink are searched. The
			// first href found becomes "image" and ends the whole scan through L1.
			L1: for (int i = 0; i < els.size(); i++) {
				el = (Element) els.get(i);
				attr = el.getAttributeValue("class");

				if (attr != null && attr.equalsIgnoreCase("fullImageLink")) {

					List<Element> celems = el.getChildElements();
					for (Iterator iterator2 = celems.iterator(); iterator2.hasNext();) {
						Element e = (Element) iterator2.next();

						attr = e.getAttributeValue("href");
						if (attr != null) {
							System.err.print(attr + "\t");
							mapValues.put("image", attr);
							break L1;
						}
					}
					/* only the first matching div is examined */
					break;
				}
			}
		}

		// The text of the first h1 is appended to the fixed prefix as is, without URL encoding.
		el = source.getNextElement(0, "h1");
		if (el != null)
			mapValues.put("wikipage-utf8", "http://it.wikipedia.org/wiki/"+el.getTextExtractor().toString());


		els = source.getAllElements("li");
		if (els != null && els.size() > 0) {

			for (int i = 0; i < els.size(); i++) {
				el = (Element) els.get(i);
				attr = el.getAttributeValue("id");

				// The first li with this id ends the method, whether or not a child href was
				// found.
				if (attr!=null && attr.equalsIgnoreCase("mw-imagepage-linkstoimage-ns0")) {
					List<Element> celems = el.getChildElements();
					for (Iterator iterator2 = celems.iterator(); iterator2.hasNext();) {
						Element e = (Element) iterator2.next();

						attr = e.getAttributeValue("href");
						if (attr != null) {
							mapValues.put("wikipage", attr);
							return mapValues;
						}
					}
					return mapValues;
				}
			}
		}

		return mapValues;
	}

	/**
	 * Return the body of a page (always empty).
	 *
	 * @param html    string to parse
	 * 
	 * @return the body
	 */
	public String getBody(String html) {

		// Always empty, whatever the input, including null.
		return "";
	}

}
