/*
 * Pulls article metadata and body text out of a news page. getHeader builds an ordered map of
 * fields: language links, meta subject and title, kicker, title, subtitle, date, author, keywords,
 * section, place line and word count. As a side effect it stores the cleaned article text in the
 * content field, which getBody returns, so getBody gives the right text only after getHeader has
 * run on the same page. The HTML is first rewritten so line breaks survive as a ___BR___ marker,
 * then parsed with Jericho. The text is cleaned with removeContent regex passes and split by
 * posBeginningUWords into a leading capitalised place line and the article proper.
 */
import fbk.hlt.web.WebPageInterface;

import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

public class CorriereParser implements WebPageInterface {

    /**
     * Article text assembled by getHeader; cleared at each getHeader call and handed back
     * unchanged by getBody.
     */
    String content = null;
    /**
     * Page address set by the two-argument getHeader; being static, it is shared by all instances,
     * and removeContent prints it in its warnings.
     */
    static String url = null;

    /**
     * Length of the last HTML passed to getHeader, reset to 0 at the start of each call.
     */
    int sblen = 0;

    /**
     * Records the address, which the language-link step below needs, then delegates.
     */
    public LinkedHashMap getHeader(String url, String html){
        this.url = url;
        return getHeader(html);
    }

    /**
     * The address is ignored; the result comes from the content field filled by an earlier
     * getHeader call.
     */
    public String getBody(String url, String html){
        return getBody(html);
    }

    /**
     * Returns null for null HTML. Otherwise it returns a map even when parsing throws, because the
     * exception is caught and the word count is still added afterwards.
     */
    public LinkedHashMap getHeader(String html) {

        LinkedHashMap mapValues = new LinkedHashMap();
        // Cleared before the null check, so after a null page getBody returns an empty string.
        content = "";

        sblen = 0;

        if(html == null)
            return null;

        sblen = html.length();
        Element el = null;
        String attr = "";

        try {

            // ___BR___ marks a line break: it is placed after tables, on runs of three or more
            // spaces and on br tags, and doubled after paragraph ends. Header fields later turn it
            // into a space and the body turns it into a newline. Self-closing "/>" becomes ">",
            // the image box div is dropped and &nbsp; becomes a space.
            Source source = new Source(html.replaceAll("</table>", "</table>___BR___").replaceAll("   \\s*","___BR___").replaceAll("\\s*/>",">").replaceAll("</*br>", "___BR___").replaceAll("<div class=\".+box-img.+</span></span>\\s*</div>","").replaceAll("&nbsp;"," ").replaceAll("</p>","___BR______BR___"));
		// A null logger turns off Jericho's logging of parse problems for this source.
		source.setLogger(null);

		// Parses the whole document once up front, which lets the many getAllElements calls below
		// reuse the result.
		source.fullSequentialParse();        

            String keys = "";
            String subject = "";

            if(url.contains("/english/"))
                mapValues.put("link_zh", url.replaceFirst("/english/", "/chinese/"));
            else if(url.contains("/chinese/"))
                mapValues.put("link_en", url.replaceFirst("/chinese/", "/english/"));

            List els = source.getAllElements(HTMLElementName.META);
            if (els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    attr = el.getAttributeValue("name");
                    if(attr != null){
                        if(attr.equals("keywords"))
                            keys = el.getAttributeValue("content");
                        else if(attr.equals("subject")){
                            subject = el.getAttributeValue("content");
                            // Periods become commas so the subject can be matched against the
                            // comma-separated keywords later, e.g. "Esteri.Politica" becomes
                            // "Esteri,Politica".
                            subject = subject.replaceAll("\\.",",");
                            mapValues.put(attr, subject);
                        }
                        else if(attr.equals("title"))
                            mapValues.put(attr, el.getAttributeValue("content"));
                    }
                }
            }

            // occhiello
            els = source.getAllElements(HTMLElementName.H3);
            if(els != null && els.size() > 0) {
                el = (Element) els.get(0);
                // Only the first h3 is used; break markers become spaces so the field stays on one
                // line.
                String text = el.getTextExtractor().toString().replaceAll("___BR___"," ");
                mapValues.put("occhiello", text);
            }

            // title
            els = source.getAllElements(HTMLElementName.H1);
            if(els != null && els.size() > 0) {
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    // Skips h1 headings whose direct parent is a list item and keeps the first
                    // other one, replacing any title taken from the meta tag.
                    if (!el.getParentElement().getName().equalsIgnoreCase("li")) {
                        String text = el.getTextExtractor().toString().replaceAll("___BR___"," ");
                        mapValues.put("title", text.trim());
                        break;
                    }
                }
            }

            // subtitle
            els = source.getAllElements(HTMLElementName.H2);
            if(els != null && els.size() > 0) {
                el = (Element) els.get(0);
                String text = el.getTextExtractor().toString().replaceAll("___BR___"," ");
                mapValues.put("subtitle", text.trim());
            }

            boolean found = false;
            // article text, date and author
            els = source.getAllElements(HTMLElementName.DIV);
            // Looks for the first div whose id is content-to-read or, when the div has no id at
            // all, whose class is article; a div with some other id is never tested for the class.
            if (els != null){
                for (int l=0;l < els.size();l++) {

                    found = false;
                    el = (Element) els.get(l);

                    attr = el.getAttributeValue("id");
                    if(attr != null) {
                        if(attr.equals("content-to-read"))
                            found = true;
                    }
                    else {
                        attr = el.getAttributeValue("class");
                        if(attr != null) {
                            if(attr.equals("article"))
                                found = true;
                        }
                    }
                    // Set once a footnote paragraph is seen, so classless paragraphs after it are
                    // not added to the article text.
                    boolean found_foot = false;
                    if(found) {
                        // els is reused for the paragraphs; the break below ends the outer loop
                        // right after, so its index is not reused.
                        els = el.getAllElements(HTMLElementName.P);
                        for(int p=0; p<els.size(); p++) {
                            el = (Element) els.get(p);
                            attr = el.getAttributeValue("class");
                            if(attr != null) {
                                // A footnote with parentheses gives the date between them, e.g. "X
                                // (12 maggio)" gives "12 maggio". Otherwise, if no author was
                                // recorded yet, its text up to the first break marker becomes the
                                // author.
                                if(attr.contains("footnotes")) {
                                    found_foot = true;
                                    String footnote = el.getTextExtractor().toString();
                                    if(footnote.contains(")") && footnote.contains("("))
                                        mapValues.put("date", footnote.replaceFirst(".*\\(","").replaceFirst("\\).*",""));
                                    else if(!mapValues.containsKey("author"))
                                        mapValues.put("author", footnote.replaceAll("___BR___.+","").trim());
                                }
                            }
                            else {
                                if(!found_foot)
                                    content += el.getTextExtractor().toString();
                            }
                        }
                        // Only the first matching block is read.
                        break;
                    }
                }
            }

            // el still holds the last element visited by the loops above, so only links nested in
            // that element are searched for the Italian-version link.
            els = el.getAllElements(HTMLElementName.A);
            for(int p=0; p<els.size(); p++) {
                el = (Element) els.get(p);
                attr = el.getTextExtractor().toString();
                if (attr.contains("Article in Italian"))
                    mapValues.put("link_it", el.getAttributeValue("href").trim());
            }

            // keywords
            if(keys.length() > 0) {
                // Drops everything up to and including the date and a following comma, e.g.
                // "Archivio, 12 maggio, Esteri" becomes "Esteri". When no date was found, the
                // pattern contains the literal text null.
                keys = removeContent(keys, ".*" + mapValues.get("date") + "\\s*,*\\s*");
                // Puts a comma after each word of the subject so it matches the keyword spelling,
                // e.g. "Esteri Politica" becomes "Esteri, Politica". The subject is then stripped
                // from the end of the keywords.
                subject = subject.replaceAll("([^,]) ","$1, ");
                keys = removeContent(keys, ",*\\s*" + subject + "$");
                keys = keys.replaceFirst("\\s+supplemento\\s*,*", "");
                keys = keys.replaceFirst("\\s*inserto\\s*,*", "");
                // Turns the masthead word, with any spaces and commas before it, into a plain
                // separator. The next step collapses repeated separators, e.g. "a, , , b" becomes
                // "a, b".
                keys = keys.replaceAll("\\s*,*\\s+[C|c]orriere",", ");
                keys = keys.replaceAll(", (, )+",", ");
                mapValues.put("keywords", keys);
            }

            // subject
            els = source.getAllElements(HTMLElementName.LI);
            if(els != null){
                for (int l=0;l < els.size();l++) {
                    el = (Element) els.get(l);
                    attr = el.getAttributeValue("class");
                    // The first list item whose class contains sezione-sottosezione replaces the
                    // meta subject, unless its text is empty or contains Archivio. The search
                    // stops at that item either way.
                    if(attr != null && attr.contains("sezione-sottosezione")) {
                        subject = el.getTextExtractor().toString().replaceAll("___BR___"," ").trim();
                        if(subject.length() > 0 && !subject.contains("Archivio"))
                            mapValues.put("subject", subject);
                        break;
                    }
                }
            }

            // content

            content = removeContent(content, "^\\s*DAL NOS?TRO [A-Z]+ ?D?A? ?\\s*"); // georef
            content = removeContent(content, "^\\s*DA UNO DEI NOSTRI [A-Z\\s]+ ?D?A? ?\\s*"); // georef
            content = removeContent(content, "^\\s*VISTI DA [A-Z]+\\s*"); // georef
            content = removeContent(content, "^\\s*NOSTRO SERVIZIO PARTICOLARE\\s*"); // georef
            content = removeContent(content, "^\\s*NOSTRO SERVIZIO\\s*"); // georef
            content = removeContent(content, "\\s*RIPRODUZIONE RISERVATA\\s*");
            content = removeContent(content, "\\s*--+\\s*");
            // Done before the NOTEXT removal so that the surrounding whitespace patterns also take
            // in these newlines.
            content = content.replaceAll("___BR___","\n");
            content = removeContent(content, "\\s*NOTEXT\\s*");

        } catch(Exception e){
            // The error is printed, not rethrown. Fields found before the failure stay in the map,
            // and content keeps what was gathered.
            e.printStackTrace();
            if(el != null)
                System.err.println("WARNING! Header parsing error (tag: " + (el.getName()) + ")");
            else
                System.err.println("WARNING! Header parsing error.");
        }
        content = content.trim();
        // For "ROMA - Il governo" the scan stops at the dash, index 5. georef becomes "ROMA " and
        // content "- Il governo", whose leading dash is then removed.
        int start_article = posBeginningUWords(content);
        if (start_article > 0) {
            String geo = content.substring(0, start_article);
            // A parenthesised part containing a period is cut out of georef, e.g. "ROMA (a.b.) "
            // becomes "ROMA".
            if (geo.matches(".*\\(.*\\..*\\).*"))
                geo = geo.replaceFirst("\\s*\\([^\\)]*\\)\\s*", "");
            mapValues.put("georef", geo);
            if (start_article <= content.length()) {
                content = content.substring(start_article);
                content = removeContent(content, "^\\s*[\\.|\\-|\\–]");
            }
        }
        // Drops a leading parenthesised credit made of letters, periods and spaces, e.g. "(a.b.)
        // Il testo" becomes "Il testo".
        content = content.replaceFirst("^\\s*\\([a-zA-Z\\.\\s]*\\)\\s*","");
        mapValues.put("wordnum", String.valueOf(wordcount(content)));
        return mapValues;
    }

    /**
     * Ignores its argument and returns the text stored by the last getHeader call, which may be
     * empty or partial if that call failed.
     */
    public String getBody(String html) {
        return content;
    }

    /**
     * Turns each parenthesis in the pattern into an optional literal, e.g. "a(b)" becomes
     * a\(?b\)?. It then removes the first match of the lower-cased pattern, then the first match
     * of the pattern as given. An invalid pattern leaves the text unchanged and prints a warning
     * with the page address.
     */
    private static String removeContent(String text, String regexp){
	try {
            regexp = regexp.replaceAll("\\(","\\\\(?");
            regexp = regexp.replaceAll("\\)","\\\\)?");
            text = text.replaceFirst(regexp.toLowerCase(),"");
            return text.replaceFirst(regexp,"");
	} catch(Exception e) {
		System.err.println("WARNING! Regexp parsing error: " + regexp + "\n" + url);
        return text;
	}
    }

    /**
     * Returns the index of the first '.', '-' or '–' outside parentheses. The scan stops earlier
     * once a word reaches three letters without three capitals; in that case it returns 0 if no
     * word had three capitals before it, else the index of the space before that word. Empty text
     * returns 0.
     */
    private static int posBeginningUWords(String body) {
        StringCharacterIterator iterator = new StringCharacterIterator(body);
        char character = iterator.first();
        int pos = 0;
        int currpos = 0;
        int ucount = 0;  // uppercase letters in the current word
        // Grows for each capital past the second in a word, so it is nonzero once any word has had
        // three capitals.
        int uwords = 0;
        int ccount = 0; // letters in the current word
        // Inside parentheses, dots and dashes do not end the scan and the early stop is held off.
        boolean inbrackes = false;
        while(pos < body.length()) {
            if (Character.isLetter(character)) {
                ccount++;
                if (Character.isUpperCase(character)) {
                    ucount++;
                    if (ucount > 2)
                        uwords++;
                }
            }
            else if (character == '(')
                inbrackes = true;
            else if (character == ')')
                inbrackes = false;
            else if ((character == '.' || character == '-' || character == '–') && !inbrackes)
                break;
            else if (Character.isWhitespace(character)) {
                ccount = 0;
                ucount = 0;
                // Index of the latest whitespace, returned when the scan stops on a lower-case
                // word that follows a capitalised one.
                currpos = pos;
            }
            character = iterator.next();
            pos++;
            // Tested after advancing. For "ROMA Il governo", "gov" trips it and 7, the space
            // before "governo", is returned. For "Il governo" no word had three capitals, so 0 is
            // returned and no georef is taken.
            if (ccount >= 3 && ucount < 3 && !inbrackes) {
                if (uwords == 0)
                    pos = 0;
                else
                    pos = currpos;
                break;
            }
        }
        return pos;
    }

    /**
     * Replaces a trailing sentence that does not end with a period, e.g. "A. B c" becomes "A.";
     * text ending in a period is left as is.
     */
    private static String removeLastNOSentence(String text) {
        if (text.matches(".*[^\\.]+\\s*$"))
            text = text.replaceFirst("\\.\\s[^\\.]+\\s*$", "\\.");
        return text;
    }

    /**
     * Counts each switch from whitespace to non-whitespace, so "  a b  " gives 2, and null or
     * empty text gives 0.
     */
    private static int wordcount(String text) {
        int numWords = 0;
        int index = 0;
        boolean prevWhiteSpace = true;
        // Cycle through each character in the string and count the words
        if(text != null) {
            while (index < text.length()) {
                char c = text.charAt(index++);
                boolean currWhiteSpace = Character.isWhitespace(c);
                if (prevWhiteSpace && !currWhiteSpace) {
                    numWords++;
                }
                prevWhiteSpace = currWhiteSpace;
            }
        }
        return numWords;
    }

}
