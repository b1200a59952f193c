import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * This class implements an http parsing of a web page to extract title, keywords, content
 * and other attributes using the tools provided by the Jericho html parser.
 */
public class SyndicateParser implements WebPageInterface {

    String content = null;
    int sblen = 0;

    public SyndicateParser() {

    }

    public LinkedHashMap getHeader(String url, String sb) {
        return getHeader(sb);
    }

    public String getBody(String url, String sb) {
        return getBody(sb);
    }


    /**
     * Method to parse HTML file and return the title, keywords, abstract,
     * dates and more.
     * This class isn't very smart and doens't take into account any html
     * parsing issues like missing tags to close the elements or badly
     * formatted HTML.
     *
     * @param html the HTML to be parsed
     * @return keys and values if the information.
     */
    public LinkedHashMap getHeader(String html) {
        content = "";
        sblen = 0;
        // Null input gives null instead of a map.
        if (html == null) {
            return null;
        } else {
            sblen = html.length();
        }
        // These are the Jericho parsing objects
        Source source = new Source(html);
        List els = null;
        Element el = null;
        String attr = null;

        //This is the HashMap Object that we will put all of our
        //lovely little keys and values in.
        LinkedHashMap headValues = new LinkedHashMap();


        els = source.getAllElements("meta");
        if (els != null) {
            for (int l = 0; l < els.size(); l++) {
                el = (Element) els.get(l);
                attr = el.getAttributeValue("name");
                if (attr != null) {
                    if (attr.equals("description")) {
                        headValues.put("abstract", el.getAttributeValue("content"));
                    } else if (attr.equals("keywords")) {
                        // Removes "commentary" together with any commas and whitespace before it,
                        // e.g. "economy, commentary" becomes "economy".
                        headValues.put("keywords", el.getAttributeValue("content").replaceAll(",*\\s*commentary", ""));
                    } else if (attr.equals("title")) {
                        headValues.put("title", el.getAttributeValue("content"));
                    }
                } else {
                    // Properties are read only when the meta has no name attribute: og:image maps
                    // to "image" and og:site_name maps to "provider".
                    attr = el.getAttributeValue("property");
                    if (attr != null) {
                        if (attr.equals("og:image")) {
                            headValues.put("image", el.getAttributeValue("content"));
                        } else if (attr.equals("og:site_name")) {
                            headValues.put("provider", el.getAttributeValue("content"));
                        }
                    }
                }
            }
        }
// Extract links
        els = source.getAllElements("ul");
        for (int i = 0; i < els.size(); i++) {
            el = (Element) els.get(i);
            attr = el.getAttributeValue("class");
            // Only the first ul whose class contains "languages" is used. Each link is keyed by
            // its text and prefixed with the site root, and the first link for a language wins.
            if (attr != null && attr.contains("languages")) {
                //iterate over all link tags
                els = el.getAllElements("a");
                for (int j = 0; j < els.size(); j++) {
                    el = (Element) els.get(j);
                    attr = el.getAttributeValue("href");
                    if (attr != null) {
                        String key = "links/link:lang=" + el.getTextExtractor().toString();
                        if (!headValues.containsKey(key))
                            headValues.put(key, "http://www.project-syndicate.org" + attr);
                    }
                }
                break;
            }
            attr = el.getAttributeValue("class");
            // The class must equal "author" exactly. Only ul elements reach this check.
            if (attr != null && attr.equals("author")) {
                headValues.put("author", el.getTextExtractor().toString());
            }

        }
        // Extract date
        els = source.getAllElements("div");
        for (int i = 0; i < els.size(); i++) {
            el = (Element) els.get(i);
            attr = el.getAttributeValue("class");
            // The class must contain "distribution" with "date" somewhere after it. Hyphens in the
            // text become slashes, e.g. "a-b-c" becomes "a/b/c".
            if (attr != null && attr.matches(".*distribution.*date.*")) {
                headValues.put("date", el.getTextExtractor().toString().replaceAll("\\-", "/"));
                break;
            }
        }

        // The marker is the literal text mp3: \" (a backslash-escaped quote). The +7 skips its
        // seven characters. A marker at position 0 is not taken.
        if (html.indexOf("mp3: \\\"") > 0) {
            String mp3 = html.substring(html.indexOf("mp3: \\\"") + 7);
            if (mp3.indexOf("\\\"") > 0) {
                // The URL ends at the next \" marker. audiopath keeps only the file name, e.g.
                // ".../x/talk.mp3" becomes "audio/talk.mp3".
                mp3 = mp3.substring(0, mp3.indexOf("\\\""));
                headValues.put("audiourl", mp3);
                headValues.put("audiopath", "audio/" + mp3.replaceAll("^.*/", ""));
                System.out.println("\n# VIDEOURL: " + headValues.get("audiourl") + " " + headValues.get("audiopath"));

            }
        }

        return headValues;
    } // End of getHeader

    /**
     * Method to parse HTML file and return the paragraphs of the article body.
     *
     * @param html the HTML to be parsed
     * @return the body paragraphs
     */
    public String getBody(String html) {
        StringBuffer sb = new StringBuffer();
        Source source = new Source(html);
        List els = null;
        Element el = null;
        String attr = null;
        els = source.getAllElements("div");
        for (int i = 0; i < els.size(); i++) {

            el = (Element) els.get(i);
            attr = el.getAttributeValue("class");
            // Only the first matching div is used, even if it holds no paragraphs. Only its direct
            // p children are taken, each followed by a blank line.
            if (attr != null && (attr.contains("text_content") || attr.contains("body"))) {
                List children = el.getChildElements();
                for (int c = 0; c < children.size(); c++) {
                    el = (Element) children.get(c);
                    if (el.getName().equalsIgnoreCase("p") && !el.getTextExtractor().toString().matches("Copyright.*Project\\s+Syndicate.*"))
                        sb.append(el.getTextExtractor().toString() + "\n\n");
                }
                break;
            }

        }

        return sb.toString();
    } // End of getBody method


}
