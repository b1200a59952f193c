/*
 * Tallies view counts per repository resource across every page passed to getHeader and prints the
 * running totals after each page. Lines naming a browse path set the current resource; each later
 * "Number of views" line adds its number to that resource in the shared mentions table. Entries
 * are then sorted by count and printed one per line.
 */
import fbk.hlt.web.WebPageInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetashareViewedParser implements WebPageInterface {
 
	StringBuffer text = new StringBuffer();
	String url = "";
	/**
	 * Kept across calls, so each page's printout holds totals from all pages seen so far.
	 */
	Hashtable<String,Integer> mentions = new Hashtable<String,Integer>();
	int countnews = 0;

	public LinkedHashMap getHeader(String sb) {
	  System.out.println("URL: " + url);
    countnews++;
		LinkedHashMap mapValues = new LinkedHashMap(); 
		BufferedReader buff = new BufferedReader(new StringReader(sb));
		String line = null;
		String num = "";
		String find_res = "";
		try {
			while ((line=buff.readLine())!=null) {
				if (line.matches(".*/repository/browse/.*")) {
					// Greedy match drops everything up to the last browse path, then everything
					// from the next slash: href="/repository/browse/xyz/42/" gives xyz.
					find_res = line.replaceFirst(".*\\/repository\\/browse\\/", "").replaceFirst("\\/.*", "");
				} else if (line.matches(".*Number of views\" />&nbsp;.*")) {
					// The rest of the line must parse as an integer; counts seen before any browse
					// line are filed under the empty key.
					num = line.replaceFirst(".*Number of views\" />&nbsp;","");
					if (mentions.containsKey(find_res)) {
						mentions.put(find_res, mentions.get(find_res)+new Integer(num));
					} else {
						mentions.put(find_res, new Integer(num));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayList<?> entries = new ArrayList<Object>(mentions.entrySet()); 
		Collections.sort(entries, new Comparator() {
		    @Override
		    public int compare(Object o1, Object o2) {
		      Map.Entry e1 = (Map.Entry) o1;
		      Map.Entry e2 = (Map.Entry) o2;
		      Integer first = (Integer) e1.getValue();
		      Integer second = (Integer) e2.getValue();
		      // Ascending order, so the most viewed resource is printed last.
		      return first.compareTo(second);
		    }
		});
		Iterator<?> i = entries.iterator();
		while (i.hasNext()) {
			// Map.Entry prints as key=value; the first '=' becomes a tab, giving "xyz\t42".
			System.out.println(i.next().toString().replaceFirst("=", "\t"));
		}
		return mapValues;
	}

	public String getBody(String sb) {
	  return text.toString();
	}

	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}

	@Override
	public LinkedHashMap getHeader(String url, String sb) {
		this.url = url;
		return getHeader(sb);
	}
 
}
