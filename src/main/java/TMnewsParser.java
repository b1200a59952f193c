import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class TMnewsParser implements WebPageInterface {
    private static WebCrawler webcrawler = new WebCrawler();

    public TMnewsParser() {
    }

    /**
     * Static, so it is shared by all instances. It is used only in the missing-video warning.
     */
    static String url = null;

    String content = null;

    public LinkedHashMap getHeader(String url, String sb) {
        this.url = url;
        return getHeader(sb);
    }

    public String getBody(String url, String sb) {
        return getBody(sb);
    }


    /**
     * Method to parse HTML file and return the title, subtitle and video
     * location; the news text is kept for getBody.
     * This class isn't very smart and doens't take into account any html
     * parsing issues like missing tags to close the elements or badly
     * formatted HTML.
     *
     * @param html the HTML to be parsed
     * @return keys and values if the information.
     */
    public LinkedHashMap getHeader(String html) {

        //This is the HashMap Object that we will put all of our
        //lovely little keys and values in.
        LinkedHashMap mapValues = new LinkedHashMap();
        // Ensures the "title" key exists even when no h1 is found or parsing fails.
        mapValues.put("title", "");
        content = "";
        Element el = null;
        try {

            // Only the exact spelling "<br />" is turned into a marker, so line breaks survive
            // text extraction. The marker becomes "\n" again after the loop.
            Source source = new Source(html.replaceAll("<br />", "__BR__"));
            List els = null;


            els = source.getAllElements();
            if (els != null) {
                //iterate over all tags
                for (int l = 0; l < els.size(); l++) {
                    el = (Element) els.get(l);
                    if (el.getName().equalsIgnoreCase("h1")) {
                        mapValues.put("title", el.getTextExtractor().toString());
                    } else if (el.getName().equalsIgnoreCase("h3")) {
                        mapValues.put("subtitle", el.getTextExtractor().toString());
                    } else if (el.getName().equalsIgnoreCase("a") || el.getName().equalsIgnoreCase("p")) {
                        String attr = el.getAttributeValue("id");
                        if (attr != null) {
                            // The first a or p whose id contains this text becomes the news text.
                            // The loop stops here, so headings and video links after it are never
                            // seen.
                            if (attr.contains("descrizione_notizia")) {
                                content = el.getTextExtractor().toString();
                                break;
                            } else if (attr.contains("videoplayer") && el.getAttributeValue("href") != null) {
                                attr = el.getAttributeValue("href");
                                mapValues.put("videourl", attr);
                                // videopath keeps only the file name, e.g. ".../clip.mp4" becomes
                                // "video/clip.mp4".
                                mapValues.put("videopath", "video/" + attr.replaceAll(".+/", ""));
                                System.out.println(attr);

                            }
                        }
                    }
                }
                content = content.replaceAll("__BR__", "\n");

            }
            // Only a warning: the map is still returned without video keys.
            if (!mapValues.containsKey("videourl")) {
                System.err.println("# Warning! Video on " + url + " not found");
            }
        } catch (Exception e) {
            if (el != null) {
                System.err.println("WARNING! Header parsing error (tag: " + el.getName() + ")");
                e.printStackTrace();
            } else {
                System.err.println("WARNING! Header parsing error.");
            }

        }
        return mapValues;
    } // End of getHeader

    /**
     * Returns the news text found by the last call to getHeader.
     *
     * @param sb the HTML to be parsed
     * @return the news text
     */
    public String getBody(String sb) {
        // Ignores its argument and returns the text kept by the last getHeader call on this
        // instance.
        return content;
    } // End of getBody method


}
