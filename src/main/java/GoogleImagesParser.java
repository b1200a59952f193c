/*
 * Lists image URLs taken from the links of an image search result page. getHeader numbers each
 * link whose href contains imgres? as image01, image02 and so on, and stores the URL cut out of
 * its query string. getBody returns the content field, which getHeader resets to an empty string.
 */
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class GoogleImagesParser {

	private String url=null;
	private String content=null;
	int sblen = 0;

	public Map getHeader(String url, String html) {
		this.url = url;
		return getHeader(html);
	}

	public String getBody(String url, String html) {
		this.url = url;
		return getBody(html);
	}

	public Map getHeader(String html) {

		content = "";
		sblen = 0;

		if (html == null)
			return null;
		sblen = html.length();

		Map<String,String> mapValues = new LinkedHashMap<String,String>();

		Source source = new Source(html);
		List els = source.getAllElements("a");

		System.err.println("FOUND " + els.size() + " hrefs");
		
		if (els != null && els.size() > 0) {
			int count = 0;
			for (int l = 0; l < els.size(); l++) {
				Element el = (Element) els.get(l);
				String attr = el.getAttributeValue("href");
				if (attr != null) {
					if (attr.contains("imgres?")) {
						
						count++;
						
						String labelimage = "image";
						// Counts under ten are padded with a zero, so image09 is followed by
						// image10.
						if (count < 10)
							labelimage += ("0" + count);
						else
							labelimage += count;
						
						// Keeps the text between imgurl= and &imgrefurl:
						// "/imgres?imgurl=pic.jpg&imgrefurl=page" gives "pic.jpg".
						mapValues.put(labelimage, attr.replaceFirst(".*imgurl=", "").replaceFirst("&imgrefurl.*", ""));
					
						System.err.println("> " + attr.replaceFirst(".*imgurl=", "").replaceFirst("&imgrefurl.*", ""));
					}
				}
			}
		}
		return mapValues;
	}
	
	public String getBody(String html){
		return content;
	}
}
