/*
 * Pulls article metadata and body text out of HTML pages with the Jericho parser; the url-taking
 * methods ignore the url and delegate. getHeader scans ul, meta, h1, div and p elements in that
 * order, filling an insertion-ordered map with language, translation links, keywords, title,
 * abstract and date, and a later scan can overwrite a key an earlier one set, as the p-based
 * keywords do. getBody does not depend on getHeader: it gathers divs whose class is exactly
 * "article-text", strips spans and credit notes, and turns paragraph and heading tags into
 * newlines.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class CafeBabelParser implements WebPageInterface{

  
  public LinkedHashMap getHeader(String url, String html) {return getHeader(html);}

  public String getBody(String url, String html) {return getBody(html);}

  
  /**
   * Estrae dal documento HTML lingua, link alle traduzioni,
   * keywords, titolo, abstract e data.
   * */
  public LinkedHashMap getHeader(String html){
    LinkedHashMap mapValues = new LinkedHashMap();
    // Declared outside the try so the catch block can name the tag being handled when parsing
    // failed.
    Element el = null;
    try{
      Source source = new Source(html);
      List els = source.getAllElements("ul");
      if (els != null) {
        for(int l=0; l<els.size(); l++) {
          el = (Element)els.get(l);
          String attr = el.getAttributeValue("id");
          if (attr != null && attr.equals("switch-language")) {
            attr = el.getAllElements("span").get(0).getTextExtractor().toString();
            // Keeps only the first word of the first span's text, so "Italiano (it)" becomes
            // "Italiano".
            mapValues.put("language", attr.replaceFirst("\\s+.*", ""));
            List liels = el.getAllElements("li");
            // The first li is skipped; each later li with a child element adds a key such as
            // "links/link:lang=Deutsch" holding that child's href.
            if (liels.size() > 1) {
              for (int i=1; i<liels.size(); i++) {
                el = (Element)liels.get(i);
                String name = el.getTextExtractor().toString().trim().replaceFirst(" .*", "");
                if (el.getChildElements().size() > 0)
                  mapValues.put("links/link:lang="+name, el.getChildElements().get(0).getAttributeValue("href"));
              }
            }
          }
          
          attr = el.getAttributeValue("class");
          if (attr != null && attr.contains("tags")) {
            String keywords = "";
            List liels = el.getAllElements("li");
            for (int i=0; i<liels.size(); i++) {
              el = (Element)liels.get(i);
              // Each item is prefixed with ", ", so items "europa" and "politica" give ", europa,
              // politica" and substring(2) drops the leading separator; the length check leaves
              // the key unset when no li was found.
              keywords += ", " + el.getTextExtractor().toString();
            }
            if (keywords.length()>2)
              mapValues.put("keywords", keywords.substring(2));
            // Ends the ul scan at the first tags list, so only that list contributes.
            break;
          }
        }
      }
      
      els = source.getAllElements("meta");
      if (els != null) {
        for(int l=0; l<els.size(); l++) {
          el = (Element)els.get(l);
          String attr = el.getAttributeValue("http-equiv");
          // Stored under "meta_content-language" whatever the attribute's case; a later matching
          // meta overwrites an earlier one.
          if (attr != null && attr.equalsIgnoreCase("content-language"))
            mapValues.put("meta_"+attr.toLowerCase(), el.getAttributeValue("content"));
        }
      }

      els = source.getAllElements("h1");
      if (els != null && els.size() > 0) {
        el = (Element)els.get(0);
        String title = el.getTextExtractor().toString();
        // Falls back to the second h1 only when the first is blank; a blank first h1 with no
        // second one is still stored.
        if (els.size() > 1 && (title == null || title.trim().length()==0)) {
          title = ((Element)els.get(1)).getTextExtractor().toString();
        } 
        mapValues.put("title", title);
      }

      els = source.getAllElements("div");
      if (els != null) {
        for(int l=0; l<els.size(); l++) {
          el = (Element)els.get(l);
          String attr = el.getAttributeValue("class");
          // There is no break, so the last matching div supplies the abstract.
          if (attr != null && attr.contains("article-text-intro"))
            mapValues.put("abstract", el.getTextExtractor().toString());
        }
      }


      els = source.getAllElements("p");
      if (els != null) {
        for(int l=0; l<els.size(); l++) {
          el = (Element)els.get(l);
          String attr = el.getAttributeValue("class");
          if (attr != null) {
            if (attr.equalsIgnoreCase("date"))
              mapValues.put("date", el.getTextExtractor().toString().trim());
            if (attr.equalsIgnoreCase("tags")) {
              // Strips a leading "Tags:" label and one trailing period; the result replaces any
              // keywords found in the ul scan.
              String tags = el.getTextExtractor().toString().replaceFirst("Tags\\s*:", "");
              tags = tags.replaceAll("\\.\\s*$","");
              mapValues.put("keywords", tags.trim());
              // Stops the p scan, so a date paragraph placed after the tags paragraph is not read.
              break;
            }
          }
        }
      }
    }
    catch (Exception e) {
      // The map is still returned, so entries gathered before the failure are kept.
      if (el!=null)
        System.err.println("WARNING! Header parsing error (tag: "+el.getName()+")");
      else
        System.err.println("WARNING! Header parsing error.");
    }
    
    return mapValues;
  }

  
  
  
  public String getBody(String html){
    Source source = new Source(html);
    List els = source.getAllElements("div");
    // html is reused as the accumulator; each matching div gets a trailing br so separate blocks
    // stay apart.
    html = "";
    if (els != null) {
      for(int l=0; l<els.size(); l++) {
        Element el = (Element)els.get(l);
        String attr = el.getAttributeValue("class");
        if (attr != null && attr.equals("article-text")) {
          String text = el.toString();
          // Removes span start and end tags but keeps their text.
          text = text.replaceAll("</*span[^<]*>", "");
          // Drops credits and info-co paragraphs and emphasis only when their content has no
          // nested tags, since [^<]+ cannot cross a tag.
          text = text.replaceAll("<p class=[^>]*credits[^>]*>[^<]+</p>", "");
          
          text = text.replaceAll("<p class=[^>]*info-co[^>]*>[^<]+</p>", "");
          text = text.replaceAll("<em class=[^>]*info-co[^>]*>[^<]+</em>", "");

          html += text+"<br>\n";;
        }
      }
      if (html.length()>0) {
        // Break tags, bare p and h tags, and h tags with attributes become text markers that
        // survive text extraction, so block boundaries come back as newlines; p tags with
        // attributes are not matched.
        html = html.replaceAll("<\\/*br>", "#BR=");
        html = html.replaceAll("</*[p|h]\\d*>", "#P=");
        html = html.replaceAll("<h\\d*[^>]*>", "#H=");
        
        source = new Source("<html>"+html+"</html>");
        // Markers become newlines, then any run of two or more line breaks is reduced to one blank
        // line.
        return source.getTextExtractor().toString().replaceAll("#BR=", "\n").replaceAll("#[P|H]=", "\n").replaceAll("\r*\n\r*\n+", "\n\n");
      } else 
        return null;
    } else
      return null;
  }
}
