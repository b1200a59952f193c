/*
 * Parses a Wikipedia page into a header map and a body. The map holds an abstract (the first long
 * paragraph), a lead image, a person/location/organization category guess, and coordinates for
 * locations. The body is the direct rows of the first table, rebuilt as a new table. getHeader
 * stores that table HTML in content and the page length in sblen, and getBody reuses it when the
 * length matches. getBody2 is another body: the text of the page with every outermost div cut out.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class WikipediaCardParser_IT 
{
	/**
	 * Maps each kept div's start offset to its end offset. addBadInterval keeps only intervals
	 * that no other interval contains. getBody2 clears it on each call.
	 */
	HashMap rmTagList = new HashMap();
	private String url = null;
	private String content = null;
	/**
	 * Length of the html last given to getHeader; this is the only key getBody checks before
	 * reusing content.
	 */
	int sblen = 0;
	
	public Map getHeader(String url, String html)
	{
		this.url = url;
		return getHeader(html);
	}

	public String getBody(String url, String html)
	{
		this.url = url;
		return getBody(html);
	}

	public Map getHeader(String html)
	{
		content = "";
		
		sblen = 0;
		
		if (html == null)
			return null;

		sblen = html.length();
		
		LinkedHashMap<String, String> mapValues = new LinkedHashMap<String, String>();

		Source source = new Source(html);
		source.fullSequentialParse();

		List els = source.getAllElements("p");

		if (els != null)
		{
			for (int l=0; l<els.size(); l++)
			{
				Element el = (Element)els.get(l);

				String txt = el.getTextExtractor().toString();
				
				// The first paragraph over 90 characters that has no "{{{" becomes the abstract.
				if (!txt.contains ("{{{") && txt.length() > 90)
				{
					mapValues.put ("abstract", el.getTextExtractor().toString());
					break;
				}
			}
		}

		els = source.getAllElements("table");
		
		if (els != null && els.size() > 0)
		{
			Element tablelem = (Element)els.get(0);
			
			els = tablelem.getAllElements("tr");
			
			content = "<table cellpadding=\"2\" cellspacing=\"0\">";
			
			for (int l=0; l<els.size(); l++)
			{
				Element el = (Element)els.get(l);
				
				String attr = el.getAttributeValue("class");
				
				// A row is skipped if its class contains hiddenStructure or noprint, or if its
				// parent is not the first table element, so rows of nested tables are left out.
				if (attr == null || (!attr.contains("hiddenStructure") && !attr.contains("noprint")))
					if (el.getParentElement() == tablelem)
						content = content + el.toString();
			}

			content = content + "</table>";
			
		}
		
		els = source.getAllElements("img");
		
		if (els != null && els.size()>0)
		{
			for (int l=0; l<els.size(); l++)
			{
				Element el = (Element)els.get(l);
				
				String attr = el.getAttributeValue("height");
				
				// Only images taller than 40 are considered. A height that is not an integer
				// throws NumberFormatException out of getHeader.
				if (attr != null && Integer.parseInt(attr) > 40)
				{
					String src = el.getAttributeValue("src");
					mapValues.put ("image", src);
					
					// A PNG up to 200 high is recorded but the search goes on, so later qualifying
					// images overwrite it. For a PNG of height 100 followed by a JPG of height
					// 300, "image" ends as the JPG.
					if (src.toLowerCase().endsWith(".png") && Integer.parseInt(attr) <= 200)
						continue;
					
					break;
				}
			}
		}
		
		String cat = getCategory(source);
		
		if (cat.length()>0)
				mapValues.put("category", cat);
		
		// Coordinates are looked up only for pages whose category string includes location.
		if (cat.contains("location"))
		{
			cat = getCoordinates(source);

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

				// The first span with class geo is used. "45.1; 11.2" becomes "45.1,11.2".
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

                                        // Each category word is added at most once, in the order
                                        // its first matching link appears. Once "location" ends
                                        // the string, a geohack link adds its type.
                                        // "...type:city(100000)_region" makes "location/city".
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
		// Rebuilds the table unless content is set and the html length equals the one getHeader
		// saw.
		if (content == null || sblen != html.length())
		{
			content = "";
			Source source = new Source(html);

			List els = source.getAllElements("table");

			if (els != null && els.size() > 0)
			{
				Element tablelem = (Element)els.get(0);

				els = tablelem.getAllElements("tr");

				content = "<table cellpadding=\"2\" cellspacing=\"0\">";

				for (int l=0; l<els.size(); l++)
				{
					Element el = (Element)els.get(l);

					String attr = el.getAttributeValue("class");

					if (attr == null || (!attr.contains("hiddenStructure") && !attr.contains("noprint")))
						if (el.getParentElement() == tablelem)
							content = content + el.toString();
				}

				content = content + "</table>";
			}
		}
		
		if (content.length() == 0)
			return "";
		
		return content;
	}
	
	/* Copies the html outside the outermost div elements, then extracts its text */
	public String getBody2(String html)
	{
		content = "";
		rmTagList.clear();
		Source source = new Source(html);
		
		List<Element> els = source.getAllElements("div");

		System.err.println("DIV: " + els.size());
		
		if (els != null && els.size() > 0)
		{
			for (Element eldiv:els)
			{
				// An interval runs from the start of the div's start tag to the end of the
				// element.
				addBadInterval(rmTagList, eldiv.getStartTag().getBegin(), eldiv.getEnd());
			}
			
			Integer currposition = 0;

			int charpos = 0;

			if (rmTagList.size() > 0)
			{
				Vector v = new Vector(rmTagList.keySet());

				Collections.sort(v);

				for (int i=0; i<v.size(); i++)
				{
					Integer position = (Integer)v.get(i);

					System.out.println("! " + currposition + "," + position);
					
					// Copies the html up to the next kept interval and puts one space in place of
					// the removed div. Copying then resumes at that interval's end.
					for (;currposition < position && charpos < html.length(); currposition++, charpos++)
					{
						content = content + html.charAt(charpos);
					}

					content = content + " ";
					
					currposition = (Integer)rmTagList.get(position);

					// If an interval's end lies before its start minus one, the whole program ends
					// through System.exit.
					if (currposition < position-1)
					{
						System.err.println("Error 2! File seek (" + position + " - " + currposition + ") ");
						System.exit(0);
					}

					charpos = currposition;
				}
			}
		}
		
		if (content.length() == 0)
			return "";

		source = new Source(content);

		return source.getTextExtractor().toString();
	}

	/**
	 * Keeps only outermost intervals. A new interval inside an existing one is dropped, and
	 * existing ones strictly inside the new one are removed. With {10→50}, adding (20,30) changes
	 * nothing, while adding (5,60) removes 10 and stores 5→60. An equal start with a larger end
	 * overwrites the old entry.
	 */
	private void addBadInterval(HashMap hash, int begin, int end)
	{
		boolean saveInput = true; // el uso del hash no es casual porque se evitan begin repetidos

		Set keys =  hash.keySet();

		Vector sortkeys = new Vector(keys);

		Collections.sort (sortkeys);

		for (int i=0; i<sortkeys.size(); i++)
		{
			Integer start = (Integer)sortkeys.get(i);

			if (start <= begin && (Integer)hash.get(start) >= end)
			{
				saveInput = false;

				break;
			}
			else
			if (start > begin && (Integer)hash.get(start) < end)
				hash.remove(start);
		}

		if (saveInput)
			hash.put (new Integer (begin), new Integer (end));
	}
}
