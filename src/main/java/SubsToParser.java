import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Builds a map of per-language links from table rows. This source yields no body.
 */
public class SubsToParser {
    public SubsToParser() {
    }


    /**
     * Method to parse SUBS file and return the link.
     *
     * @param html the HMTL to be parsed
     * @return keys and values if the information.
     */
    public Map getHeader(String url, String html) {

        //This is the HashMap Object that we will put all of our
        //lovely little keys and values in.
        LinkedHashMap mapValues = new LinkedHashMap();

        // These are the Jericho parsing objects
        Source source = new Source(html);

        List els = source.getAllElements("tr");

        if (els != null) {
            for (int l = 0; l < els.size(); l++) {
                String lang = "";
                String urlbylang = "";

                Element tr = (Element) els.get(l);
                List tdels = tr.getAllElements("td");
                // Only rows with at least three cells are read. The first cell supplies the link
                // and the second supplies the language name.
                if (tdels.size() > 2) {
                    Element tdurl = (Element) tdels.get(0);
                    if (tdurl != null) {
                        List children = tdurl.getChildElements();
                        // The href is read from the first child element of the first cell,
                        // whatever its tag.
                        Element a_el = children.isEmpty() ? null : (Element) children.get(0);
                        if (a_el != null && a_el.getAttributeValue("href") != null) {
                            urlbylang = a_el.getAttributeValue("href");
                        }

                    }
                    Element tdlang = (Element) tdels.get(1);
                    if (tdlang != null) {
                        lang = tdlang.getTextExtractor().toString();
                    }
                    if (urlbylang.length() > 0 && lang.length() > 0) {
                        // Keys use the lowercased language, so "English" and "english" share one
                        // key. The first row for a language wins.
                        if (!mapValues.containsKey("links/link:lang=" + lang.toLowerCase()))
                            mapValues.put("links/link:lang=" + lang.toLowerCase(), urlbylang);
                    }
                }
            }
        }
        return mapValues;
    }


    public String getBody(String url, String html) {
        // Always empty.
        return "";
    }


}
