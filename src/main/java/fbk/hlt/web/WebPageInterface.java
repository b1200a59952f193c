/*
 * Contract for getting a page's header map and body from its URL and page text.
 */
package fbk.hlt.web;

import java.util.LinkedHashMap;

public interface WebPageInterface {
	public LinkedHashMap<String, String> getHeader(String url, String page);
	public String getBody(String url, String page);

}
