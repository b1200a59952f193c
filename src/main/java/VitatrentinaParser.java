/*
 * Collects, from each div whose class is class-image (any case), the src and alt of its first img.
 * Each pair becomes one line prefixed by the page URL. The header methods always return null.
 */
import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class VitatrentinaParser implements WebPageInterface
{
	/**
	 * Prefixed to every output line; the one-argument getBody uses whatever URL was stored last,
	 * or "" if none.
	 */
	String url = "";

	@Override
	public LinkedHashMap getHeader(String url, String html)
	{
		this.url = url;
		return null;
	}

	public LinkedHashMap getHeader(String html)
	{
		return null;
	}

	@Override
	public String getBody(String url, String html)
	{
		this.url = url;
		return getBody(html);
	}

	public String getBody(String html)
	{
		Source source = new Source(html);

		StringBuffer sb = new StringBuffer();

		List els = source.getAllElements("div");

		if (els != null)
		{
			for (int l=0; l<els.size(); l++)
			{
				Element el = (Element)els.get(l);

				String attr = el.getAttributeValue("class");

				if (attr != null && attr.equalsIgnoreCase("class-image"))
				{
					List<Element> elsinner = el.getAllElements("img");

					// A div with no img writes a notice to standard error instead of output.
					if (elsinner.size()>0)
					{
						Element img = elsinner.get(0);

						String imgurl = img.getAttributeValue("src");
						String caption = img.getAttributeValue("alt");

						// The pair is skipped when either src or alt is missing.
						if (caption != null && imgurl != null)
							sb.append("\n" + url + " " + imgurl + " " + caption).append("\n");
					}
					else
						System.err.println (url + " has " + elsinner.size() + " images");
				}
			}
		}
		return sb.toString();
	}
}
