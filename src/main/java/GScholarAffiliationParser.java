/*
 * Collects the text of leaf elements containing "@" from an HTML page, stopping at the first leaf
 * that mentions "abstract". All work happens in getHeader, which always returns an empty map and
 * leaves the result in the body field. getBody only returns that field, so it must be called after
 * getHeader on the same instance.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class GScholarAffiliationParser implements WebPageInterface {

	private String body = "";

	@Override
	public LinkedHashMap getHeader(String url, String html) {
		return getHeader(html);
	}

	public LinkedHashMap getHeader(String html) {

		LinkedHashMap mapValues = new LinkedHashMap();
		body = "";

		Source source = new Source(html);

		StringBuffer sb = new StringBuffer();
		StringBuffer important = new StringBuffer();

		List els = source.getAllElements();
		boolean found_abstract = false;
		if (els != null) {

			for (int l = 0; l < els.size(); l++) {

				Element el = (Element) els.get(l);

				try {

					// Only leaf elements are read: for an element, getAllElements includes the
					// element itself, so a size of 1 means no child elements.
					if (el.getAllElements().size() == 1) {

						// The character class also contains '|', so carriage returns, newlines and
						// '|' characters are all removed.
						String content = el.getTextExtractor().toString()
								.replaceAll("[\r|\n]+", "");

						if (content.contains("@")) {
							System.out.println("\n## " + content);
							sb.append(content).append("<BR>");
						}

						// The "@" test above runs first, so the abstract leaf itself is kept if it
						// contains "@"; scanning ends there.
						if (content.toLowerCase().contains("abstract")) {
							found_abstract = true;
							break;
						} else if (!found_abstract)
							important.append(content).append("<BR>");

					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any exception on a single element fails the whole page.
					throw new RuntimeException(e);
				}

			}

		}

		if (found_abstract) {
			body = sb.toString()
					+ important.toString().replaceFirst(
							".*Page\\s*\\d*\\s*<BR>",
							"");
			body=body.replaceAll("<BR>", "\n");
		}
		
		// The final body is the collected "@" lines, one per line.
		body = sb.toString().replaceAll("<BR>", "\n");
		return mapValues;
	}

	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}

	public String getBody(String html) {
		return body;
	}

}
