/*
 * Turns a news page's HTML into a metadata map and plain article text. getHeader marks line breaks
 * with ___BR___ and parses the page with Jericho. It fills the map from meta tags, headings, the
 * content-to-read div and section list items. It leaves the text in the content field and the page
 * length in sblen. getBody returns that cached text for a page of the same length, and otherwise
 * rebuilds it from the article span's paragraphs. The static url is set only by the two-argument
 * getHeader, so call that before the one-argument form.
 */
package corpora.parsing;

import fbk.hlt.web.WebPageInterface;

import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class CorriereMULTIParser implements WebPageInterface
{
	/**
	 * Text built by getHeader and handed back by getBody; sblen records the length of the page it
	 * came from, so getBody can tell whether it is being asked about that same page.
	 */
	String content=null;
	/**
	 * Static, so it is shared by every instance; it is read for the language links and in
	 * removeContent's warning.
	 */
	static String url=null;
	int sblen=0;

	@Override
	public LinkedHashMap getHeader(String url, String sb){
		CorriereMULTIParser.url=url;
		
		return getHeader(sb);
	}

	@Override
	public String getBody(String url, String html){
		return getBody(html);
	}



	public LinkedHashMap getHeader(String sb){
		Element el=null;

		LinkedHashMap mapValues=new LinkedHashMap();
		content="";
		sblen=0;

		// A null page yields null with content left empty, so a later getBody on another page
		// rebuilds instead of reusing.
		if(sb==null){return null;}

		sblen=sb.length();

		try
		{
			// Table ends, br tags and runs of three spaces plus any whitespace become ___BR___
			// markers, and </p> becomes two; content.replaceAll("___BR___","\n") below makes them newlines.
			Source source=new Source(sb.replaceAll("</table>","</table>___BR___").replaceAll("   \\s*","___BR___").replaceAll("</*br>","___BR___").replaceAll("&nbsp;"," ").replaceAll("</p>","___BR______BR___") );
			source.fullSequentialParse();
			String keys="",subject="";
			
			// Links the other language edition by swapping the path segment, e.g.
			// ".../english/a.html" gives link_zh ".../chinese/a.html".
			if(url.contains("/english/")){
				mapValues.put("link_zh",url.replaceFirst("/english/","/chinese/"));
			}else{
				if(url.contains("/chinese/")){
					mapValues.put("link_en",url.replaceFirst("/chinese/","/english/"));
				}
			}

			
			List els=source.getAllElements("meta");
			if(els!=null){
				for(int l=0; l<els.size(); l++){
					el=(Element)els.get(l);
					String attr=el.getAttributeValue("name");
					if(attr!=null){
						if(attr.equals("keywords")){
							keys=el.getAttributeValue("content");
						}else{
							if(attr.equals("subject")){
								subject=el.getAttributeValue("content");
								subject=subject.replaceAll("\\.",",");
								mapValues.put(attr,subject);
							}else{
								if(attr.equals("title")){
									mapValues.put(attr,el.getAttributeValue("content"));
								}
							}
						}
					}
				}
			}
		
			els=source.getAllElements("h3");
			if(els!=null && els.size()>0){
				el=(Element)els.get(0);
				String text=el.getTextExtractor().toString().replaceAll("___BR___"," ");
				mapValues.put("occhiello",text);
				content+=text+"\n\n";
			}
			
			
			els=source.getAllElements("h1");
			if(els!=null && els.size()>0){
				for(int l=0; l<els.size(); l++){
					el=(Element)els.get(l);
					// An h1 inside a list item is skipped; the first other h1 overwrites any title
					// taken from the meta tags.
					if(!el.getParentElement().getName().equalsIgnoreCase("li")){
						String text=el.getTextExtractor().toString().replaceAll("___BR___"," ");
						mapValues.put("title",text);
						content+=text+"\n\n";
						break;
					}
				}
			}

			
			els=source.getAllElements("h2");
			if(els!=null && els.size()>0){
				el=(Element)els.get(0);
				String text=el.getTextExtractor().toString().replaceAll("___BR___"," ");
				mapValues.put("subtitle",text);
				content+=text+"\n\n";
			}
			
			
			els=source.getAllElements("div");
			if(els!=null){
				for(int l=0; l<els.size(); l++){
					el=(Element)els.get(l);
					String attr=el.getAttributeValue("id");
					if(attr!=null && attr.equals("content-to-read")){
						// Replaces the headings collected above, so when this div exists content
						// holds only its text.
						content=el.getTextExtractor().toString();
						
						els=el.getAllElements("p");
						for(int p=0; p<els.size(); p++){
							el=(Element)els.get(p);
							attr=el.getAttributeValue("class");
							if(attr!=null && attr.equals("footnotes")){
								
								int footstart=content.indexOf(el.getTextExtractor().toString());
								// The footnote text is cut off where it first appears; a match at
								// position 0 is ignored, so content is never emptied this way.
								if(footstart>0){
									content=content.substring(0,footstart);
								}
							} 
						}
						
						break;
					}
				}
			}
			
			// date and subject removed from keywords
			if(keys.length()>0){
				
				keys=removeContent(keys,".*"+mapValues.get("date")+"\\s*,*\\s*");
				
				// Puts a comma after each word not already followed by one, e.g. "Esteri Politica"
				// becomes "Esteri, Politica", so it matches the keyword list's form when stripped
				// from its end.
				subject=subject.replaceAll("([^,]) ", "$1, ");
				keys=removeContent(keys,",*\\s*"+subject+"$");
				
				keys=keys.replaceFirst("\\s+supplemento\\s*,*","");
				keys=keys.replaceFirst("\\s*inserto\\s*,*","");
				// Turns the word Corriere and the separator before it into ", ", e.g. "sport,
				// Corriere della Sera" becomes "sport, della Sera"; the next line collapses
				// repeated ", , " runs.
				keys=keys.replaceAll("\\s*,*\\s+[C|c]orriere",", ");
				keys=keys.replaceAll(", (, )+",", ");
				mapValues.put("keywords",keys);
				
				subject=subject.replaceFirst("varie,*\\s*","");
				mapValues.put("subject",subject);
			}
			
			
			els=source.getAllElements("li");
			if(els!=null){
				for(int l=0; l<els.size(); l++){
					el=(Element)els.get(l);
					String attr=el.getAttributeValue("class");
					if(attr!=null && attr.contains("sezione-sottosezione")){
						// A section list item, if present, overrides the subject derived from the
						// meta tags.
						mapValues.put("subject",el.getTextExtractor().toString().replaceAll("___BR___","\n"));
						break;
					}
				}
			}


			// removing place&common journalists generic comments
			content=removeContent(content,"^\\s*DAL NOS?TRO [A-Z]+ ?D?A? ?\\s*");
			content=removeContent(content,"^\\s*DA UNO DEI NOSTRI [A-Z\\s]+ ?D?A? ?\\s*");
			content=removeContent(content,"^\\s*VISTI DA [A-Z]+\\s*");
			content=removeContent(content,"^\\s*NOSTRO SERVIZIO PARTICOLARE\\s*");
			content=removeContent(content,"^\\s*NOSTRO SERVIZIO\\s*");

			content=content.replaceAll("___BR___","\n");

			content=removeContent(content,"\\s*NOTEXT\\s*");

		}
		catch (Exception e){
			// On failure the map keeps every entry added so far, and content is still trimmed and
			// counted below.
			e.printStackTrace();
			if(el!=null){
				System.err.println("WARNING! Header parsing error (tag: "+el.getName()+")");
			}else{
				System.err.println("WARNING! Header parsing error.");
			}
		}

		content=content.trim();
		mapValues.put("wordnum",String.valueOf(wordcount(content)));

		return mapValues;
	}


	public String getBody(String sb){
		// Reparses only when there is no cached text or the page length differs from the one
		// getHeader saw.
		if(content==null || content.length()<=0 || sblen!=sb.length() ){
			Source source=new Source(sb.replaceAll("   \\s*","___BR___"));
			List els=source.getAllElements("span");
			if(els!=null){
				Element el=null;
				String text="";
				for(int l=0; l<els.size(); l++){
					el=(Element)els.get(l);
					String attr=el.getAttributeValue("class");
					if(attr!=null && attr.equals("article")){
						content=content.trim();
						els=el.getAllElements("p");
						for(int p=0; p<els.size(); p++){
							Element elp=(Element)els.get(p);
							attr=elp.getAttributeValue("class");
							if(attr==null){
								text=elp.getTextExtractor().toString();
								System.err.println("> "+text);
								// Paragraphs holding any of these five substrings are left out of
								// the text.
								if(!text.contains("English translation") && !text.contains("Article in") && !text.contains("&#21407;&#25991;&#32593;&#22336;") && !text.contains("/&#35793;") && !text.contains("www.watson.it")){
									// Drops everything up to and including a long run of dashes,
									// keeping only what follows it.
									content+=text.replaceFirst(".*- *- *- *- *- *- *- *- *- *- *- *- *- *- *- *- *- *-\\s*","")+"\n";
								}
							}else{
								if(attr.contains("footnotes")){
									// A footnotes paragraph ends the article; other paragraphs
									// with a class are skipped.
									break;
								}
							}
						}
						break;
					}
				}
			}
		}

		return content;
	}
	
	
	private static String removeContent(String text, String regexp){
		try{
			// Makes pattern parentheses literal and optional, e.g. "Esteri (Asia)" becomes "Esteri
			// \(?Asia\)?", so values with brackets can still be removed.
			regexp=regexp.replaceAll("\\(","\\\\(\\?");
			regexp=regexp.replaceAll("\\)","\\\\)\\?");
			
			// The lowercased pattern is removed first, then the original, so up to two matches go;
			// on a bad pattern the text comes back unchanged.
			text=text.replaceFirst(regexp.toLowerCase(),"");
			return text.replaceFirst(regexp,"");
		}catch (Exception e){
			System.err.println("WARNING! Regexp parsing error: "+regexp+"\n"+url);
		}
		
		return text;
	}
	
	
	private static int posBeginningUWords(String text){
		StringCharacterIterator iterator = new StringCharacterIterator(text);
		int pos=0, currpos=0, ucount=0, uwords=0, ccount=0;
		boolean inbrackes=false;
		
		char character=iterator.first();
		while(pos < text.length()){
			if(Character.isLetter(character)){ // skipping numbers and symbols
				ccount++;
				if(Character.isUpperCase(character)){
					if(++ucount>2){
						uwords++;
					}
				}
			}else if(character=='('){ // avoid all that stays inside ()
				inbrackes=true;
			}else if(character==')'){
				inbrackes=false;
			}else if(character=='.' || character=='\u2013' || character=='-'){
				if(!inbrackes){
					return pos;
				}
			}else if(Character.isWhitespace(character)){
				ccount=ucount=0;
				currpos=pos;
			}
			
			character=iterator.next();
			pos++;
			
			if(ccount>=3 && ucount<3 && !inbrackes){ // as soon as it didn't find two consecutive upper chars, it breaks and marks where to start				
				if(uwords==0){
					pos=0;
				}
				break;
			}			
		}
		
		return pos;
	}
	
	
	private static String removeLastNOSentence(String text){
		if(text.matches(".*[^\\.]+\\s*$")){
			text=text.replaceFirst("\\.\\s[^\\.]+\\s*$","\\.");
		}
		
		return text;
	}
	
			
	/**
	 * Counts each switch from whitespace to non-whitespace, e.g. "  a b\nc " gives 3; null or
	 * empty gives 0.
	 */
	private static int wordcount(String text){
		int numWords = 0; 
		int index = 0; 
		boolean prevWhiteSpace = true;

		if(text != null){
			while (index < text.length()){
				char c = text.charAt(index++);
				boolean currWhiteSpace = Character.isWhitespace(c);
				if (prevWhiteSpace && !currWhiteSpace){
					numWords++;
				}
				prevWhiteSpace = currWhiteSpace;
			}
		}
	
		return numWords;
	}
}
