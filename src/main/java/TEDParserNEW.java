/*
 * Parses a talk page into an ordered map. It takes transcript fragments keyed by seek time, the
 * talk id and title, and the video URL from div elements. It then reads keywords, description,
 * title, video and image from meta tags, and an image from link tags. If no id was found it falls
 * back to a raw line scan for the talk id. The transcript text is stored in the content field, and
 * getBody returns it only when called after getHeader with input of the same length.
 */
import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class TEDParserNEW implements WebPageInterface {
    static WebCrawler webcrawler = new WebCrawler();

    public TEDParserNEW() {
    }

    /**
     * url is static, so all instances share the last URL passed to getHeader(u, sb); getBody uses
     * it in its error message.
     */
    String content = null;
    static String url = null;
    int sblen = 0;

    public LinkedHashMap getHeader(String u, String sb) {
        url = u;
        return getHeader(sb);
    }

    public LinkedHashMap getHeader(String sb) {

        //This is the HashMap Object that we will put all of our
        //lovely little keys and values in.
        LinkedHashMap mapValues = new LinkedHashMap();

        // Reset before parsing so getBody never returns the previous page's transcript.
        content = "";
        StringBuffer transcript = new StringBuffer();
        sblen = 0;

        // For null input, getHeader returns null, leaving content empty and sblen zero.
        if (sb == null) {
            return null;
        } else {
            sblen = sb.length();
        }
        // Declared outside the try so the catch can name the last element examined.
        Element el = null;
        CatalogOfGzippedTexts externalmedia = null;

        try {
            // These are the Jericho parsing objects

            Source source = new Source(sb);

            List els = null;
            String attr = null;
            // Get transcript, talk id and video
            els = source.getAllElements("div");
            if (els != null) {
                //iterate over all div tags
                for (int l = 0; l < els.size(); l++) {
                    el = (Element) els.get(l);

                    attr = el.getAttributeValue("id");
                    if (attr != null) {
                        // "transcriptText" and "share_and_save" must match exactly, while
                        // "videoPlayer" only has to be contained in the id.
                        if (attr.equals("transcriptText")) {
                            List elHref = el.getAllElements("a");
                            if (elHref != null) {
                                //iterate over all link tags
                                for (int j = 0; j < elHref.size(); j++) {
                                    el = (Element) elHref.get(j);
                                    attr = el.getAttributeValue("class");
                                    if (attr != null && attr.equals("transcriptLink")) {
                                        String seekvideo = el.getAttributeValue("onclick");
                                        if (seekvideo != null) {
                                            // # Format: $onclick=t.seekTranscriptVideo(250);
                                            seekvideo = seekvideo.replaceFirst(".*\\(", "");
                                            seekvideo = seekvideo.replaceFirst("\\).*", "");
                                            seekvideo = seekvideo.replaceAll("[^\\d]+", "");
                                            mapValues.put("transcription/seekvideo:id=" + seekvideo, el.getTextExtractor().toString());
                                            // Fragments are joined with a trailing space, which
                                            // the trim after the loop removes.
                                            content = content + el.getTextExtractor().toString() + " ";
                                        } else {
                                            seekvideo = el.getAttributeValue("href");
                                            if (seekvideo != null) {
                                                // Without onclick, every non-digit in the href is
                                                // dropped, so "#t-12000" gives "12000".
                                                seekvideo = seekvideo.replaceAll("[^\\d]+", "");
                                                mapValues.put("transcription/seekvideo:id=" + seekvideo, el.getTextExtractor().toString());
                                                content = content + el.getTextExtractor().toString() + " ";
                                            }
                                        }
                                    }
                                }
                            }
                            content = content.trim();
                            if (transcript.length() > 0) {
                                mapValues.put("transcript", transcript.toString());

                            }
                        } else if (attr.equals("share_and_save")) {
                            // The talk id and title come from the data-id and data-title
                            // attributes of the share_and_save div.
                            attr = el.getAttributeValue("data-id");
                            if (attr != null) {
                                mapValues.put("talkid", attr);
                            }
                            attr = el.getAttributeValue("data-title");
                            if (attr != null) {
                                mapValues.put("title", attr);
                            }
                        } else if (attr.contains("videoPlayer")) {
                            List elHref = el.getAllElements("a");
                            if (elHref != null) {
                                //iterate over all link tags
                                for (int j = 0; j < elHref.size(); j++) {
                                    el = (Element) elHref.get(j);
                                    attr = el.getAttributeValue("href");
                                    if (attr != null && attr.contains(".mp4")) {
                                        attr = attr.replaceFirst("\\.mp4.*$", ".mp4");
                                        mapValues.put("videourl", attr);
                                        mapValues.put("videopath", "talks/" + attr.replaceAll(".*/", ""));
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // Get keywords, description, title, video and image
            els = source.getAllElements("meta");
            if (els != null) {
                //iterate over all meta tags
                for (int l = 0; l < els.size(); l++) {
                    el = (Element) els.get(l);
                    // Meta tags without a content attribute are skipped entirely.
                    String info = el.getAttributeValue("content");
                    if (info != null) {
                        attr = el.getAttributeValue("name");
                        if (attr != null) {
                            if (attr.equalsIgnoreCase("keywords")) {
                                // Only the first "TED," and the first "Talks," are removed; if
                                // only commas or spaces remain, no keywords key is stored.
                                info = info.replaceFirst("TED,", "");
                                info = info.replaceFirst("Talks,", "");
                                if (!info.matches("^\\s*,*\\s*$"))
                                    mapValues.put("keywords", info);
                            } else if (attr.equalsIgnoreCase("description")) {
                                // The character class also matches a space or "|" after the word,
                                // so "TED | Talks, Foo" gives "Foo".
                                info = info.replaceFirst("TED[ |,]+", "");
                                info = info.replaceFirst("Talks[ |,]+", "");
                                mapValues.put("description", info);
                            } else if (attr.equalsIgnoreCase("title")) {
                                // Runs after the div loop, so the meta title replaces any
                                // data-title taken earlier.
                                info = info.replaceFirst("\\s*\\| Video on TED.com", "");
                                mapValues.put("title", info);
                            }
                        } else {
                            attr = el.getAttributeValue("property");
                            if (attr != null) {
                                // og:video holds the mp4 URL of the talk
                                if (!mapValues.containsKey("videourl") && attr.equalsIgnoreCase("og:video")) {
                                    mapValues.put("videourl", info);
                                    mapValues.put("videopath", "talks/" + info.replaceAll(".*/", ""));
                                } else if (attr.equalsIgnoreCase("og:image")) {
                                    mapValues.put("image", info);
                                }
                            }

                        }
                    }
                }
            }
            els = source.getAllElements("link");
            if (els != null) {
                //iterate over all link tags
                for (int l = 0; l < els.size(); l++) {
                    el = (Element) els.get(l);
                    attr = el.getAttributeValue("href");
                    // The first link href ending in ".jpg" overwrites any og:image value.
                    if (attr != null && attr.endsWith(".jpg")) {
                        mapValues.put("image", attr);
                        break;
                    }
                }
            }

            if (!mapValues.containsKey("talkid")) {
                // The raw HTML is scanned line by line; a line containing data-id="1234" yields
                // "1234", and only the first such line is used.
                String[] lines = sb.split("\n");
                for (String line : lines) {
                    if (line.contains("data-id=")) {
                        mapValues.put("talkid", line.replaceFirst("^.*data-id=\"", "").replaceFirst("\".*$", ""));
                        break;
                    }
                }
                if (!mapValues.containsKey("talkid")) {
                    // With no talk id at all, the transcript is dropped, so getBody returns an
                    // empty string.
                    content = "";
                }


            }

        } catch (Exception e) {
            // Keys found before the failure stay in the returned map.
            e.printStackTrace();
            if (el != null)
                System.err.println("WARNING! Header parsing error (tag: " + el.getName() + ")");
            else
                System.err.println("WARNING! Header parsing error.");
            if (externalmedia != null)
                externalmedia.close();
        }
        return mapValues;
    }


    public String getBody(String u, String sb) {
        return getBody(sb);
    }

    public String getBody(String sb) {
        // Returns the stored transcript, or "" when none was kept, only if sb has the same length
        // as the page given to getHeader; otherwise it returns an error message with the last URL.
        if (content != null && sb != null && sblen == sb.length()) {
            if (content.length() == 0)
                return "";
            else
                return content;
        } else {
            return ("Parsing error on " + url);
        }
    }


}
