/*
 * Parses a Wikipedia page into the same header map as the card parser: abstract, lead image,
 * category guess and, for locations, coordinates. The body is made of the paragraphs directly
 * under an element whose id contains bodyContent. content is cleared only by getHeader and getBody
 * appends to it, so getHeader must run before each getBody on a new page.
 */
import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class WikipediaParser
{
	private String url = null;
	/**
	 * Null until the first getHeader call, and "" after each one.
	 */
	private String content = null;

	public LinkedHashMap getHeader(String url, String html)
	{
		this.url = url;
		return getHeader(html);
	}

	public String getBody(String url, String html)
	{
		this.url = url;
		return getBody(html);
	}

	public LinkedHashMap getHeader(String html)
	{
		content = "";

		if (html == null)
			return null;

		LinkedHashMap<String, String> mapValues = new LinkedHashMap<String, String>();

		Source source = new Source(html);

		List els = source.getAllElements("p");

		if (els != null)
		{
			for (int l=0; l<els.size(); l++)
			{
				Element el = (Element)els.get(l);

				String txt = el.getTextExtractor().toString();
				
				// The abstract is the first paragraph over 90 characters that has no "{{{".
				if (!txt.contains ("{{{") && txt.length() > 90)
				{
					mapValues.put ("abstract", el.getTextExtractor().toString());
					break;
				}
			}
		}
		
		els = source.getAllElements("img");
		
		if (els != null && els.size()>0)
		{
			for (int l=0; l<els.size(); l++)
			{
				Element el = (Element)els.get(l);
				
				String attr = el.getAttributeValue("height");
				
				// A height that is not an integer throws NumberFormatException out of getHeader.
				if (attr != null && Integer.parseInt(attr) > 40)
				{
					String src = el.getAttributeValue("src");
					mapValues.put ("image", src);
					
					// A PNG up to 200 high is only a fallback. A later image taller than 40
					// replaces it, and the first one that is not such a PNG ends the search.
					if (src.toLowerCase().endsWith(".png") && Integer.parseInt(attr) <= 200)
						continue;
					
					break;
				}
			}
		}
		
		String cat = getCategory(source);

		if (cat.length()>0)
				mapValues.put("category", cat);
		
		// Coordinates are looked up only when the category includes location, and the result is
		// logged to standard error even when empty.
		if (cat.contains("location"))
		{
			cat = getCoordinates (source);
			
			System.err.println("URL " + url + " (" + cat + ")");
			
			if (cat.length()>0)
				mapValues.put("geocoordinates", cat);
		}
		
		return mapValues;
	}

	private String getCoordinates(Source source)
	{
		String coords = "";
		
		List els = source.getAllElements("span");
		
		if (els != null)
		{
			for (int l=0; l<els.size(); l++)
			{
				Element el = (Element)els.get(l);

				String attr = el.getAttributeValue("class");

				// Semicolons between the two numbers become commas, so "45.1; 11.2" gives
				// "45.1,11.2".
				if (attr != null && attr.equalsIgnoreCase("geo"))
						return el.getTextExtractor().toString().replaceAll(";\\s*", ",");
			}
		}
		
		return coords;
	}

	private String getCategory(Source source)
        {
                String cat="";

                List els = source.getAllElements ("a");

                if (els != null)
                {
                        for (int l=0; l<els.size(); l++)
                        {
                                Element el = (Element)els.get(l);

                                String attr = el.getAttributeValue("href");

                                if (attr != null)
                                {
                                        attr = attr.toLowerCase();

                                        // Categories are added at most once each, in the order of
                                        // their first matching link, and the result is
                                        // space-separated.
                                        if (!cat.contains("person") && (attr.contains("wiki/wikipedia:persondata") || attr.contains("wiki/personendatei") 
							|| attr.contains("wiki/portale:biografie") || attr.contains("categoria:biobot") 
							|| attr.contains("#persone") || attr.contains("#onomastico") || attr.contains("#galleria_persone") || attr.contains("#santi")))
                                                        cat = cat + " person";
                                        else
                                        if (!cat.contains("location") && (attr.contains("wiki/coordinate_geografiche") || attr.contains("wiki/geographic_coordinate")  
							|| attr.contains("#geografia") || attr.contains("#geography")))
						cat = cat +  " location";
                                        else
                                        if (!cat.contains("organization") && (attr.contains("wiki/types_of_businnes_entity") 
							|| attr.contains("wiki/portale:aziend") || attr.contains("wiki/impresa") 
							|| attr.contains("wiki/progetto:aziend")))
                                                        cat = cat + " organization";
                                        else
                                        if (attr.contains("geohack") && cat.endsWith("location") && attr.contains("type:"))
                                        {
                                        	// For "...type:city(100000)_region" the text after
                                        	// "type:" is cut at "(", which turns "location" into
                                        	// "location/city".
                                        	String type = attr.replaceFirst(".*type:", "");
                                        	
                                        	if (type.length()>0)
                                        		cat = cat + "/" + type.replaceFirst("\\(.+", "");
                                        }
                                }
                        }
                }

                return cat.trim();
        }
	
	public String getBody(String html)
	{
		Source source = new Source(html);
		// Parses the whole document up front, before elements and their parents are looked up.
		source.fullSequentialParse();

		List<Element> els = source.getAllElements("p");

		if (els != null && els.size() > 0)
			for (Element el:els)
			{
				// Only paragraphs whose direct parent has an id containing bodyContent count, and
				// a paragraph with no parent would throw here.
				if (el.getParentElement().getAttributeValue("id") != null && el.getParentElement().getAttributeValue("id").contains("bodyContent"))
				{
					// The first empty qualifying paragraph ends the body, so later paragraphs are
					// dropped.
					if (el.getTextExtractor().toString().length() > 0)
							 content = content + el.getTextExtractor().toString() + "\n";
					else
						break;
				}
			}

		return content;
	}
}
