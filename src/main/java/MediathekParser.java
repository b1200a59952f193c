/*
 * Logs subtitle and video addresses from pages whose URL ends with "-uhr" instead of extracting
 * fields. getHeader(url, sb) stores the URL for the log lines and filters by suffix, then
 * getHeader(sb) scans the page line by line. It fetches the subtitle address through the crawler
 * shared by all instances and, once one is found, prints the next ".webl." video link. The
 * returned map stays empty and getBody always gives null.
 */
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPage;
import fbk.hlt.web.WebPageInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;

public class MediathekParser implements WebPageInterface {

	private static WebCrawler webcrawler = new WebCrawler();
	private WebPage webpage = null;
	private String url = null;
	
	@Override
	public LinkedHashMap getHeader(String url, String sb) {
  	System.err.println("> " + url);
  	this.url = url; 
  	if (!url.endsWith("-uhr"))
  		return null;
		return getHeader(sb);
	}
	  
	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}
	
	public LinkedHashMap getHeader(String sb) {
		LinkedHashMap mapValues = new LinkedHashMap();
		String[] htmllines = sb.split("\n");
		String subtitleUrl = null;
		for (String line : htmllines) {
			if (line.contains("setSubtitleUrl")) {
				// The quoted path after setSubtitleUrl(" is kept and prefixed with the host, so
				// setSubtitleUrl("/s/1.xml"); yields the host plus /s/1.xml.
				line = line.replaceFirst(".*setSubtitleUrl\\(\"", "");
				line = "http://mediathek.daserste.de" + line.replaceFirst("\".*$", "");
				try {
					webpage = webcrawler.getPage(new URL(line));
					if (webpage == null) {
						return null;
					} else if (webpage.getHtml() != null) {
						System.out.println("SUBTITLE: " + url + " " + line);
						subtitleUrl = line;
					} else {
						return null;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else if (subtitleUrl != null) {
				// Video lines are only looked for after a subtitle page was fetched; the first
				// match ends the scan.
				if (line.contains(".webl.")) {					
					line = line.replaceFirst(".+\"http:", "http:");
					line = line.replaceFirst("\",.*", "");
					System.out.println("VIDEO: " + url + " " + line);
					return null;
				}
			}
		}
		
		return mapValues;
  }

  public String getBody(String sb) {
  	return null;
  }

}
