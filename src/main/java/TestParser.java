import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Generic parser: collects the url, every named meta value and the first title.
 */
public class TestParser {

    public TestParser() {
    }

    /**
     * Method to parse HTML file and return the url, meta values and title.
     * This class isn't very smart and doens't take into account any html
     * parsing issues like missing tags to close the elements or badly
     * formatted HTML.
     *
     * @param html the HTML to be parsed
     * @return keys and values if the information.
     */
    public Map getHeader(String url, String html) {

        //This is the HashMap Object that we will put all of our
        //lovely little keys and values in.
        HashMap mapValues = new HashMap();
        // Stored even when url is null, since HashMap accepts null values.
        mapValues.put("url", url);

        // These are the Jericho parsing objects
        Source source = new Source(html);
        List els = null;


        els = source.getAllElements("meta");
        if (els != null) {
            //iterate over all meta tags
            for (int l = 0; l < els.size(); l++) {
                Element el = (Element) els.get(l);
                String attr = el.getAttributeValue("name");
                if (attr != null) {
                    // Example: name="Description" gives the key "meta_description". Duplicate
                    // names overwrite, and a meta without content stores null.
                    mapValues.put("meta_" + attr.toLowerCase(), el.getAttributeValue("content"));
                }

            }
        }

        els = source.getAllElements("title");
        if (els != null && els.size() > 0) {
            Element el = (Element) els.get(0);
            mapValues.put("head_title", el.getTextExtractor().toString());
        }

        return mapValues;
    }


    public String getBody(String url, String html) {
        Source source = new Source(html);

        StringBuffer content = new StringBuffer();

        List els = source.getAllElements("div");
        for (int l = 0; l < els.size(); l++) {
            Element el = (Element) els.get(l);
            String attr = el.getAttributeValue("class");
            // Appends the full markup of every div whose text contains "content" (case-sensitive).
            // Nested matching divs repeat the inner markup.
            if (el.getTextExtractor().toString().contains("content")) content.append(el);
        }

        return content.toString();
    }

}
