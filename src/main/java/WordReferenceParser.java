/*
 * Reads a WordReference word page with Jericho. getHeader walks every element in document order,
 * stores the headword under "lemma" and, for each span whose class starts with "gramm", appends
 * "lemma | text" to content, where lemma is the latest headword or sublemma seen. getBody clears
 * content and returns the full markup of the first div with id "article".
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Return translation from a WordReferences word page.
 *
 */

public class WordReferenceParser implements WebPageInterface {
	private String       url = "";
	/**
	 * Rebuilt from empty by each getHeader or getBody call.
	 */
	private StringBuffer content;

	/*
	 * (non-Javadoc)
	 *
	 * @see fbk.hlt.web.WebPageInterface#getHeader(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public LinkedHashMap getHeader(String url, String html) {

		this.url = url;

		return getHeader(html);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fbk.hlt.web.WebPageInterface#getBody(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public String getBody(String url, String html) {

		this.url = url;

		return getBody(html);
	}

	/**
	 * Get VALUES
	 *
	 * @param html
	 *            string to parse
	 *
	 * @return the header map
	 **/
	@SuppressWarnings("unchecked")
	public LinkedHashMap getHeader(String html) {
		LinkedHashMap mapValues = new LinkedHashMap();

		content  = new StringBuffer();

		Element el = null;

		// Carries the current headword across iterations, so each gramm line is tagged with the
		// headword or sublemma that precedes it.
		String lemma = "";

			try {
				/*
				 * parser html page
				 */
				Source source = new Source(html);

				List els = source.getAllElements();
				if (els != null) {
					for (int i = 0; i < els.size(); i++) {
						el = (Element) els.get(i);

						if (el.getName().equalsIgnoreCase("h3")) {
							String attr = el.getAttributeValue("class");
							if (attr != null && attr.startsWith("headerWord")) {
								// A trailing colon and spaces are dropped: "casa: " becomes
								// "casa".
								lemma = el.getTextExtractor().toString().replaceFirst(":\\s*$", "");
								mapValues.put("lemma", lemma);
							}
						} else if (el.getName().equalsIgnoreCase("span")) {
							String attr = el.getAttributeValue("class");
							if (attr != null) {
								if (attr.startsWith("sublemma")) {
									// A sublemma changes the tag for following gramm lines but
									// does not replace "lemma" in the map.
									lemma = el.getTextExtractor().toString();
								} else if (attr.startsWith("gramm")) {
									content.append(lemma + " | " + el.getTextExtractor().toString() + "\n");
								}

							}
						}
					}
				}

			} catch (Exception e) {
				// On failure the map holds what was found so far, and the warning names the last
				// element and lemma reached.
				e.printStackTrace();
				if (el != null)
					System.err.println("WARNING! Header parsing error (tag: " + el.getName() +", lemma: "+lemma+") "+" "+url);
				else System.err.println("WARNING! Header parsing error (lemma: " + lemma +") " + url);
			}


		return mapValues;
	}

	/**
	 * Return body in text format.
	 *
	 * @param html
	 *            string to parse
	 * @return the translations
	 */
	public String getBody(String html) {
		content  = new StringBuffer();


		Source source = new Source(html);
		List els = source.getAllElements("div");
		if (els != null) {
			for (int i = 0; i < els.size(); i++) {
				Element el = (Element) els.get(i);
				String attr = el.getAttributeValue("id");
				if (attr != null && attr.equalsIgnoreCase("article")) {
					// toString gives the element's whole source markup, tags included, not just
					// its text.
					content.append(el.toString());
					break;
				}

			}
		}
		return content.toString();
	}

}
