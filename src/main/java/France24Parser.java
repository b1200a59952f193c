/*
 * Extracts metadata and article text from an HTML page; getHeader does all the parsing and getBody
 * only returns text cached by it. getHeader fills the content field from the og:title meta tag and
 * the intro and main-text divs, and records the HTML length in sblen. getBody hands that text back
 * only when given HTML of the same length, so getHeader must run first on the same page. The url
 * field is static and so shared by every instance.
 */
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class France24Parser {

	String content = null;
	static String url = null;
	/**
	 * Length of the HTML last given to getHeader; getBody compares it as a quick check that it is
	 * asked about the same page.
	 */
	int sblen = 0;

	public Map getHeader(String url, String html) {
		France24Parser.url = url;
		return getHeader(html);
	}

	public String getBody(String url, String html) {
		France24Parser.url = url;
		return getBody(html);
	}

	public Map getHeader(String html) {

		Map mapValues = new LinkedHashMap();
		content = "";
		sblen = 0;

		if (html==null)
			return null;
		sblen = html.length();
		try {
			// Non-breaking spaces become plain spaces and br tags become a marker that getBody
			// later turns into a blank line.
			Source source = new Source(html.replaceAll("&nbsp;", " ")
					.replaceAll("<br */*>", "___BR___"));
			List<Element> els = source.getAllElements("meta");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					Element el = els.get(l);
					String attr = el.getAttributeValue("name");
					if (attr != null) {
						if (attr.equalsIgnoreCase("keywords")) {
							mapValues.put("keywords",
									el.getAttributeValue("content"));
						}
					} else {
						attr = el.getAttributeValue("property");
						if (attr != null) {
							// Keeps what follows the last "files" segment match:
							// "a/b/files/pic.jpg" becomes "/pic.jpg".
							if (attr.equals("og:image"))
								mapValues.put("image", el.getAttributeValue(
										"content").replaceFirst(
										".*files_*\\w*", ""));
							else if (attr.equals("og:title")) {
								mapValues.put("title",
										el.getAttributeValue("content"));
								// The title goes first in the body, followed by a paragraph-break
								// marker.
								content += el.getAttributeValue("content")
										+ "___BR______BR___";
							} else if (attr.equals("og:description"))
								mapValues.put("description",
										el.getAttributeValue("content"));
						}
					}

				}
			}

			els = source.getAllElements("div");
			if (els != null) {
				for (Element el : els) {
					String attr = el.getAttributeValue("class");
					if (attr != null) {
						// Intro and main text are appended in page order; the main text gets no
						// trailing break.
						if (attr.contains("article-main-text"))
							content += el.getTextExtractor().toString();
						else if (attr.contains("article-header-intro"))
							content += el.getTextExtractor().toString()
									+ "___BR______BR___";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("WARNING! Header parsing error.");
		}
		
		// Pages without an og:image tag give no body: the cached text is cleared so getBody
		// returns null.
		if (mapValues.get("image")==null)
			content="";
		
		return mapValues;
	}

	public String getBody(String html) {
		// Null when getHeader has not run, collected nothing, or was given HTML of a different
		// length.
		if (content != null)
			if (content.length() > 0)
				if (sblen == html.length())
					return content.replaceAll("___BR___", "\n\n");
		return null;
	}

	/**
	 * Counts runs of non-whitespace: " a  bc d" gives 3; null or empty text gives 0.
	 */
	private static int wordcount(String text) {
		int numWords = 0;
		int index = 0;
		boolean prevWhiteSpace = true;
		if (text != null) {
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
