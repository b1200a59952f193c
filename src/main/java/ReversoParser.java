import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Parses a page into a header map with at most one "lemma" entry and a body that lists numbered
 * senses.
 */
public class ReversoParser implements WebPageInterface {
    String url = null;

    public ReversoParser() {
    }


    /**
     * Method to parse HTML file and return the lemma.
     * This class isn't very smart and doens't take into account any html
     * parsing issues like missing tags to close the elements or badly
     * formatted HTML.
     *
     * @param html the HTML to be parsed
     * @return keys and values if the information.
     */
    public LinkedHashMap getHeader(String u, String html) {
        this.url = u;
        return getHeader(html);
    }

    public LinkedHashMap getHeader(String html) {

        //This is the HashMap Object that we will put all of our
        //lovely little keys and values in.
        LinkedHashMap hash = new LinkedHashMap();

        // These are the Jericho parsing objects
        Source source = new Source(html);
        List els = null;

        // The lemma is taken from the H2 tags.
        els = source.getAllElements("h2");
        if (els != null) {
            // Every h2 writes the same "lemma" key, so the text of the last h2 in the page wins.
            // With no h2 the map is empty.
            for (int i = 0; i < els.size(); i++) {
                Element el = (Element) els.get(i);
                hash.put("lemma", el.getTextExtractor().toString().replaceAll("\u00ca", ""));
            }
        }

        return hash;
    }


    public String getBody(String u, String html) {
        this.url = u;
        return getBody(html);
    }

    public String getBody(String html) {
        String content = "";
        Source source = new Source(html);
        source.fullSequentialParse();
        List els = null;

        els = source.getAllElements("span");
        int sensecount = 0;
        if (els != null && els.size() > 0) {
            for (int i = 0; i < els.size(); i++) {
                Element el = (Element) els.get(i);
                String attr = el.getAttributeValue("style");
                // A span is a sense marker when its style contains this exact text. The counter
                // advances even when the sense below is not kept, so printed sense numbers can
                // skip values.
                if (attr != null && attr.contains("background-color:#000000")) {
                    sensecount = sensecount + 1;
                    // The sense text comes from the element three levels above the marker span,
                    // and it is kept only when that element is a div.
                    Element elParent = el.getParentElement().getParentElement().getParentElement();
                    if (elParent.getName().equalsIgnoreCase("div"))
                        content = content + "sense " + sensecount + ": " + elParent.getTextExtractor().toString().replaceAll("\u00ca", "") + "\n\n";
                }

            }
        }
        // Empty when no marker span is found. Each sense ends in a blank line, e.g. "sense 1:
        // ...\n\nsense 2: ...\n\n".
        return content;
    }


}
