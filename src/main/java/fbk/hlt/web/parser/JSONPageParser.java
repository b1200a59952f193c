/*
 * Turns a JSON page into a minimal HTML body: getBody hands the page to toHTML, which streams it
 * through a json-simple parser with a key-finder handler and joins each value the finder reports;
 * no header is built, so both getHeader variants return null.
 */
package fbk.hlt.web.parser;

import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONPageParser implements WebPageInterface {

	
	@Override
	public LinkedHashMap getHeader(String url, String html) {
		return null;
	}

	public LinkedHashMap getHeader(String html) {
		return null;
	}

	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}

	public String getBody(String page) {
		return toHTML(page);
	}
	
	
	
	/**
	 * Get the text of a JSON page.
	 * 
	 * @param page
	 *            JSON text.
	 * @return html text.
	 */
	public final static String  toHTML(String page) {
		StringBuffer sb = new StringBuffer();
			JSONParser parser = new JSONParser();
			JSONKeyFinder finder = new JSONKeyFinder();
			finder.setMatchKey();
			try{
				// Passing true to parse makes it resume from where the previous call stopped
				// instead of restarting; the found flag is cleared before appending so one hit is
				// added only once.
				while(!finder.isEnd()){
					parser.parse(page, finder, true);
					if(finder.isFound()){
						finder.setFound(false);
						sb.append(finder.getValue() + " ");
					}
				}
			}catch(ParseException pe){pe.printStackTrace();}
		
		// Found values "a" and "b" give "<html>a b </html>"; after a parse error, values collected
		// so far are still returned.
		return "<html>"+ sb.toString()+"</html>";
	}
	
    
}
