/*
 * Extracts the text and the first video link of a blog post page using the Jericho parser. It
 * downloads that video into the video folder when its file is absent. getHeader fills the map with
 * a fixed encoding, the video URL and path, and the page's content-type, and stores the post text
 * in a field. getBody ignores its arguments and returns that field, so it must follow getHeader
 * for the same page.
 */
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.YouTubeVideo;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class BeppeGrilloParser {

	String content = null;
	

	public Map getHeader(String url, String html) {
		Map<String, String> mapValues = new LinkedHashMap<String, String>();
		content = "";
		mapValues.put("encoding", "ISO-8859-1");
		
		
		final Source source = new Source(html);
		// A null logger turns off Jericho's parse warnings.
		source.setLogger(null);
        source.fullSequentialParse();

		List els = source.getAllElements("div");
		if(els != null) {
			for(int l=0; l<els.size(); l++) {
				final Element el = (Element) els.get(l);
				String attr = el.getAttributeValue("id");
				if(attr != null && attr.contains("post_principale")) {
					List els2 = el.getAllElements("p");
					if(els2 != null) {
						for(int e=0; e<els2.size(); e++) {
							final Element subel = (Element) els2.get(e);
							
					        Element parentel = subel.getParentElement();
					        String parentid = parentel.getAttributeValue("id");
							attr = subel.getAttributeValue("class");
							if(attr != null) {
								// The first paragraph with any class attribute ends text
								// collection for the post.
								break;
							}
							// Keeps paragraphs whose parent has no id or an id containing the post
							// marker.
							if(parentid == null || parentid.contains("post_principale")) {
								content += subel.getTextExtractor().toString() + "\n";
							}
						}
					}
					
					els2 = el.getAllElements("a");
					if(els2 != null) {
						for(int e=0; e<els2.size(); e++) {
							final Element subel = (Element) els2.get(e);
							attr = subel.getAttributeValue("class");
							String videourl = subel.getAttributeValue("href");
							if((attr  != null && attr.contains("videoMainPost") && videourl != null) || (videourl != null && (videourl.contains("youtube.com/watch?") || videourl.contains("youtu.be")))){
								videourl = videourl.replaceFirst("&.+", "");
								videourl = videourl.replaceFirst("^.*//", "http://");
								videourl = videourl.replaceFirst("http://youtube.com/", "http://www.youtube.com/");
								if(!videourl.contains("/watch?v=")) {
									videourl = videourl.replaceFirst("^.+/", "");
									videourl = "http://www.youtube.com/watch?v=" + videourl; 
								}
								if(videourl.contains(".youtube.com/watch?v=") && !videourl.contains("&")) {
									mapValues.put("videourl", videourl);
									final String videoid = videourl.replaceFirst("^.+/watch.+v=", "");
									mapValues.put("videopath", "video/"+videoid+".flv");
									final File filevideo = new File("video/"+videoid+".flv");
									// Downloads only when the file is missing, then checks for the
									// file again.
									if(!filevideo.exists()) {
										YouTubeVideo youtube = new YouTubeVideo();
										YouTubeVideo.getCommandLineOptions(new String[] {"-O", "video/"});
										youtube.getvideo(videourl, "video/");
										if(!filevideo.exists()) System.err.println("Error! Youtube video hasn't been downloaded");
									}
									// The first valid video ends the scan. Invalid ones are
									// reported and skipped.
									break;
								}
								else System.err.println("Video url not valid: " + subel.getAttributeValue("href"));
							}
						}
					}
					// Only the first post div is processed.
					break;
				}
			}
		}
		
		els  = source.getAllElements("meta");
		if(els != null) {
			for(int l=0; l<els.size(); l++) {
				final Element el = (Element) els.get(l);
				String attr = el.getAttributeValue("http-equiv");
				if(attr != null) {
					attr = el.getAttributeValue("content");
					// Every meta with both http-equiv and content overwrites this value, so the
					// last one wins.
					if(attr != null) mapValues.put("content-type", attr);
				}
			}
		}
		
		return mapValues;
	}


	public String getBody(String url, String html) {
		return content;
	}

}
