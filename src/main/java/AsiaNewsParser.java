/*
 * Turns a news article page into a header map and, separately, into plain article text, both using
 * the Jericho parser. getHeader reads the meta description and keywords, then classed spans for
 * date, subtitle, title, location, author and related links. It then takes the first lightbox
 * image and the first language-switch link, from which it can build URLs for the other two
 * language editions. If the page has no non-empty article span, the map is emptied, even after a
 * logged exception. getBody parses the page again on its own, so it needs no prior getHeader call,
 * and it returns null when the article span is absent.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class AsiaNewsParser implements WebPageInterface {

	@SuppressWarnings("unchecked")
	public LinkedHashMap getHeader(String sb) {
		LinkedHashMap mapValues = new LinkedHashMap();
		boolean emptynews = true;
		Element el = null;
		try {
			Source source = new Source(sb);
			int l;
			List els = source.getAllElements("meta");
			if(els != null) {
				for(l=0; l<els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("name");
					if(attr != null && (attr.equals("description") || attr.equals("keywords"))) {
						mapValues.put(attr.toLowerCase(), el.getAttributeValue("content"));
					}
				}
			}
			
			els = source.getAllElements("span");
			if(els != null) {
				int count_also_see = 1;
				for(l=0; l<els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if(attr != null) {
						String content = el.getTextExtractor().toString().trim();
						if(content.length() > 0) {
							// Apart from see_also, which collects one URL per line, each field
							// keeps its first non-empty span.
							if(attr.equals("sottotitolo")) {
								if(content.matches(".*[0-9]+/[0-9]+/[0-9]+.*")) {
									content = content.replaceFirst("\ufffd ", "");
									String nums[] = content.split("[/| ]");
									// For "25/03/2010", the split gives 25, 03 and 2010, and the
									// date becomes "2010/03/25". When the third piece is not four
									// digits, the text is kept as it is.
									if(nums[2].matches("\\d\\d\\d\\d")) content = nums[2] + "/" + nums[1] + "/" + nums[0];
									if(!mapValues.containsKey("date")) mapValues.put("date", content);
								}
								else if(!mapValues.containsKey("subtitle")) mapValues.put("subtitle", content);
							}
							else if(attr.equals("articolo_dossier")) {
								if(!mapValues.containsKey("title")) mapValues.put("title", content);
							}
							else if(attr.equals("occhiello")) {
								if(!mapValues.containsKey("location")) mapValues.put("location", content);
							}
							else if(attr.equals("autore")) {
								if(!mapValues.containsKey("author")) mapValues.put("author", content);
							}
							else if(attr.equals("titolo_D")) {
								List hrefs = el.getChildElements();
								if(hrefs.size() > 0) {
									// Uses the href of the span's first child element, prefixed
									// with the site root.
									if(!mapValues.containsKey("see_also")) mapValues.put("see_also", "http://www.asianews.it/" + ((Element)hrefs.get(0)).getAttributeValue("href"));
									else mapValues.put("see_also", mapValues.get("see_also") + "\nhttp://www.asianews.it/" + ((Element)hrefs.get(0)).getAttributeValue("href"));
								}
							}
							else if(attr.equals("articolo_inside")) emptynews = false;
						}
					}
				}
			}
			
			els = source.getAllElements("a");
			if(els != null) {
				for(l=0; l<els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if(attr != null && attr.equals("lightbox")) {
						// Greedy ".+/" leaves only the file name: "img/foto/abc.jpg" gives
						// "abc.jpg".
						mapValues.put("image", el.getAttributeValue("href").replaceAll(".+/", ""));
						break;
					}
					else {
						attr = el.getAttributeValue("rel");
						if(attr != null && attr.equals("lightbox")) {
							mapValues.put("image", el.getAttributeValue("href").replaceAll(".+/", ""));
							break;
						}
					}
				}
			}
			
			els = source.getAllElements("a");		// Links
			if(els != null) {
				for(l=0; l<els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if(attr != null && attr.equals("select")) {
						String href = el.getAttributeValue("href");
						if(href != null && href.length() > 0) {
							if(href.matches(".+\\-\\d+\\.htm.*")) {
								// Greedy "^.*-" cuts up to the last dash:
								// "news-en/some-title-1234.htm" yields "1234". That number builds
								// index URLs for the two languages the path does not name.
								String newsnum = href.replaceFirst("^.*-", "").replaceAll("\\.htm.*$", "");
								if(href.contains("news-en/")) {
									mapValues.put("links/link:lang=it", "http://www.asianews.it/index.php?l=it&art="+newsnum);
									mapValues.put("links/link:lang=zh", "http://www.asianews.it/index.php?l=zh&art="+newsnum);
								}
								else if(href.contains("news-zh/")) {
									mapValues.put("links/link:lang=it", "http://www.asianews.it/index.php?l=it&art="+newsnum);
									mapValues.put("links/link:lang=en", "http://www.asianews.it/index.php?l=en&art="+newsnum);
								}
								else if(href.contains("notizie-it/")) {
									mapValues.put("links/link:lang=en", "http://www.asianews.it/index.php?l=en&art="+newsnum);
									mapValues.put("links/link:lang=zh", "http://www.asianews.it/index.php?l=zh&art="+newsnum);
								}
								break;
							}
							// For other links, the size parameter and everything after it is
							// dropped, relative links are made absolute, and the l= value is
							// swapped for each other language.
							href = href.replaceFirst("&size=.*", "");
							if(!href.startsWith("http://")) href = "http://www.asianews.it/" + href;
							if(href.contains("?l=it")) {
								mapValues.put("links/link:lang=en", href.replaceFirst("\\?l=it", "\\?l=en"));
								mapValues.put("links/link:lang=zh", href.replaceFirst("\\?l=it", "\\?l=zh"));
							}
							else if(href.contains("?l=en")) {
								mapValues.put("links/link:lang=it", href.replaceFirst("\\?l=en", "\\?l=it"));
								mapValues.put("links/link:lang=zh", href.replaceFirst("\\?l=en", "\\?l=zh"));
							}
							else if(href.contains("?l=zh")) {
								mapValues.put("links/link:lang=en", href.replaceFirst("\\?l=zh", "\\?l=en"));
								mapValues.put("links/link:lang=it", href.replaceFirst("\\?l=zh", "\\?l=it"));
							}
						}
						// Only the first link with class select is examined, whichever branch ran.
						break;
					}
				}
			}
		
		} catch(Exception e) {
			e.printStackTrace();
			if(el != null) {
				System.err.println("WARNING! Header parsing error (tag: "+el.getName()+")");
			}
			else {
				System.err.println("WARNING! Header parsing error.");
			}
		}
		// Runs after the catch as well, so a page without an article span returns an empty map
		// even if parsing failed.
		if(emptynews) mapValues.clear();
		return mapValues;
	}
	

	public String getBody(String sb) {
		// Bare <p> tags become a marker that later turns into line breaks.
		Source source = new Source(sb.replaceAll("<p\\s*>", "__BR__"));
		List els = source.getAllElements("span");
		if(els != null) {
			for(int l=0; l<els.size(); l++) {
				Element el = (Element) els.get(l);
				String attr = el.getAttributeValue("class");
				if(attr != null && attr.equals("articolo_inside")) {
					// Reuses els, but the return below ends the outer loop before els is read
					// again.
					els = el.getAllElements("div");
					StringBuffer article = new StringBuffer();
					for(int p=0; p<els.size(); p++) {
						Element elem = (Element) els.get(p);
						attr = elem.getTextExtractor().toString().trim();
						// Each non-empty div inside the article span becomes one paragraph line.
						if(attr.length() > 0) article.append(attr.replaceAll("__BR__", "\n")).append("\n");
					}
					// With no text-bearing divs, falls back to the span's whole text. A fixed
					// character run plus whitespace becomes a newline, and markers become blank
					// lines.
					if(article.length() == 0) {
						String text = el.getTextExtractor().toString().trim();
						text = text.replaceAll(" \ufffd\ufffd\ufffd\\s*", "\n");
						article.append(text.replaceAll("__BR__", "\n\n"));
					}
					return article.toString();				
				}
			}			
		}
		return null;
	}

	@Override
	public LinkedHashMap getHeader(String url, String sb) {
		return getHeader(sb);
	}

	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}
}
