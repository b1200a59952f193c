/*
 * Gathers e-mail links from a page. getBody returns the href of every anchor containing @, one per
 * line, adding mailto: when it is absent; both getHeader variants return null.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

public class EmailExtractor implements WebPageInterface {

    public LinkedHashMap getHeader(String url, String html){
        return null;
    }

    public LinkedHashMap getHeader(String html){
        return null;
    }

    public String getBody(String url, String html){
        return getBody(html);
    }

    public String getBody(String html) {

        Source source = new Source(html);
        StringBuffer sb = new StringBuffer();

        List els = source.getAllElements(HTMLElementName.A);
        if (els != null){
            for (int l=0;l < els.size();l++) {
                Element el = (Element) els.get(l);
                String attr = el.getAttributeValue("href");
                if(attr != null && attr.contains("@")) {
                    if(!attr.contains("mailto:"))
                        attr = "mailto:" + attr;
                    sb.append(attr).append("\n");
                }
            }
        }
        return sb.toString();
    }

}
