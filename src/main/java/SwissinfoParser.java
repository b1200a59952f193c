/*
 * Pulls article metadata out of an HTML page into an ordered map: date, image and caption, title
 * and the first mp3 link. It also builds the article text in the content field while doing so.
 * getHeader must run before getBody, because getBody only returns that stored text, and only when
 * it gets input of the same length. Paragraph breaks are kept as "___BR___" markers until getBody
 * turns them into blank lines.
 */
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class SwissinfoParser {

    public SwissinfoParser() {
    }

    /**
     * Holds the text built by the last getHeader; sblen holds the length of that input so getBody
     * can check it was handed the same page.
     */
    String content = null;
    static String url = null;
    int sblen = 0;

    public Map getHeader(String url, String sb) {
        this.url = url;
        return getHeader(sb);
    }

    public Map getHeader(String sb) {

        //This is the HashMap Object that we will put all of our
        //lovely little keys and values in.
        LinkedHashMap mapValues = new LinkedHashMap();

        // Reset first so a failed or null parse never leaves text from the previous page behind.
        content = "";
        sblen = 0;

        if (sb == null) {
            return null;
        } else {
            sblen = sb.length();
        }

        try {
            // These are the Jericho parsing objects
            Source source = new Source(sb.replaceAll("&nbsp;", " "));
            List<Element> els = null;
            Element el = null;
            String attr = null;

            els = source.getAllElements("div");
            if (els != null) {
                //iterate over all div tags
                for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
                    el = (Element) iterator.next();
                    attr = el.getAttributeValue("class");
                    if (attr != null) {
                        // The class is matched by substring, so "post-date" also counts; a later
                        // span with a date class overwrites this value because the span loop runs
                        // afterwards.
                        if (attr.contains("date")) {
                            mapValues.put("date", el.getTextExtractor().toString());
                        } else if (attr.contains("caption-image")) {
                            // Only the first img inside a caption-image div is used: its src
                            // becomes the image and its title attribute the caption. A later
                            // caption-image div overwrites both.
                            List hrefs = el.getAllElements("img");
                            if (hrefs != null && hrefs.size() > 0) {
                                el = (Element) hrefs.get(0);
                                attr = el.getAttributeValue("src");
                                if (attr != null)
                                    mapValues.put("image", attr);
                                attr = el.getAttributeValue("title");
                                if (attr != null)
                                    mapValues.put("caption", attr);
                            }

                        }

                    }
                }
            }
            els = source.getAllElements("span");
            if (els != null) {
                //iterate over all span tags
                for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
                    el = (Element) iterator.next();
                    attr = el.getAttributeValue("class");
                    if (attr != null)
                        if (attr.contains("date")) {
                            mapValues.put("date", el.getTextExtractor().toString());
                        }

                }
            }

            // Get title
            els = source.getAllElements("h1");
            if (els != null && els.size() > 0) {
                // Only the first h1 is taken; it is followed by two markers, which getBody turns
                // into four newlines.
                mapValues.put("title", els.get(0).getTextExtractor().toString());
                content = content + (String) mapValues.get("title") + "___BR______BR___";
            }
            // Get the first mp3 link
            els = source.getAllElements("a");
            if (els != null && els.size() > 0) {
                //iterate over all link tags
                for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
                    el = (Element) iterator.next();
                    attr = el.getAttributeValue("href");
                    // The break keeps the first link ending in ".mp3" in document order.
                    if (attr != null && attr.endsWith(".mp3")) {
                        mapValues.put("audio", attr);
                        break;
                    }
                }
            }


            // All elements are walked in document order, so headings and paragraphs stay
            // interleaved as on the page.
            els = source.getAllElements();
            if (els != null && els.size() > 0) {
                //iterate over all tags
                for (Iterator iterator = els.iterator(); iterator.hasNext(); ) {
                    el = (Element) iterator.next();
                    // An h2 without a class adds two markers; a p without a class whose style
                    // starts with "padding:0;" adds one.
                    if (el.getName().equalsIgnoreCase("h2")) {
                        attr = el.getAttributeValue("class");
                        if (attr == null)
                            content = content + el.getTextExtractor().toString() + "___BR______BR___";
                    } else if (el.getName().equalsIgnoreCase("p")) {
                        attr = el.getAttributeValue("style");
                        String attrclass = el.getAttributeValue("class");
                        if (attrclass == null && attr != null && attr.startsWith("padding:0;")) {
                            content = content + el.getTextExtractor().toString() + "___BR___";
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the map keeps the keys found so far, and content keeps any partial text.
            e.printStackTrace();
            System.err.println("WARNING! Header parsing error.");
        }
        // A page with no image yields no body, so getBody will return null.
        if (mapValues.get("image") == null)
            content = "";

        return mapValues;
    }


    public String getBody(String url, String sb) {
        return getBody(sb);
    }


    public String getBody(String sb) {
        // Returns null when getHeader has not run, found no text, or saw input of another length.
        // Example: "T___BR______BR___P___BR___" becomes "T\n\n\n\nP\n\n".
        if (content == null || content.length() <= 0 || sblen != sb.length()) {
            return null;
        } else
            return content.replaceAll("___BR___", "\n\n");
    }

    /**
     * Counts each change from whitespace to non-whitespace; "  a bc d" gives 3, and null gives 0.
     */
    private static int wordcount(String s) {
        int numWords = 0;
        int index = 0;
        boolean prevWhiteSpace = true;
        if (s != null) {
            while (index < s.length()) {
                char c = s.charAt(index++);
                boolean currWhiteSpace = Character.isWhitespace(c);
                if (prevWhiteSpace && !currWhiteSpace) {
                    numWords++;
                }
                prevWhiteSpace = currWhiteSpace;
            }
        }
        return numWords;
    }


}
