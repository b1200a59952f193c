/*
 * Lists the src value of every img element in an HTML page, one per line, as the body; the header
 * methods always return null. The URL given to the two-argument getHeader is stored and written
 * with each src to standard error by getBody. A URL therefore appears there only if getHeader was
 * called first on the same instance.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class ImagesExtractor implements WebPageInterface {

	String url = "";

	@Override
	public LinkedHashMap getHeader(String url, String html) {
		this.url = url;
		return null;
	}

	public LinkedHashMap getHeader(String html) {
		return null;
	}

	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}

	public String getBody(String html) {

		Source source = new Source(html);

		StringBuffer sb = new StringBuffer();

		List els = source.getAllElements("img");
		if (els != null) {
			for (int l = 0; l < els.size(); l++) {
				Element el = (Element) els.get(l);
				String attr = el.getAttributeValue("src");
				// Images without a src attribute are skipped; src values are kept exactly as
				// written.
				if (attr != null) {
					System.err.println(url + "\t" + attr);
					sb.append(attr).append("\n");
				}
			}
		}

		return sb.toString();
	}

}
