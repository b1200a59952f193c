import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPage;
import fbk.hlt.web.WebPageInterface;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

import main.YoutubeDownloader;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

public class EuronewsParser implements WebPageInterface {

    /**
     * One crawler shared by all instances, used to fetch a video URL and read its content type.
     */
    private static WebCrawler webcrawler = new WebCrawler();
    /**
     * Static page address, shared by all instances, used only in warning messages.
     */
    private static String url = null;

    public LinkedHashMap getHeader(String url, String html){
        this.url = url;
        return getHeader(html);
    }

    public String getBody(String url, String html){
        return getBody(html);
    }

    public LinkedHashMap getHeader(String html) {

        LinkedHashMap mapValues = new LinkedHashMap();
        // title starts empty so the key is present even when parsing fails early.
        mapValues.put("title","");
        Element el = null;

        try {

            Source source = new Source(html);
            List els = source.getAllElements(HTMLElementName.OL);
            if (els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    String attr = el.getAttributeValue("id");
                    if(attr != null) {
                        // Inside the languageNav list, an item whose class is a single word gives
                        // that word as the language code and its first child's href as the link,
                        // e.g. class fr gives the key links/link:lang=fr.
                        if(attr.equals("languageNav")) {
                            List liels = el.getAllElements(HTMLElementName.LI);
                            if(liels != null){
                                for(int i=0; i<liels.size(); i++){
                                    el = (Element) liels.get(i);
                                    String name = el.getAttributeValue("class");
                                    if(name != null && !name.contains(" ")) {
                                        if((el.getChildElements()).size() > 0)
                                            mapValues.put("links/link:lang=" + name, el.getChildElements().get(0).getAttributeValue("href"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Unselected options with a lang attribute also add links, but only when the value has
            // a digit-only four/two/two path segment. They overwrite any same-language link taken
            // from the list.
            els = source.getAllElements(HTMLElementName.OPTION);
            if(els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    String attr = el.getAttributeValue("selected");
                    if(attr == null) {
                        attr = el.getAttributeValue("lang");
                        if(attr != null) {
                            String link = el.getAttributeValue("value");

                            if(link != null && link.matches(".+/\\d\\d\\d\\d/\\d\\d/\\d\\d/.+"))
                                mapValues.put("links/link:lang=" + attr, link);
                        }
                    }
                }
            }

            els = source.getAllElements(HTMLElementName.META);
            if (els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    // http-equiv is checked before name; matches are stored as meta_keywords or
                    // meta_content-language.
                    String attr = el.getAttributeValue("http-equiv");
                    if (attr == null)
                        attr = el.getAttributeValue("name");
                    if(attr != null){
                        if(attr.equals("keywords") || attr.equals("content-language")) {
                            mapValues.put("meta_" + attr.toLowerCase(), el.getAttributeValue("content"));
                        }
                    }
                }
            }

            els = source.getAllElements(HTMLElementName.DIV);
            if (els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    String attr = el.getAttributeValue("class");
                    if(attr != null) {
                        // Only the first div with either teaser class is scanned. Its nested
                        // elements are visited in document order, and later ones overwrite earlier
                        // values, so a strong element after a link replaces the link's title.
                        if(attr.equals("col-p-lr clear") || attr.equals("col-p-lr-ds")) {
                            els = el.getAllElements();
                            for(int e=0; e<els.size(); e++) {
                                el = (Element) els.get(e);
                                if (el.getName().equalsIgnoreCase(HTMLElementName.IMG))
                                    mapValues.put("image", el.getAttributeValue("src"));
                                else if(el.getName().equalsIgnoreCase(HTMLElementName.A)) {
                                    mapValues.put("title", el.getTextExtractor().toString());
                                    attr = el.getAttributeValue("href");
                                    // The date is the ten characters after the leading slash, e.g.
                                    // /1234/56/78/x gives 1234/56/78.
                                    if(attr != null && attr.matches("/\\d+/\\d+/\\d+/.*"))
                                        mapValues.put("date", attr.substring(1, 11));
                                }
                                else if(el.getName().equalsIgnoreCase(HTMLElementName.SPAN)) {
                                    attr = el.getAttributeValue("class");
                                    if (attr != null && attr.equalsIgnoreCase("location")) {
                                        mapValues.put("georef", el.getTextExtractor().toString());
                                    }
                                }
                                else if(el.getName().equalsIgnoreCase(HTMLElementName.H2)) {
                                    // The first h2 becomes keywords and any later h2 becomes
                                    // section, as does every h3.
                                    if(mapValues.containsKey("keywords"))
                                        mapValues.put("section", el.getTextExtractor().toString());
                                    else
                                        mapValues.put("keywords", el.getTextExtractor().toString());
                                }
                                else if(el.getName().equalsIgnoreCase(HTMLElementName.H3)) {
                                    mapValues.put("section", el.getTextExtractor().toString());
                                }
                                else if(el.getName().equalsIgnoreCase(HTMLElementName.STRONG)) {
                                    mapValues.put("title", el.getTextExtractor().toString());
                                }
                            }
                            break;
                        }
                    }
                }
            }

            els = source.getAllElements(HTMLElementName.P);
            if (els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    String attr = el.getAttributeValue("class");
                    if(attr != null) {
                        // Keeps the text after the last colon. If keywords exist already, the list
                        // replaces them when it contains them as a whole comma-separated item,
                        // ignoring case, and is otherwise appended. E.g. "Sport" and "Tags:
                        // Calcio, Sport" give "Calcio, Sport", while "Tennis" gives "Tennis,
                        // Calcio, Sport".
                        if(attr.equalsIgnoreCase("keywordList")) {
                            String keys = (String) mapValues.get("keywords");
                            if(keys == null)
                                mapValues.put("keywords", el.getTextExtractor().toString().replaceFirst(".*:\\s*",""));
                            else {
                                String keys_tmp = el.getTextExtractor().toString().replaceFirst(".*:\\s*","").replaceAll(",\\s+", ", ");
                                if((", " + keys_tmp.toLowerCase() + ",").contains(", " + keys.toLowerCase() + ","))
                                    mapValues.put("keywords", keys_tmp);
                                else
                                    mapValues.put("keywords", keys + ", " + keys_tmp);
                            }
                        }
                    }
                }
            }

            // video
            if(html.contains("file:")) {

                // After flattening line breaks, takes the value that follows the last file: in the
                // page, up to the next quote. The .com video host is then rewritten to .net and
                // any query string dropped.
                String videourl = html.replaceAll("[\n|\r]"," ").replaceFirst(".*file:\\s*[\"|']","").replaceFirst("[\"|'].*","");
                videourl = videourl.replaceFirst("http://video.euronews.com", "http://video.euronews.net").replaceFirst("\\?.*","");
                // A value that is not already a full .flv URL on the video host is prefixed with
                // it. A bare flv/abc also gains a .flv ending, while any other value gets no
                // suffix.
                if(!videourl.startsWith("http://video.euronews.") || !videourl.endsWith(".flv")) {
                    if(videourl.startsWith("flv/"))
                        videourl = "http://video.euronews.net/" + videourl + ".flv";
                    else videourl = "http://video.euronews.net/" + videourl;
                }
                // A file at the URL's path under the working directory counts as already fetched.
                // Otherwise the URL is requested and kept only when the reply's content type
                // mentions video or flv.
                File flvfile = new File(videourl.replaceFirst("http://",""));
                if(flvfile.exists()) {
                    mapValues.put("videourl", videourl);
                    mapValues.put("videopath", videourl.replaceFirst("http://",""));
                }
                else {
                    WebPage webpage = webcrawler.getPage(new URL(videourl), true);
                    if(webpage != null && (webpage.getContentType().contains("video") || webpage.getContentType().contains("flv"))) {
                        mapValues.put("videourl", videourl);
                        mapValues.put("videopath", videourl.replaceFirst("http://",""));
                        System.err.print("# VIDEOURL: " + videourl + " ");
                    }
                }
            }
            else {
                els = source.getAllElements(HTMLElementName.IFRAME);
                if(els != null) {
                    for(int l=0; l<els.size(); l++) {
                        el = (Element) els.get(l);
                        String attr = el.getAttributeValue("src");
                        if(attr != null && attr.contains("youtube")) {
                            String videourl = attr.replaceFirst("^//","http://").replaceFirst("\\?.*","");
                            File videodir = new File(videourl.replaceFirst("http://","").replaceFirst("/[^/]+$",""));
                            String videoname = videourl.replaceAll(".+/","");
                            // Frames whose target would resolve to the working directory itself or
                            // outside it are skipped, so nothing is downloaded for them.
                            if(!isInsideWorkingDir(new File(videodir, videoname)) || !isInsideWorkingDir(new File(videourl.replaceFirst("http://",""))))
                                continue;
                            YoutubeDownloader youtube = new YoutubeDownloader();
                            // After the download call, an .mp4 file at the URL path, or failing
                            // that an .aac file, marks success. The recorded videopath then ends
                            // in .flv or .mp3 respectively.
                            youtube.download(videourl, 18, "UTF-8", null, videodir, videoname);
                            File mp4file = new File(videourl.replaceFirst("http://","") + ".mp4");
                            File aacfile = new File(videourl.replaceFirst("http://","") + ".aac");
                            if(mp4file.exists()) {
                                mapValues.put("videourl", videourl);
                                mapValues.put("videopath", videourl.replaceFirst("http://","") + ".flv");
                            }
                            else if(aacfile.exists()) {
                                mapValues.put("videourl", videourl);
                                mapValues.put("videopath", videourl.replaceFirst("http://", "") + ".mp3");
                                System.err.print("# VIDEOURL: " + videourl + " ");
                            }
                        }
                    }
                }
            }

        } catch(Exception e){
            if(el != null) {
                System.err.println("WARNING! Header parsing error (tag: " + (el.getName()) + ") on " + url);
                e.printStackTrace();
            }
            else System.err.println("WARNING! Header parsing error on " + url);
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return mapValues;
    }

    /**
     * Resolves both paths canonically, following .. and symbolic links, and accepts only paths
     * strictly below the current directory. With base /w, /w/a passes, while /w, /x and /wx fail,
     * since Path compares whole name components. Throws IOException if a path cannot be resolved.
     */
    private static boolean isInsideWorkingDir(File file) throws IOException {
        File base = new File("").getCanonicalFile();
        File target = file.getCanonicalFile();
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }

    /**
     * Reads only divs with id article-text or articleTranscript, keeping their nested p elements
     * without a class, one per line.
     */
    public String getBody(String html) {

        Source source = new Source(html);
        StringBuffer article = new StringBuffer();

        List els = source.getAllElements(HTMLElementName.DIV);
        if (els != null){
            for (int l=0;l < els.size();l++) {
                Element el = (Element) els.get(l);
                String attr = el.getAttributeValue("id");
                if(attr != null) {
                    if(attr.equals("article-text") || attr.equals("articleTranscript")) {
                        article.setLength(0);
                        List pels = el.getAllElements();
                        for(int p=0; p<pels.size(); p++) {
                            el = (Element) pels.get(p);
                            if (el.getName().equalsIgnoreCase(HTMLElementName.P) && el.getAttributeValue("class") == null)
                                article.append(el.getTextExtractor().toString() + "\n");
                        }
                    }
                }
                // Returns as soon as a matching block has yielded text, so the first such block
                // with classless paragraphs wins; null when none has any.
                if(article.length() > 0)
                    return article.toString();
            }
        }
	    return null;
    }

}
