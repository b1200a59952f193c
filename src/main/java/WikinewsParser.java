/*
 * Parses a page export whose title, username, ns and text elements carry wiki markup. getHeader
 * fills a map with metadata (title, URL, categories, language links, date, sources), strips the
 * markup from the text, and stores the plain result in the content field. getBody only returns
 * that field, so getHeader must run first on the same page. A namespace other than 0, or text that
 * starts with #, makes getHeader return null.
 */
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class WikinewsParser
{
	private String url = null;
	/**
	 * Reset to "" at the start of every getHeader call and stays null until the first one.
	 */
	private String content = null;
	/**
	 * Used only to build the article "url" entry.
	 */
	private String language = "en";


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

		// Numbers external links in the text, starting again at 1 on each call.
		int reference = 1;

		Pattern urlRegex = Pattern.compile("(^\\w\\w:[^\\]]+)\\]\\]");

		LinkedHashMap<String, String> mapValues = new LinkedHashMap<String, String>();

		try 	
		{
			// Runs on the raw html because it splits on real newlines, which are replaced right
			// after.
			getSources(html, mapValues);

			// Newlines become __BR__ so that the "." in the regexes below also spans what were
			// separate lines. Wrapping in html tags gives Jericho a single root.
			Source source = new Source ("<html>" + html.replaceAll ("\n", "__BR__") + "</html>");

			List els = source.getAllElements("ns");

			if (els != null && els.size() > 0 && !((Element)els.get(0)).getTextExtractor().toString().equals("0"))
					return null;

			els = source.getAllElements("username");

			if (els != null && els.size() > 0)
				mapValues.put("username", ((Element)els.get(0)).getTextExtractor().toString());

			els = source.getAllElements("title");

			if (els != null && els.size() > 0)
			{
				String txt = ((Element)els.get(0)).getTextExtractor().toString();
				
				mapValues.put("title", txt);
				
				mapValues.put("url", "http://" + language + ".wikinews.org/wiki/" + txt.trim().replaceAll(" ", "_"));
			}

			String keywords = "";

			els = source.getAllElements("text");

			if (els != null)
			{
					content = ((Element)els.get(0)).getTextExtractor().toString();

					if (content.matches("^\\s*#.*"))
					{
						content = "";

						return null; // WIKI specific keywords (REDIRECT)
					}

					String [] items = content.split("\\[\\[");

					String categories = "";

					for (String item:items)
					{
						// The segment "Category:Politics|x]]__BR__" loses everything from "]]",
						// then up to the last colon, then from the pipe, which leaves "Politics".
						if (item.toLowerCase().matches("^categor.+:.*$"))
							categories = categories + ", " + item.replaceAll("\\]\\].*", "").replaceAll(".+:", "").replaceAll("\\|.*", ""); // ../../..:category1|othercategory__BR__

						if (item.matches("^en:.*") || item.matches("^it:.*") || item.matches("^es:.*") || item.matches("^nl:.*"))
						{
								item = item.replaceFirst("\\]\\].*", "");
							
								String lang = item.replaceFirst(":.+", "");
							
								mapValues.put ("languages/link:lang=" + lang, "http://" + lang+ ".wikinews.org/wiki/" + item.replaceFirst(".+:", "").replaceAll("\\|.*", "").trim().replaceAll(" ", "_"));
								
								System.out.println("> " + item);
						}
					}

					if (categories.length()>0)
							mapValues.put ("categories", categories.replaceFirst(", ", "").replaceAll("__BR__", "").replaceAll("\\]\\]",""));

					content = content.replaceFirst ("\\{\\{haveyoursay\\}\\}.*", "");

					// The heading pattern needs at least two equals signs on each side.
					content = content.replaceFirst ("\\s*===*\\s*[^=]+\\s*===*.*", ""); // keep until the first section

					content = content.replaceAll ("\\{\\|.+?\\|\\}", ""); // remove tables

					content = content.replaceAll ("'''*", ""); // remove bold and italic

					content = content.replaceFirst ("__NOEDITSECTION__.*", ""); // remove trail

					// templates {{ ... }}
		
					items = content.split("\\{\\{");

					content = "";

					for (String item : items)
					{
						
						String data = null;
						
						// The text after the date or datum/fecha marker, up to the first "}}" or
						// pipe, becomes "date". A template segment with no closing "}}" is then
						// dropped entirely.
						if (item.matches(".*dat[a|e][\\||=].+"))						
							data =  item.replaceFirst(".*dat[a|e][\\||=]", "");

						else
							if (item.matches(".*fecha[\\||=].+"))						
								data =  item.replaceFirst(".*fecha[\\||=]", "");
							else
								if (item.matches(".*[D|d]atum[\\||=].+"))
									data = item.replaceFirst(".*[D|d]atum[\\||=]", "");

						if (data != null)
						{

							data = data.replaceFirst("}}.*", "");

							data = data.replaceFirst("\\|.*", "");

							mapValues.put("date", data.replaceAll("__BR__", "").trim());
							
							if (!item.contains("}}"))
								item = "";
						}

						// A w| template keeps its last argument plus the text after "}}". For
						// example, "w|Paris|the city}} said" becomes "the city said". Every other
						// template keeps only the text after its last "}}".
						if (item.startsWith("w|"))
						{
							String rest = item.replaceFirst(".*\\}\\}", "");

							item = item.replaceFirst("\\s*\\}\\}.*", "");

							item = item.replaceAll(".*\\|", "") + rest;								
						}
						else
							item = item.replaceFirst(".*\\}\\}", "");

						if (item.trim().length()>0)
							content = content + item;
					}

					// links [[ ... ]]

					items = content.split("\\[\\[");

					content = "";

					for (String item : items)
					{
						// A normal link keeps its text after the last pipe. Image, file and thumb
						// links are removed along with their text up to the last "]]". When no
						// "]]" follows, "[[" is put back for the next pass.
						if (!item.toLowerCase().contains("thumb|") && !item.toLowerCase().startsWith("image:") && !item.toLowerCase().startsWith("file:"))
						{
							String rest = "";

							if (item.contains("]]"))
									rest = item.replaceFirst("^[^\\]]*\\]\\]", "");

							item = item.replaceFirst("\\s*\\]\\].*", "");

							item = item.replaceAll(".*\\|", "") + rest;
						}
						else
						{
							if (item.contains("]]"))
									item = item.replaceAll(".+\\]\\]", "");

							else
									item = "[[" + item;

						}

						content = content + item.replaceFirst("^User:", "");
					}

					// remaining [[ ... ]]

					items = content.split("\\[\\[");

					content = "";

					for (String item : items)
					{
						if (item.contains("]]"))
							item = item.replaceFirst("^[^\\]]*\\]\\]", "");

						item = item.replaceAll(".*\\|", "");

						content = content + item;
					}

					// external links [ ... ] become numbered references

					items = content.split ("\\[");

					// Each bracketed segment that starts with an http URL has that URL replaced by
					// a numbered marker, and the counter increases once per link.
					if (items.length>1)
					{
						content = "";

						for (String item : items)
						{
							if (item.contains("]") && item.trim().startsWith("http"))
							{
									item = item.replaceFirst("^\\s*http[^ |\\]]+\\s*", "[" + reference + "]");

									item = item.replaceFirst("\\]", "").trim();

									reference++;
							}

							content = content + item;
						}
					}

					// Any HTML tags left in the text are removed by Jericho's text extraction.
					source = new Source ("<html>" + content + "</html>");

					content = source.getTextExtractor().toString();

					// Turns the __BR__ markers added at the start, and any other double-underscore
					// marker, back into line breaks.
					content = content.replaceAll("__[^_]+__", "\n"); // birbiryla yapiskilari ayirmak icin

					// Numbered list markers are changed into bullet markers.
					content = content.replaceAll("# ", "* ").trim();
			}            

			if (keywords.length()>0)
					mapValues.put ("keywords", keywords.replaceFirst(", ", "").replaceAll("__BR__", "").replaceAll("\\]\\]", ""));
	}
	catch (Exception ex)
	{
			// On any exception the map is returned with whatever was filled in before the failure.
			ex.printStackTrace();
	}
	return mapValues;
}

private void getSources(String content, LinkedHashMap lhash)
{
	String [] lines = content.split("\n");

	boolean external = false;

	int link = 1;

	for (String line : lines)
	{
			// EXTERNAL LINKS

			if (line.matches(".*\\{\\{source\\|url=.*"))
			{
					line = line.replaceFirst(".*\\{\\{source\\|url=\\s*", "").replaceAll("\\|.*", "").trim();

					System.err.println ("SOURCE: " + line);

					lhash.put ("sources/link:num=" + link, line);

					link++;
			}

			if (line.matches(".*== External links ==.*"))
					external = true;

			if (external && line.contains("[http"))
			{
					line = line.replaceFirst(".+\\[", "").replaceFirst("\\s.*$","").replaceAll("\\|.*", "").trim();
					lhash.put ("extlinks/link:num=" + link, line);
					link++;
			}
	}
}

/**
 * Ignores html and returns the text that the last getHeader call prepared.
 */
public String getBody(String html)
{
  return content;
}
}
