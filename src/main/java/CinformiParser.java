/*
 * Reads a page's content div for a date and paragraph text and finds an embedded YouTube video id,
 * downloading the video into the local video directory when no .flv copy is there yet. getHeader
 * does all the work and leaves the paragraph text in the content field, which getBody returns
 * unchanged, so getHeader must run first. url is static, so every instance shares it, and it only
 * appears in warnings. htmlEntityDecode is a standalone static helper that neither getHeader nor
 * getBody calls.
 */
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPageInterface;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import main.YouTubeVideo;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class CinformiParser implements WebPageInterface {

  private static WebCrawler webcrawler = new WebCrawler();

  static String url = null;
  String content = null;
  
  public LinkedHashMap getHeader(String url, String html) {
    CinformiParser.url = url;
    return getHeader(html);
  }

  public String getBody(String url, String html) {
    return getBody(html);
  }

  /**
   * Estrae data, testo e id del video YouTube della pagina HTML;
   * se il video non e' presente in locale viene scaricato.
   * */
  public LinkedHashMap getHeader(String html) {
    LinkedHashMap mapValues = new LinkedHashMap();
    // Title is always present, as an empty string.
    mapValues.put("title", "");
    content = "";
    Element el = null;
    try {
      // br tags become a placeholder so line breaks survive text extraction; the placeholder is
      // turned back into newlines once the paragraphs are collected.
      Source source = new Source(html.replaceAll("<br />", "__BR__"));
      List els = source.getAllElements("div");
      if (els != null) {
        for (int l = 0; l < els.size(); l++) {
          el = (Element) els.get(l);
          String attr = el.getAttributeValue("class");
          if (attr != null && attr.contains("content")) {
            // els is reused for this div's paragraphs, so the break below must end the outer loop
            // before it would index the wrong list; only the first div whose class contains
            // "content" is read.
            els = el.getAllElements("p");
            content = "";
            for (int e = 0; e < els.size(); e++) {
              el = (Element) els.get(e);
              // A paragraph made only of whitespace, digits, slashes or '|' is taken as the date,
              // e.g. "12/03/2010"; other paragraphs are kept only when they have no class
              // attribute.
              if (el.getTextExtractor().toString().matches("^[\\s|\\d|/]+$"))
                mapValues.put("date", el.getTextExtractor().toString());
              else {
                attr = el.getAttributeValue("class");
                if (attr == null)
                  content += el.getTextExtractor().toString() + "\n\n";
              }
            }
            break;
          }
        }
        content = content.replaceAll("__BR__", "\n");
      }
      
      
      els = source.getAllElements("iframe");
      if (els != null && els.size() > 0) {
        for (int l = 0; l < els.size(); l++) {
          el = (Element) els.get(l);
          String attr = el.getAttributeValue("src");
          if (attr != null && attr.contains("youtube"))
            mapValues.put("youtubeid", attr.replaceFirst("\\?.*", "").replaceFirst("^.*/", ""));
        }
      }
      if (!mapValues.containsKey("youtubeid")) {
       
        // Object embeds are searched only when no iframe gave an id.
        els = source.getAllElements("param");
        if (els != null) {
          for (int l = 0; l < els.size(); l++) {
            el = (Element) els.get(l);
            String attr = el.getAttributeValue("value");
            if (attr != null && attr.contains("http://www.youtube.com/v/")) {
              mapValues.put("youtubeid", attr.replaceFirst("http://www.youtube.com/v/", "").replaceFirst("\\?.*", ""));
              break;
            }
          }
        }
      }      
      
      
      
      if (mapValues.containsKey("youtubeid")) {
        String videoid = (String)mapValues.get("youtubeid");
        if (videoid != null) {
            // The local copy is looked up as video/<id>.flv relative to the working directory.
            File filevideo = new File("video/"+videoid+".flv");
            if (!filevideo.exists()) {
              String videourl = "http://www.youtube.com/watch?v="+videoid;
              System.err.println("Downloading Youtube video "+videourl);
              mapValues.put("videourl", videourl);
              YouTubeVideo youtube = new YouTubeVideo();
              // The output directory is set through the static option parser before the download
              // call.
              YouTubeVideo.getCommandLineOptions(new String[] {"-O", "video/"});
              youtube.getvideo(videourl, "video/");
              // Waits a fixed ten seconds, then checks for the file again and reports only when it
              // is still absent.
              Thread.sleep(10000);  //10 s.
              if (!filevideo.exists())
                System.err.println("Error! Youtube video hasn't been downloaded");
              } else {
                // videopath is recorded only when the file already existed before this call.
                mapValues.put("videopath", "video/"+videoid+".flv");
              }
          }
      }
      
      
      // videourl is set only on the download branch, so this warning appears for any page where no
      // download was attempted.
      if (!mapValues.containsKey("videourl")) 
        System.err.println("# Warning! YouTube video in "+url+" not found");

    } catch (Exception e) {
      if (el != null) {
        System.err.println("WARNING! Header parsing error (tag: " + el.getName() + ")");
        e.printStackTrace();
      } else
        System.err.println("WARNING! Header parsing error.");
    }
    return mapValues;
  }
  
  
  /**
   * Decodes decimal references such as "&#233;" into the character. "&#x41;", "&#;" and any
   * reference with a non-digit are copied unchanged. Scanning stops at the first "&#" with no
   * later ';'.
   */
  public static String htmlEntityDecode(String s) {
    int i = 0, j = 0, pos = 0, n;
    char c;
    StringBuffer sb = new StringBuffer();

    while ((i = s.indexOf("&#", pos)) != -1) {
      if ((j = s.indexOf(';', i)) != -1) {
        n = -1;
        for (i += 2; i < j; ++i) {
          c = s.charAt(i);
          if ('0' <= c && c <= '9')
            n = (n == -1 ? 0 : n * 10) + c - '0';
          else
            break;
        }
        if (i != j)
          n = -1;

        if (n != -1) {
          // lastIndexOf finds the "&#" that opened this reference, so the text from pos up to it
          // is copied before the decoded char; for "a&#233;b", pos is 0, that index is 1, and i
          // moves past the ';' to 7.
          sb.append(s, pos, s.lastIndexOf("&#", j));
          sb.append((char) n);
          i = j + 1;
        } else {
          // On a failed reference, text up to where the digit scan stopped is copied and scanning
          // resumes from there.
          for (int k = pos; k < i; ++k)
            sb.append(s.charAt(k));
        }
      } else
        break;
      pos = i;
    }
    // Empty only when the loop stopped before handling any reference.
    if (sb.length() == 0)
      return s;
    sb.append(s.substring(pos, s.length()));
    return sb.toString();
  }
  
  
  public String getBody(String html) {
    return content;
  }
}
