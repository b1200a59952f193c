/*
 * Reads an HTML page and turns each table row with class row0 or row1 into one tab-separated line,
 * and builds a header map that holds only the page title. Rows are collected in page order. Each
 * row is also echoed to standard error.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class UnicodeCharactersParser  implements WebPageInterface 
{
	/**
	 * Set by the two-argument methods and used only in the header warning messages.
	 */
	private String url = "";

	@Override
	public LinkedHashMap getHeader(String url, String html)
	{
		this.url = url;
		return getHeader(html);
	}

	@Override
	public String getBody(String url, String html)
	{
		this.url = url;
		return getBody(html);
	}

	public LinkedHashMap getHeader(String html)
	{
		LinkedHashMap mapValues = new LinkedHashMap();

		Element el = null;

		try 	
		{
			Source source = new Source(html);

			el = source.getFirstElement("title");
			if (el != null)
				mapValues.put("title", el.getTextExtractor().toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (el != null)
				System.err.println("WARNING! Header parsing error (tag: " + el.getName() + " " + url);
			else
				System.err.println("WARNING! Header parsing error " + url);
		}		
		return mapValues;
	}

	public String getBody(String html)
	{
		String content = "";

		Element el = null;

		String attr = "";

		Source source = new Source(html);

		List els = source.getAllElements("tr");

		if (els != null)
		{
			for (int l=0; l<els.size(); l++)
			{
				el = (Element)els.get(l);

				attr = el.getAttributeValue("class");

				// Rows with no class attribute, or with any other class, are skipped.
				if (attr != null && (attr.equals("row0") || attr.equals("row1")))
				{
					List trels = el.getAllElements("td");

					String item = "";
					for (int t=0; t<trels.size(); t++)
					{
						el = (Element)trels.get(t);

						// Only the first three cells are kept, and the third is moved to the
						// front. For cells A, B, C, D the steps give "\tA", then "\tA\tB", then
						// "C\tA\tB", and D is ignored.
						if (t == 2)
							item = el.getTextExtractor().toString() + item;
						else
							if (t < 3)
								item = item + "\t" + el.getTextExtractor().toString();							
					}

					System.err.println(item);

					content = content + item + "\n";
				}
			}
		}

		return content;		
	}
}
