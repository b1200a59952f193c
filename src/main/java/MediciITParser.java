import fbk.hlt.web.WebPageInterface;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * The header comes from the form action, h1 and a styled font block. The body is the conversation
 * cells, each labelled with its speaker.
 */
public class MediciITParser implements WebPageInterface {

	/**
	 * Si aspetta di ricevere la stringa rappresentativa dell'URL e la pagina html.
	 * La pagina viene passata al metodo getHeader.
	 */
	@Override
	public LinkedHashMap getHeader(String url, String sb) {
		return getHeader(sb);
	}

	/**
	 * Si aspetta di ricevere la stringa rappresentativa dell'URL e la pagina html.
	 * La pagina viene passata al metodo getBody.
	 */
	@Override
	public String getBody(String url, String html) {
		return getBody(html);
	}

	/**
	 * Estrae dall'oggetto String i valori relativi ai campi di intestazione della pagina.
	 * Tali valori vengono inseriti in una LinkedHashMap; nel caso in cui un campo non sia
	 * presente viene restituito un valore nullo
	 * 
	 * @param sb	contiene la pagina html
	 * @return		la LinkedHashMap contenente i valori dei campi
	 */
	public LinkedHashMap getHeader(String sb) {
		LinkedHashMap mapValues = new LinkedHashMap();
		Element el = null;
		try {
			Source source = new Source(sb);
			List els = source.getAllElements("form");
			if ( els != null && els.size()>0 ) {
				el = (Element)els.get(0);
				String attr = el.getAttributeValue("action");
				if (attr!=null) {
					// id is everything after the first "=". With no "=", indexOf gives -1 and the
					// whole action is kept.
					mapValues.put("id", attr.substring(attr.indexOf("=")+1));
				}
			}
			els = source.getAllElements("h1");
			if (els != null && els.size()>0) {
				// The h1 text is only a default for sintomo. The second nested font in the styled
				// block overrides it.
				mapValues.put("sintomo", ((Element)els.get(0)).getTextExtractor().toString());
			}
			
			els = source.getAllElements("font");
			if (els != null) {
				for (int i=0; i<els.size(); i++) {
					el = (Element)els.get(i);
					String attr = el.getAttributeValue("class");
					if (attr!=null && attr.equals("X5GeneralText")) {
						attr = el.getAttributeValue("style");
						// Only the first matching block is used, and its second link becomes
						// categoria. The break also stops the loop from continuing over the
						// reassigned els.
						if (attr!=null && el.getAttributeValue("style").startsWith("font-size: 14px")) {
							els = el.getAllElements("a");
							if (els.size()>1) {
								mapValues.put("categoria", ((Element)els.get(1)).getTextExtractor().toString());
							}
							els = el.getAllElements("font");
							if (els.size()>1) {
								mapValues.put("sintomo", ((Element)els.get(1)).getTextExtractor().toString());
							}
							break;
						}
					}
				}
			}
			
			// Missing fields are only logged, and the partial map is still returned.
			if (mapValues.get("categoria") == null || mapValues.get("sintomo") == null)
					System.err.println("ERROR! Mancanza categoria o sintomo (id: " + mapValues.get("id") +")");
			
		}
		
		catch (Exception e) {
			e.printStackTrace();
			if (el != null)
				System.err.println(
					"WARNING! Header parsing error (tag: " + el.getName() + ")");
			else
				System.err.println(
						"WARNING! Header parsing error.");
		}
		return mapValues;
  }

	/**
	 * Estrae dall'oggetto String le porzioni di testo relative all'articolo
	 * 
	 * @param sb 		contiene la pagina html
	 * @return			la String contenente il testo della pagina oppure null
	 */
  public String getBody(String sb) {
  	Source source = new Source(sb);
		List els = source.getAllElements("td");
		if (els != null) {
			String content = "";
			String user = "";
			for (int i=0; i<els.size(); i++) {
				Element el = (Element)els.get(i);
				String bg = el.getAttributeValue("bgcolor");
				String width = el.getAttributeValue("width");
				String valign = el.getAttributeValue("valign");
				String rowspan = el.getAttributeValue("rowspan");
				// A rowspan 2 cell starts a new message. A white background marks the patient, any
				// other the doctor, and the label carries over to the following text cells.
				if (rowspan!=null && rowspan.equals("2")) {
					if (bg!=null && bg.equals("#FFFFFF")) {
						user = "#PAZIENTE ";
					} else {
						user = "#MEDICO ";
					}
				}
				
				if (bg!=null && bg.equals("#FFFFFF") &&
						width!=null && width.contains("80") &&
						valign!=null && valign.equals("top")) {
					String text = el.getTextExtractor().toString();
					// Text already present in content is skipped, so nested or repeated cells are
					// not added twice.
					if (!content.contains(text)) {
						List fontEl = el.getAllElements("font");
						if (fontEl.size()>0) {
							el = (Element)fontEl.get(fontEl.size()-1);
							// The last font element's text is removed only where it ends the cell
							// text. Pattern.quote makes it match literally.
							text = text.replaceAll(Pattern.quote(el.getTextExtractor().toString()) + "$", "");
						}
						content += user + text + "\n\n";
					}
				}
			}
			// Returns null rather than an empty string when no cell qualifies.
			if (content.length()>0) {
				return content;
			}
		}
		return null;
  }
}
