/*
 * Extracts article fields from table-based pages and builds the body text in the same pass.
 * getHeader clears and refills the shared content buffer: title and subtitle cells first, then
 * each articleBody span in document order, each followed by a blank line. getBody only returns
 * that buffer, or null when it is empty, so getHeader must run first on the page.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class CooperazioneParser implements WebPageInterface {

  private StringBuffer content = new StringBuffer();
  
  public LinkedHashMap getHeader(String url, String html) {return getHeader(html);}

  public String getBody(String url, String html) {return getBody(html);}

  /**
   * Estrae titolo, sottotitolo, abstract, parole chiave e data
   * dell'articolo; il testo raccolto viene restituito da getBody.
   * */
  public LinkedHashMap getHeader(String html){
    LinkedHashMap mapValues = new LinkedHashMap();
    content.setLength(0);
    Element el = null;
    try{  
      // Runs of repeated angle brackets collapse to one before parsing, so "<<td" becomes "<td".
      Source source = new Source(html.replaceAll("<<+", "<").replaceAll(">>+", ">"));
      List els = null;
      
      els = source.getAllElements("td");
      if (els != null) {
        for(int l=0; l<els.size(); l++) {
          el = (Element)els.get(l);
          if (el != null) {
             String attr = el.getAttributeValue("class");
             if (attr != null) {
               // Cells whose text starts with "inserire " are skipped for both title and subtitle.
               if (!el.getTextExtractor().toString().startsWith("inserire ")) {
                 if (attr.equalsIgnoreCase("articleTitle")) {
                   mapValues.put("title", el.getTextExtractor().toString());
                   content.append(el.getTextExtractor().toString()).append("\n\n");
                 } else if (attr.equalsIgnoreCase("articleSubTitle")) {
                   mapValues.put("subtitle", el.getTextExtractor().toString());
                   content.append(el.getTextExtractor().toString()).append("\n\n");
                 }
               }
             }
          }
        }
      }

      
      els = source.getAllElements("span");
      if (els != null) {
        for(int l=0; l<els.size(); l++) {
          el = (Element)els.get(l);
          if (el != null) {
            String attr = el.getAttributeValue("class");
            if (attr!=null) {
              if (attr.equalsIgnoreCase("articleAbstract"))
                mapValues.put("abstract", el.getTextExtractor().toString());
              else if (attr.equalsIgnoreCase("articleBody")) {
                content.append(el.getTextExtractor().toString()).append("\n\n");
                StringBuffer ents = new StringBuffer();
                List els2 = el.getAllElements("strong");
                for(int s=0; s<els2.size(); s++) {
                  el = (Element)els2.get(s);
                  if (ents.length()>0)
                    ents.append(" "); 
                  // Each bold phrase of the body is stored with the literal suffix " <1 0>" and
                  // entries are space-separated, e.g. "Roma <1 0> Milano <1 0>".
                  ents.append(el.getTextExtractor().toString()).append(" <1 0>");
                }
                if (ents.length()>0)
                  mapValues.put("keywords-coop",ents.toString());
              } else if (attr.equalsIgnoreCase("newspostdate")) {
                // Removes the » mark and the non-digit text after it, so "» il 12 marzo" becomes
                // "12 marzo".
                mapValues.put("date", el.getTextExtractor().toString().replaceAll("\u00bb\\s*[^\\d]+\\s*", ""));
              }
            }
          }
        }
      }

    } catch (Exception e) {
      // el may be the last strong element visited, since the body loop reuses it.
      if (el!=null)
        System.err.println("WARNING! Header parsing error (tag: "+el.getName()+") "+e.getMessage());
      else
        System.err.println("WARNING! Header parsing error.");
    }
    return mapValues;
  }
  
  
  public String getBody(String html){
    if (content.length()>0)
      return content.toString();
    else 
      return null;
  }
}
