/*
 * Takes the thumbnail image and title from a sports news page, and the article text in a separate
 * pass. Header and body each parse the HTML on their own, so either can be called alone.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

public class Euro2008Parser implements WebPageInterface {

    /**
     * Used only in warning messages; stays empty unless a two-argument method set it.
     */
    private String url = "";

    public LinkedHashMap getHeader(String url, String html) {
        this.url = url;
        return getHeader(html);
    }

    public String getBody(String url, String html){
        this.url = url;
        return getBody(html);
    }

    public LinkedHashMap getHeader(String html) {

        LinkedHashMap mapValues = new LinkedHashMap();
        Element el = null;
        String attr = "";

        try {

            Source source = new Source(html);

            List els = source.getAllElements(HTMLElementName.IMG);
            if (els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    attr = el.getAttributeValue("id");
                    if(attr != null) {
                        // Compared case-insensitively; each matching img overwrites the previous
                        // one, so the last one in the page wins.
                        if(attr.equalsIgnoreCase("ipThumb"))
                            mapValues.put("image", el.getAttributeValue("src"));
                    }
                }
            }

            // title
            els = source.getAllElements(HTMLElementName.DIV);
            if (els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    attr = el.getAttributeValue("class");
                    if(attr != null) {
                        // As with the image, the last div with this class supplies the title.
                        if(attr.equalsIgnoreCase("newsTitleArticle"))
                            mapValues.put("title", el.getTextExtractor().toString());
                    }
                }
            }

        } catch(Exception e){
            // The error is logged, and the fields found before it are still returned.
            e.printStackTrace();
            if(el != null)
                System.err.println("WARNING! Header parsing error (tag: " + (el.getName()) + " " + url);
            else System.err.println("WARNING! Header parsing error " + url);
        }
        return mapValues;

    }

    /**
     * Joins the text of every div with id newstext, with no separator between blocks; returns an
     * empty string when none exists.
     */
    public String getBody(String html) {

        Source source = new Source(html);
        String content = "";

        List els = source.getAllElements(HTMLElementName.DIV);
        if (els != null){
            for (int l=0;l < els.size();l++) {
                Element el = (Element) els.get(l);
                String id = el.getAttributeValue("id");
                if(id != null) {
                    if(id.equalsIgnoreCase("newstext"))
                        content += el.getTextExtractor().toString();
                }
            }
        }
        return content;

    }

}
