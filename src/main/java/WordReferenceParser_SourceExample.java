/*
 * Parses a WordReference page with Jericho. getHeader stores the headword, a comma-joined list of
 * related words and numbered senses, scanning td, a and span elements separately; getBody walks td
 * cells, groups consecutive cells of the source class with the target cells that follow, and
 * outputs each group's source-side sentence. The class names are fixed fields and are compared
 * case-insensitively.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class WordReferenceParser_SourceExample implements WebPageInterface {
	private String url = "";
	private String SOURCE_CLASS_ATTR = "FrEx2";
	private String TARGET_CLASS_ATTR = "ToEx2";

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

		Element el = null;

		String lemma = "";


		try {

			Source source = new Source(html);
			// The whole document is parsed once before the three separate getAllElements scans
			// below.
			source.fullSequentialParse();

			List els = null;
			String attr;

			els = source.getAllElements("td");
			if (els != null) {
				for (int i = 0; i < els.size(); i++) {
					el = (Element) els.get(i);
					attr = el.getAttributeValue("class");
					if (attr != null && attr.equalsIgnoreCase("headerWordtd")) {
						lemma = el.getTextExtractor().toString().replaceFirst(":\\s*$", "");
						mapValues.put("lemma", lemma);

						break;
					}
				}
			}

			// Anchors count as related words when they have no style attribute, their parent's
			// class is not closeWords, and the href starts with "/iten/".
			els = source.getAllElements("a");
			String relatedWords = "";
			if (els != null) {
				for (int i = 0; i < els.size(); i++) {
					el = (Element) els.get(i);
					attr = el.getAttributeValue("style");
					if (attr == null) {
						Element elParent = el.getParentElement();
						attr = elParent.getAttributeValue("class");
						if (attr == null || ! attr.equalsIgnoreCase("closeWords")) {
							attr = el.getAttributeValue("href");
							if (attr != null && attr.startsWith("/iten/")) {
								relatedWords += ", "+el.getTextExtractor().toString();
							}

						}
					}
				}
			}
			// Words are joined with a leading ", ", e.g. ", casa, home"; the length test needs
			// more than the bare separator, and replaceFirst drops the leading one to give "casa,
			// home".
			if (relatedWords.length() > 2)
				mapValues.put("related_words", relatedWords.replaceFirst(", ", ""));


			// Spans are read in order: hw sets the headword, pos sets a part of speech, and each
			// se1 span whose first child has a class produces the next numbered sense, e.g. hw
			// "casa", pos "nf", child "house" gives sense1 = "casa\t (nf)\thouse".
			int senseNum = 1;
			els = source.getAllElements("span");
			String POS = "";
			String senseLemma = "";
			if (els != null) {
				for (int i = 0; i < els.size(); i++) {
					el = (Element) els.get(i);
					attr = el.getAttributeValue("class");
					if (attr != null) {
						if (attr.equalsIgnoreCase("se1")) {
							List elsTrn = el.getChildElements();
							if (elsTrn != null && elsTrn.size() > 0) {
								// el now points at the child, but the loop reads the next span
								// from els by index, so the scan is unaffected.
								el = (Element) elsTrn.get(0);
								attr = el.getAttributeValue("class");
								if (attr != null) {
									mapValues.put("sense"+senseNum, senseLemma+"\t"+POS+"\t"+el.getTextExtractor().toString());
									senseNum++;
									// The part of speech is cleared after each sense, so a later
									// sense with no pos span gets an empty one, while the headword
									// carries over.
									POS = "";
								}
							}
						} else if (attr.equalsIgnoreCase("pos")) {
							POS = el.getTextExtractor().toString().trim();
							if (POS.length() > 0)
								POS = " ("+POS + ")";
						} else if (attr.equalsIgnoreCase("hw")) {
							senseLemma = el.getTextExtractor().toString();
						}
					}
				}
			}

		} catch (Exception e) {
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

		Source source = new Source(html);
		String content = "\n";
		String cl;
		List els = source.getAllElements("td");
		if (els != null) {
			String sent_src = "";
			int src_prev_class = 0;

			boolean target_found = false;
			for (int i = 0; i < els.size(); i++) {
				Element el = (Element) els.get(i);
				cl = el.getAttributeValue("class");
				if (cl != null) {
					if (cl.equalsIgnoreCase(SOURCE_CLASS_ATTR)) {
						// A source cell after any target starts a new group, discarding the
						// previous sentence and count.
						if (target_found) {
							sent_src = "";
							src_prev_class = 0;
							target_found = false;
						}
						sent_src += " "+el.getTextExtractor().toString().trim();
						src_prev_class++;
					} else if (cl.equalsIgnoreCase(TARGET_CLASS_ATTR)) {
						// Each target cancels one source: for source, source, target, target the
						// count goes 1, 2, 1, 0, and the sentence is written at the second target.
						src_prev_class--;
						target_found = true;
						// A target containing "*" blanks the sentence, so that group writes
						// nothing; a source containing "*" is suppressed below as well.
						if (el.getTextExtractor().toString().contains("*"))
							sent_src = "";
						if (sent_src.length() > 0 && !sent_src.contains("*") && src_prev_class == 0) {
							content += "\n" + sent_src.trim() + "\n";
						}

					}
				}
			}
		}
		// Output starts with a newline and wraps each sentence in newlines, so sentences are
		// separated by blank lines.
		return content + "\n";
	}

}
