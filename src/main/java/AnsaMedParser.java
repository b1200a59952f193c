/*
 * Reads a news article page with the Jericho parser into a map of title, date, image, keywords and
 * category, and keeps the article text for a later getBody call. The two-argument getHeader
 * records the URL in a static field before parsing. The one-argument form walks div, meta and
 * table elements in turn. It then strips agency tags from the text and, for non-Arabic pages,
 * splits off a leading place-name prefix as georef using posBeginningUWords. getBody returns the
 * stored text only when its argument has the length of the page getHeader last parsed.
 */
import fbk.hlt.web.WebPageInterface;

import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class AnsaMedParser implements WebPageInterface {

	String content = null;
	/**
	 * Static, so it is shared by all instances. The language check near the end of getHeader reads
	 * it, so the two-argument getHeader must set it first; otherwise the exception is caught,
	 * logged, and the partial map is returned.
	 */
	static String url = null;
	int sblen = 0;

	@Override
	public LinkedHashMap getHeader(String url, String sb) {
		AnsaMedParser.url = url;
		return getHeader(sb);
	}

	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}

	@SuppressWarnings("unchecked")
	public LinkedHashMap getHeader(String sb) {
		LinkedHashMap mapValues = new LinkedHashMap();
		content = "";
		sblen = 0;
		if(sb == null) return null;
		sblen = sb.length();
		Element el = null;
		try {
			Source source = new Source(sb);
			int l;
			List els = source.getAllElements("div");
			if(els != null) {
				for(l=0; l<els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if(attr == null) continue;
					if(attr.equals("title")) {
						mapValues.put("title", el.getTextExtractor().toString());
					}
					else if(attr.equals("release")) {
						if (el.getTextExtractor().toString().matches("\\d+-\\d+-\\d+ \\d+:\\d+")) {
							// A release text such as "12-05-2010 14:30" gives "12/05/2010": the
							// first ten characters, with dashes turned into slashes.
							mapValues.put("date", el.getTextExtractor().toString().substring(0,10).replaceAll("-", "/"));
						}
						// Ends the whole div scan, so divs after the release date are never read.
						break;
					}
					else if(attr.equals("content") || attr.contains("article-content")) {
						content = el.getTextExtractor().toString();
					}
					else if(attr.equals("image") || attr.contains("news-photo")) {
						List imgs = el.getAllElements("img");
						if(imgs != null && imgs.size() > 0) {
							el = (Element) imgs.get(0);
							attr = el.getAttributeValue("src");
							if(attr != null) {
								// Greedy ".*img/" keeps only the path from the last "img/" on.
								mapValues.put("image", attr.replaceFirst(".*img/", "img/"));
							}
						}
					}
					else if(attr.equals("article-hd")) {
						List tags = el.getAllElements();
						for(int t=0; t<tags.size(); t++) {
							el = (Element) tags.get(t);
							attr = el.getAttributeValue("class");
							if(attr != null) {
								if (attr.equals("article-tit")) {
									mapValues.put("title", el.getTextExtractor().toString());
								}
								else if(attr.equals("meta")) {
									if (el.getTextExtractor().toString().matches("\\d+-\\d+-\\d+ \\d+:\\d+")) {
										mapValues.put("date", el.getTextExtractor().toString().substring(0, 10).replaceAll("-", "/"));
									}
								}
							}
						}
					}
				}
			}
			
			els = source.getAllElements("meta");
			String lang = "";
			if(els != null) {
				for(l=0; l<els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("name");
					// The loop stops at whichever comes first, keywords without a lang attribute
					// or the content_lang header, so only one of the two is read.
					if(attr != null && attr.equalsIgnoreCase("keywords") && el.getAttributeValue("lang") == null) {
						// A dash followed by an upper-case word ends the keyword list: "pace, Gaza
						// - MEDITERRANEO" becomes "pace, Gaza ".
						mapValues.put("keywords", el.getAttributeValue("content").replaceAll("-\\s*[A-Z][A-Z]+.*", ""));
						break;
					}
					else {
						attr = el.getAttributeValue("http-equiv");
						if(attr != null && attr.equalsIgnoreCase("content_lang")) {
							lang = el.getAttributeValue("content");
							break;
						}
					}
				}
			}
			
			els = source.getAllElements("table");
			if(els != null) {
				for(l=0; l<els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("class");
					if(attr != null && attr.equalsIgnoreCase("percorsotab")) {
						List elHref = el.getAllElements("a");
						if(elHref != null) {
							for(int a=0; a<elHref.size(); a++) {
								el = (Element) elHref.get(a);
								String tab = el.getTextExtractor().toString().trim();
								if(tab.length() > 0 && !tab.equalsIgnoreCase("home")) {
									// Each non-empty link other than home overwrites the category,
									// so the last such breadcrumb link wins.
									mapValues.put("category", el.getTextExtractor().toString());
								}
							}
						}
						break;
					}
				}
			}
		
		content = content.trim();
		// Removes a parenthesised agency tag together with any following dashes, dots, bars and
		// spaces.
		content = content.replaceAll("\\s*\\([^)]*\\s*ANSAmed[^)]*\\)*\\s*[-|\\.]*\\s*", "");
		// Pages that are Arabic by URL path or by declared language keep their text without a
		// georef split.
		if(!url.contains(".it/ar/") && !lang.startsWith("ar")) {
			int startArticle = posBeginningUWords(content);
			
			if(startArticle > 0) {
				String geo = content.substring(0, startArticle);
				// If the prefix holds a bracket with a dot in it, the first bracketed part and its
				// surrounding spaces are dropped.
				if(geo.matches(".*\\(.*\\..*\\).*")) {
					geo = geo.replaceFirst("\\s*\\([^\\)]*\\)\\s*", "");
				}
				if(mapValues.get("georef") == null) {
					mapValues.put("georef", geo);
				}
				else {
					mapValues.put("georef", mapValues.get("georef") + " - " + geo);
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
		return mapValues;
	}


	public String getBody(String sb) {
		// Equal length is the test that this is the page getHeader last parsed.
		if(content != null && sblen == sb.length()) {
			if(content.length() == 0 || content.matches("(?U)[^\\w]+")) return "";
			return content;
		}
		return "Parsing ERROR!";
	}

	
	// Finds where the leading upper-case place prefix of the article text ends
	private static int posBeginningUWords(String text) {
		StringCharacterIterator iterator = new StringCharacterIterator(text);
		int pos = 0;
		int currpos = 0;
		int ucount = 0;
		int uwords = 0;
		int ccount = 0;
		boolean inbrackes = false;
		char character = iterator.first();
		// For "ROMA - Il ...", the four capitals raise uwords to 2, the space resets the word
		// counters, and the dash at index 5 is returned, so "ROMA " becomes the prefix.
		while(pos < text.length()) {
			if(Character.isLetter(character)) {
				ccount++;
				if(Character.isUpperCase(character)) {
					if(++ucount > 2) uwords++;
				}
			}
			else if(character == '(') inbrackes = true;
			else if(character == ')') inbrackes = false;
			else if((character == '.' || character == '-') && inbrackes == false) return pos;
			else if (Character.isWhitespace(character)) {
				ccount = 0;
				ucount = 0;
				currpos = pos;
			}
			character = iterator.next();
			pos++;
			// A word with three letters but fewer than three capitals ends the scan. If no word
			// reached three capitals, 0 means no prefix: "Il presidente" stops after "pre".
			if(ccount >= 3 && ucount < 3 && !inbrackes) {
				if(uwords == 0) pos = 0;
				break;
			}
		}
		return pos;
	}


	private static String removeContent(String text, String regexp) {
		try {
			regexp = regexp.replaceAll("\\(", "\\\\(?");
			regexp = regexp.replaceAll("\\)", "\\\\)?");
			text = text.replaceFirst(regexp.toLowerCase(), "");
			text = text.replaceFirst(regexp, "");
		} catch (Exception e) {
			System.err.println("WARNING! Regexp parsing error: "+regexp+"\n" + url);
		}
		return text;
	}
}
