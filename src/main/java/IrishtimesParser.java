import fbk.hlt.web.WebPageInterface;

import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Header parsing also builds the body text, so getHeader must run before getBody for the same
 * page. The instance keeps that text between the two calls.
 */
public class IrishtimesParser implements WebPageInterface {
	
	String content = null;
	/**
	 * This field is static, so every instance shares it. It holds the last url passed to
	 * getHeader, and removeContent prints it in its warning.
	 */
	static String url = null;
	/**
	 * Length of the last page given to getHeader. getBody compares against it to decide whether
	 * the stored content belongs to the page it is asked for.
	 */
	int sblen = 0;
	
	@Override
	public LinkedHashMap getHeader(String url, String sb) {
		IrishtimesParser.url = url;
		return getHeader(sb);
	}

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
		// Reset before the null check, so a null page never leaves the previous page's text for
		// getBody.
		content = "";	
		sblen = 0;
		if (sb == null) return null;
		sblen = sb.length();
		Element el = null;
		try {
			// The "___BR___" marker placed after each table survives text extraction and is turned
			// into a line break at the end. &nbsp; becomes a space and &#187; is dropped.
			Source source = new Source(sb
				.replaceAll("</table>", "</table>___BR___")
				.replaceAll("&nbsp;", " ")
				.replaceAll("&#187;", "")
				);
			String keys = "";
			String subject = "";
			String attr;
			List els = null;
			int index;
			
			els = source.getAllElements("h1");
			if (els != null && els.size() > 0) {
				el = (Element)els.get(0);
				String text = el.getTextExtractor().toString().replaceAll("__BR__", " ");
				mapValues.put("title", text);
				content += text + "\n\n";
			}
			
			els = source.getAllElements("div");
			if (els != null) {
				// Every div with class "left-column" is checked, so the last one whose first li
				// has text sets subject.
				for (index=0; index<els.size(); index++) {
					el = (Element)els.get(index);
					attr = el.getAttributeValue("class");
					if (attr!=null && attr.equals("left-column")) {
						List subels = el.getAllElements("li");
						String text = "";
						if (0<subels.size()) {
							el = (Element)subels.get(0);
							text += el.getTextExtractor().toString().trim();
						}
						if (text.length()>0) {
							mapValues.put("subject", text);
						}
					}
				}
			}
			
			els = source.getAllElements("p");
			if (els != null) {
				for (index=0; index<els.size(); index++) {
					el = (Element)els.get(index);
					attr = el.getAttributeValue("class");
					// Only paragraphs without a class attribute go into the body, each followed by
					// a blank line.
					if (attr==null) {
						content += el.getTextExtractor().toString() + "\n\n";
					}
				}
			}
			
			
			els = source.getAllElements("span");
			if (els != null) {
				for (index=0; index<els.size(); index++) {
					el = (Element)els.get(index);
					attr = el.getAttributeValue("class");
					if (attr!=null && attr.equalsIgnoreCase("date-info")) {
						// The greedy ".+-" keeps only the text after the last hyphen, so "a - b -
						// c" gives "c". Only the first date-info span is used.
						mapValues.put("date", el.getTextExtractor().toString().replaceFirst(".+-", "").trim());
						break;
					}
				}
			}
			
			
			
			
			// Runs after all paragraphs are appended, so every table marker in the body becomes a
			// newline.
			content = content.replaceAll("___BR___", "\n");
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
		
		content = content.trim();
		mapValues.put("wordnum", String.valueOf(wordcount(content)));
		
		return mapValues;
	}

	
	/**
	 * Returns "" unless getHeader produced text for a page of this same length.
	 */
	public String getBody(String sb) {
	  if (content != null && content.length() > 0 && sblen == sb.length())
	  	return content;
	  return "";
	}
	

	/**
	 * Rimuove da un oggetto di tipo String una regular expression.
	 * 
	 * @param str		l'oggetto di tipo String da processare
	 * @param regexp	l'espressione regolare da rimuovere eventualmente presente in str
	 * @return			l'oggetto di tipo String senza l'occorrenza di regexp
	 */
	private static String removeContent(String str, String regexp) {
		try {
			// Trasformo il resto della struttura della regular expression in modo tale che
			// l'eventuale presenza di una parentesi aperta diventi facoltativa 
			regexp = regexp.replaceAll("\\(", "\\\\(?");
			
			// Trasformo il resto della struttura della regular expression in modo tale che
			// l'eventuale presenza di una parentesi chiusa diventi facoltativa
			regexp = regexp.replaceAll("\\)", "\\\\)?");
			
			// Elimino il pezzo di stringa str corrispondente alla regexp, sia con le iniziali maiuscole sia minuscole.
			str = str.replaceFirst(regexp.toLowerCase(), "");
			// Only the first match of the lowercased form and then of the original form is
			// removed. A pattern that does not compile is reported with the current url, and the
			// text comes back unchanged.
			return str.replaceFirst(regexp, "");
		}
		catch (Exception e) {
			System.err.println("WARNING! Regexp parsing error: " + regexp + "\n" + url);
			return str;
		}
	}
	
	
	/**
	 * Trova l'indice del primo carattere di un oggetto di tipo String a partire dal quale
	 * iniziano i caratteri maiuscoli.
	 * Esempio: "CROCUS 26 New City - A (Cairo)"
	 *          				 ^
	 * 
	 * @param str l'oggetto di tipo String in input
	 * @return l'indice corrispondente al primo carattere iniziale in maiuscolo
	 */
	private static int posBeginningUWords(String str) {
		// n counts letters in the current word and k its capitals. g counts capitals beyond the
		// second in any word. Whitespace resets n and k.
		StringCharacterIterator iterator = new StringCharacterIterator(str);
		int i = 0;
		int j = 0;
		int k = 0;
		int g = 0;
		int n = 0;		
		boolean isInBracket = false;
		char currentChar = iterator.first();
		while (i < str.length()) {
			if (Character.isLetter(currentChar)) {
				n++;
				if (Character.isUpperCase(currentChar)) {
					if (++k > 2) g++;
				}
			}
			else {
				if (currentChar == '(')
					isInBracket = true;
				else if (currentChar == ')')
					isInBracket = false;
				else if ((currentChar == '.' || currentChar == '-' || currentChar == '\u2013') && !isInBracket)
					return i;
				else if (Character.isWhitespace(currentChar)) {
					n=0;
					k=0;
					j=i;
				}
			}
			currentChar = iterator.next();
			i++;
			
			// Parola di almeno 3 lettere con meno di 3 maiuscole, fuori dalle parentesi
			if (n>=3 && k<3 && !isInBracket) {
				// If no earlier word had more than two capitals, the result is 0. Otherwise it is
				// the index just after the first mostly lowercase word.
				if (g==0) i=0;
				break;
			}
		}
		return i;
	}
	
	
	/**
	 * Elimina nella stringa di input, nell'ultima parte, la frase finale della notizia.
	 * Esempio: "... 52254. Il commercialista è risultato..."
	 * 
	 * @param str l'oggetto di tipo String in input.
	 * @return L'oggetto di tipo String senza la frase finale.
	 */
	private static String removeLastNOSentence(String str) {
		if (str.matches(".*[^\\.]+\\s*$"))
			str = str.replaceFirst("\\.\\s[^\\.]+\\s*$", "\\.");
		return str;
	}
	
	
	/**
	 * Calcola il numero di parole di una stringa
	 */
	private static int wordcount(String s) {
		int n = 0;
		// Counts changes from whitespace to non-whitespace, so "  a b  " gives 2. A null or empty
		// string gives 0.
		int i=0;
		boolean pws = true;
		if (s != null) {
			while (i < s.length()) {
				char c = s.charAt(i++);
				boolean cws = Character.isWhitespace(c);
				if (pws && !cws) {
					n++;
				}
				pws = cws;
			}
		}
		return n;
	}

}
