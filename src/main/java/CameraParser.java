/*
 * Collects speech text from a page for getBody; getHeader does the extraction and always returns
 * an empty map. The content buffer is shared state: getHeader clears and fills it, and getBody
 * returns it, falling back to CleanPro's relevant-text extraction when nothing was collected, so
 * getHeader should run first on the same page.
 */
import fbk.hlt.utility.htmcleaner.CleanPro;
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class CameraParser implements WebPageInterface {

  private CleanPro cleanpro = new CleanPro();
  /**
   * Set by the url-taking methods and used only in the parse-error message.
   */
  private String url = "";
  private StringBuffer content = new StringBuffer();

  public LinkedHashMap getHeader(String url, String html) {
    this.url = url;
    return getHeader(html);
  }

  public String getBody(String url, String html) {
    this.url = url;
    return getBody(html);
  }

  /**
   * Raccoglie il testo degli interventi (tag testoXHTML o paragrafi di
   * classe "intervento"), poi restituito da getBody. La mappa restituita
   * e' vuota.
   * */
  public LinkedHashMap getHeader(String html) {
    LinkedHashMap mapValues = new LinkedHashMap();
    content.setLength(0);
    Element el = null;
    try {
      Source source = new Source("<html>" + html + "</html>");

      // testoXHTML elements take precedence; p elements of class "intervento" are read only when
      // no testoXHTML element exists.
      List els = source.getAllElements("testoXHTML");
      if (els != null && els.size()>0) {
        for (int l = 0; l < els.size(); l++) {
          el = (Element) els.get(l);
          content.append(el.getTextExtractor().toString()).append("\n\n");;

        } 
      } else {
        els = source.getAllElements("p");
        if (els != null) { 
        for (int l = 0; l < els.size(); l++) {
          el = (Element) els.get(l);
          String attr = el.getAttributeValue("class");
          if (attr != null && attr.equalsIgnoreCase("intervento")) {
            content.append(el.getTextExtractor().toString()).append("\n\n");;
          }
        }
      }
      }

   
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("WARNING! Parsing error on " + url);
    }
    return mapValues;
  }

  public String getBody(String html) {
    // An empty buffer means getHeader found nothing, so the whole html goes to CleanPro instead.
    if (content.length() <= 0)
      content = cleanpro.getRelevantText(html);
    return content.toString();
  }
}
