/*
 * Parses dictionary pages into a map of lemma, grammatical category, synonyms, opposites,
 * collocations, phrases, usage notes and definition, reading two layouts in turn: td cells of
 * class "disc", then a div with id "defin-dx". The div pass overwrites the lemma and synonyms from
 * the td pass when it finds any, and usage notes from both passes go into one entry. getHeader
 * also caches the raw markup of the last matched block in content and the input length in sblen;
 * getBody returns that cache when given html of the same length, and otherwise reads the text of
 * the first disc cell.
 */
import fbk.hlt.web.WebPageInterface;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

public class CorriereDISCParser implements WebPageInterface {

  String content = null;
  String url = null;
  /**
   * Length of the html last passed to getHeader; getBody compares only lengths, not contents.
   */
  int sblen = 0;
  
  /**
   * Tags that are stripped from the copies used to build the definition and synonym lists.
   */
  private static final Set<String> ALLOWED_HTML_TAGS =  new HashSet<String>(Arrays.asList("strong", "span", "h5"));
  
  public LinkedHashMap getHeader(String url, String html) {
    this.url = url;
    return getHeader(html);
     }

  public String getBody(String url, String html) {
    this.url = url;
    return getBody(html);
    }

  /**
   * Estrae dalla pagina del dizionario lemma, categoria grammaticale,
   * sinonimi, contrari, locuzioni, esempi d'uso e definizione.
   * */
  public LinkedHashMap getHeader(String html){
    content = "";
    sblen = 0;
    
    // Null input returns null rather than an empty map, after content and sblen were reset.
    if (html == null)
      return null;
    
    sblen = html.length();

    Source source = new Source(html);
    source.fullSequentialParse();
      
    String val = "";
    String lemma = "";
    String phrases = "";
    String collocs = "";
    String synonyms = "";
    String contrary = "";
    String definition = "";
    List elList;
    LinkedHashMap tab = new LinkedHashMap();
    boolean containsGRL;

    try {
//    /** <share_row_begin> **/
      elList = source.getAllElements("td");
      for (int i=0; i<elList.size(); i++) {
        Element disc = (Element)elList.get(i);
        String attr = disc.getAttributeValue("class");
        if (attr != null && attr.equals("disc")) {
          // Caches the cell's markup, not its text; a later disc cell or defin-dx div replaces it.
          content = disc.toString();
          List h2 = disc.getAllElements("h2");
          if (h2 != null && h2.size() > 0) {
            Element el2 = (Element)h2.get(0);
            lemma = el2.getTextExtractor().toString();
            lemma = lemma.replaceAll("\u00A0", "");
            // Non-breaking spaces are dropped, then the text is encoded as Latin-1 and re-read as
            // UTF-8; these named charsets are why the pass catches UnsupportedEncodingException.
            tab.put("lemma", new String(lemma.getBytes("Latin1"),"UTF8"));
            }
          
          // Every descendant is visited in document order; typeInfo holds the class of the most
          // recent p, and each i element's text is added to phrases.
          List p = disc.getAllElements();
          String typeInfo = "";
          String grl = "";
          for (int j=0; j<p.size(); j++) {
            Element el = (Element)p.get(j);
            if (el.getName().equals("p")) 
              typeInfo = el.getAttributeValue("class");
            else if (el.getName().equals("i"))
              phrases+=el.getTextExtractor().toString()+", ";
            
            attr = el.getAttributeValue("class");
            val = el.getTextExtractor().toString();
            
            if (attr != null) {
              if ( attr.equals("grl")) {
                grl = val;
                // grl is stored only for a grl element under a paragraph of class "lemma"; a later
                // one overwrites it.
                if (typeInfo != null && typeInfo.equals("lemma"))
                  tab.put("grl", grl);
              } else if (attr.equals("sin")) { 
                // synonyms, collocs and phrases accumulate over all disc cells, each item ending
                // in ", ", which is trimmed once after the loop.
                synonyms += val+", ";
              } else if (attr.equals("lcd")) {
                collocs += val+", ";
              } else if (attr.equals("mez")) {
                List span = el.getAllElements("span");
                containsGRL = false;
                for (int s = 0; s<span.size(); s++) {
                  Element el2 = (Element)span.get(s);
                  attr = el2.getAttributeValue("class");
                  // Inside a mez element, spe span texts are joined into usage with "; ".
                  if (attr != null && attr.equals("grl")) containsGRL = true;
                  else if (attr != null && attr.equals("spe"))
                    if (!tab.containsKey("usage"))
                      tab.put("usage", el2.getTextExtractor().toString());
                    else
                      tab.put("usage", tab.get("usage")+"; "+el2.getTextExtractor().toString());
                }
                // When the mez text lacks "sec.", the definition is rebuilt from a copy of the
                // whole disc cell, not just this element, so the last such mez sets the final
                // definition.
                if (!val.matches(".*sec\\..*")) {
                  OutputDocument outputDocument = new OutputDocument(disc);
                  List<Element> elements = disc.getAllElements();
                  for (Element element : elements) {
                    // A listed tag loses its start tag; when it also has an end tag and is not
                    // self-closing, its whole range and end tag are removed too.
                    if (ALLOWED_HTML_TAGS.contains(element.getName())) {
                      // remove inline tag
                      outputDocument.remove(element.getStartTag());
                      if (element.getStartTag()!=null && element.getEndTag()!=null &&
                          !element.getStartTag().isSyntacticalEmptyElementTag()) {
                        // remove inline tag
                        outputDocument.remove(element);
                        outputDocument.remove(element.getEndTag());
                        }
                      }
                    }
                  Source sourcedef = new Source(outputDocument.toString());
                  
                  List litems = sourcedef.getAllElements("p");
                  definition = "";
                  // Paragraph texts of the copy are joined with ", "; the character class then
                  // strips '|' as well as line breaks.
                  for (int h=0; h<litems.size(); h++) {
                      if (definition.length()>0) definition += ", ";
                      definition += ((Element)litems.get(h)).getTextExtractor().toString();
                      }
                  definition = definition.trim();
                  if (definition.length()>0)
                    tab.put("definition", definition.replaceAll("[\n|\r]", ""));
                  }
                }
              } // if
            } // for (int j=0; j<p.size(); j++)

          // attributi: <synonyms>, <phrases>, <collocs>, <definition>
          String text = synonyms.replaceAll(", $", "");
          tab.put("synonyms", text);

          text = collocs.replaceAll(", $", "");
          tab.put("collocs", text);

          text = phrases.replaceAll(", $", "");
          // A lemma's first letter plus a period is expanded, so with lemma "casa", "c. grande"
          // becomes "casa grande".
          if (lemma.length() > 0)
            text = text.replaceAll(lemma.substring(0, 1)+"\\.", lemma);
          tab.put("phrases", text);
          } // if (attr != null && attr.equals("disc"))        
        } // for (int i=0; i<elList.size(); i++)
//    /** <share_row_begin> **/
      
//    /** <center_left> **/
      elList = source.getAllElements("div");
      for (int i=0; i<elList.size(); i++) {
        Element el = (Element)elList.get(i);
        String attr = el.getAttributeValue("id");
        // The defin-dx div takes over the cached markup and resets lemma and contrary before its
        // spans are read.
        if (attr != null && attr.equals("defin-dx")) {
          content = el.toString();
          List litems = el.getAllElements("span");
          lemma = "";
          contrary = "";
          for (int h=0; h<litems.size(); h++) {
            el = (Element) litems.get(h);
            attr = el.getAttributeValue("class");
            // Spans without class are lemma forms joined with ", "; contr spans add their parent's
            // text minus the "CONTR " label and a final period; spe spans append to usage with ",
            // ".
            if (attr == null) {
              if (lemma.length()>0)
                lemma += ", ";
              lemma += el.getTextExtractor().toString();
              }
            else if (attr.equals("contr")) {
              Element elParent = el.getParentElement();
              if (elParent != null) {
                if (contrary.length()>0) 
                  contrary += ", ";
                contrary += elParent.getTextExtractor().toString().replaceFirst("CONTR ", "").replaceAll("\\.\\s*$", "");
                }
            } else if (attr.equals("spe")) {
              if (!tab.containsKey("usage"))
                tab.put("usage", el.getTextExtractor().toString());
              else
                tab.put("usage", tab.get("usage")+", "+el.getTextExtractor().toString());
              }
            }
          // These replace the td pass values only when non-empty.
          if (lemma.trim().length()>0)
            tab.put("lemma", new String(lemma.trim()));
            
          if (contrary.trim().length()>0)
            tab.put("opposites", new String(contrary.trim()));
            
          OutputDocument outputDocument = new OutputDocument((Element)elList.get(i));
          List<Element> elements = ((Element)elList.get(i)).getAllElements();
          for (Element element : elements) {
            if (ALLOWED_HTML_TAGS.contains(element.getName())) {
              attr = element.getAttributeValue("class");
              // A contr span's whole parent is removed from the copy so opposites do not appear
              // among synonyms; other listed tags are removed as in the disc pass.
              if (attr != null && attr.equals("contr")) {
                Element elParent = element.getParentElement();
                outputDocument.remove(elParent);
                }
              else {
                // remove inline tag
                outputDocument.remove(element.getStartTag());
                if (element.getStartTag()!=null && element.getEndTag()!=null &&
                    !element.getStartTag().isSyntacticalEmptyElementTag()) {
                  // remove inline tag
                  outputDocument.remove(element);
                  outputDocument.remove(element.getEndTag());
                  }
                }
              }
            }
          Source sourcedef = new Source(outputDocument.toString());
          
          
          litems = sourcedef.getAllElements("li");
          synonyms = "";
          for (int h=0; h<litems.size(); h++) {
            if (synonyms.length()>0) 
              synonyms += ", ";
            synonyms += ((Element) litems.get(h)).getTextExtractor().toString().replaceAll("\\.\\s*$", "");
            }
          
          // For items "alfa ()" and "beta; gamma." the result is "alfa , beta, gamma": final
          // periods, empty parentheses and doubled commas go and semicolons become commas.
          synonyms = synonyms.replaceAll("\\(\\s*\\)\\s*", "");
          synonyms = synonyms.replaceAll(",\\s*,", ",");
          
          synonyms = synonyms.replaceAll(";", ",");
          synonyms = synonyms.trim();
          if (synonyms.length()>0)
            tab.put("synonyms", synonyms);
          } // if (attr != null && attr.equals("defin-dx"))
        } // for (int i=0; i<elList.size(); i++)	        
//    /** <center_left> **/ 
      } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
    
    return tab;}


  public String getBody(String html){
    // The cache is used only when content is non-empty and html has the same length as the page
    // getHeader saw; otherwise the page is parsed again.
    if (content!=null && content.length()>0 && sblen==html.length())
      return content;

    Source source = new Source(html);
    List elList = source.getAllElements("td");
    for (int i=0; i<elList.size(); i++) {
      Element el = (Element)elList.get(i);
      String attr = el.getAttributeValue("class");
      if (attr != null && attr.equals("disc")) 
        return el.getTextExtractor().toString()+"\n";
      } 

    return null;}
    
  }
