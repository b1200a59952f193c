package fbk.hlt.web.parser;

import com.google.api.detect.Detect;
import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

/**
 * Google translate from html pages.
 *
 */
public class GoogleTranslate {

  /**
   * Shared by every call; it downloads the result page and fetches the headers for the same URL.
   */
  private WebCrawler google_crawler = new WebCrawler(); // Crawler used to download Google pages
  
  /**
   * Stays null unless useGoogleArchive is true at construction, and every use is guarded by that
   * flag.
   */
  private CatalogOfGzippedTexts google_archive =null; // Container (archive) of analyzed languages
  
  /**
   * Static, so all instances draw their pauses from one generator.
   */
  private static Random generator = new Random(); // Generator of random time to sleep in sec
  
  private int attempts = 0; // number of trials
  private int max_allowed_attempts = 3; // Max number of attempts
    
  /**
   * Fixed at false here, so the constructors never open the archive and translate() returns ""
   * without a web request.
   */
  private boolean useGoogleArchive = false;
  
  public final static String AUTO         ="auto";
  public final static String ITALIAN 	  ="it";
  public final static String GERMAN 	    ="de";
  public final static String ENGLISH 	   ="en";
  public final static String SPANISH 	   ="es";
  public final static String FRENCH 	    ="fr";
  public final static String ARABIC 	    ="ar";
  public final static String CHINESE 	   ="zh-CN";
  public final static String BULGARIAN 	 ="bg";
  public final static String CATALAN 	   ="ca";
  public final static String CROATIAN 	  ="hr";
  public final static String CZECH 	     ="cs";
  public final static String DANISH 	    ="da";
  public final static String DUTCH 	     ="nl";
  public final static String FILIPINO 	  ="tl";
  public final static String FINNISH 	   ="fi";
  public final static String GREEK 	     ="el";
  public final static String HEBREW 	    ="iw";
  public final static String HINDI 	     ="hi";
  public final static String INDONESIAN 	="id";
  public final static String JAPANESE 	  ="ja";
  public final static String KOREAN 	    ="ko";
  public final static String LATVIAN 	   ="lv";
  public final static String LITHUANIAN 	="lt";
  public final static String NORWEGIAN 	 ="no";
  public final static String POLISH 	    ="pl";
  public final static String ROMANIAN 	  ="ro";
  public final static String RUSSIAN 	   ="ru";
  public final static String SERBIAN 	   ="rs";
  public final static String SLOVAK 	    ="sk";
  public final static String SLOVENIAN 	 ="sl";
  public final static String SWEDISH 	   ="sv";
  public final static String UKRAINIAN 	 ="uk";
  public final static String VIETNAMESE 	="vi";
  
  /**
   * Codes that isGoogleLanguage accepts, compared ignoring case.
   */
  public final static String[] LANGUAGES=new String[]{"en", "it", "de", "es", "ca", "fr", "ja", "zh-CN", "ar", "ru", "ro", "iw"};

  /**
   * The request URL is searchurl, then slangattr plus source, then tlangattr plus target, then
   * queryattr plus the encoded terms. With the defaults, en, it and "buon giorno" append
   * #en|it|buon+giorno.
   */
  private String searchurl = "http://translate.google.com/?"; // Initial query that searches the word
  private String queryattr = "|";       // query term attribute
  /**
   * A null or empty slangattr or tlangattr leaves that language out of the URL. queryattr is
   * always appended.
   */
  private String slangattr = "#";       // source language attribute
  private String tlangattr = "|";       // target language attribute
  
  /**
   * The pause is a random whole number of seconds from 0 to wait-1; for example, 10 gives 0 to 9
   * s. Zero or less disables it.
   */
  private int wait = 10; // Max wait in sec
  private boolean VERBOSE =false; // set TRUE if verbose mode is activated
  private final static String REFERRER = "http://translator.example/"; // sent to the Translate services
  
  /**
   * Constructor.
   * @param google_archive_path: the archive of analyzed languages
   * @throws Exception: Error
   */
  public GoogleTranslate (String google_archive_path) throws Exception {
    // Only FileNotFoundException is caught here; other failures opening the archive reach the
    // caller.
    try {
      // Initialization of the Catalog of Gzipped texts into the archive directory.
      if(useGoogleArchive)
    	  google_archive = new CatalogOfGzippedTexts(google_archive_path, "rw"); 
    } catch(FileNotFoundException e){e.printStackTrace();}
  }
  
  /**
   * Constructor.
   * @param google_archive_path: the archive of analyzed languages
   * @param verboseMode: if true the verbose mode is activate (OPTIONAL)
   * @throws Exception: Error
   */
  public GoogleTranslate (String google_archive_path, boolean verboseMode) throws Exception {
    try {
      // A false verboseMode leaves VERBOSE at its default.
      if(verboseMode)
    	  this.VERBOSE = verboseMode;
      // Initialization of the Catalog of Gzipped texts into the archive directory.
      if(useGoogleArchive)
    	  google_archive = new CatalogOfGzippedTexts(google_archive_path, "rw");
    } catch(FileNotFoundException e){e.printStackTrace();}
  }
  
  /**
   * get the initial query that searches the word.
   * @return initial query url
   */
  public String getSearchUrl() {
    return searchurl;
  }

  /**
   * set the initial query that searches the word.
   * @param searchurl initial query url
   */
  public void setSearchUrl(String searchurl) {
    this.searchurl = searchurl;
  }

  /**
   * get the target language attribute.
   * @return target language attribute
   */
  public String getTlangattr() {
    return tlangattr;
  }

  /**
   * set the target language attribute.
   * @param tlangattr target language attribute
   */
  public void setTlangattr(String tlangattr) {
    this.tlangattr = tlangattr;
  }

  /**
   * get the source language attribute.
   * @return source language attribute
   */
  public String getSlangattr() {
    return slangattr;
  }

  /**
   * set the source language attribute.
   * @param slangattr source language attribute
   */
  public void setSlangattr(String slangattr) {
    this.slangattr = slangattr;
  }
  
  /**
   * get the query term attribute.
   * @return query term attribute
   */
  public String getQueryattr() {
    return queryattr;
  }

  /**
   * set the query term attribute.
   * @param queryattr query term attribute
   */
  public void setQueryattr(String queryattr) {
    this.queryattr = queryattr;
  }

  
  public void setWait(int sec){
	  this.wait = sec;
  }
  
  /**
   * Get immediately the translated text from the web.
   * @param queryterms terms to analyze
   * @param slanguage source language
   * @param tlanguage target language
   * @return translated text
   */
  public String translateNow(String queryterms, String slanguage, String tlanguage) {
      // Forces the web path and skips any archive lookup.
      return getHtml(queryterms, slanguage, tlanguage, true);
  }
  
  /**
   * Get translated text from a term using a web service.<br>
   * Retreive page from the archive.
   * If is not found the page will be downloaded from the web.
   * If the archive is not in use an empty string is returned.
   * 
   * @param queryterms terms to analyze
   * @param languageFrom source language
   * @param languageTo target language
   * @return translated text
   */
  public String translate(String queryterms, String languageFrom, String languageTo) {
      return getHtml(queryterms, languageFrom, languageTo, false);
  }
  
  /**
   * The translated text from a set of ters using a web service.<br>
   * The found text will be returned.
   * 
   * @param queryterms list of terms to analyze
   * @param languageFrom source language
   * @param languageTo target language
   * @return translated text
   */
  public String translate(List queryterms, String languageFrom, String languageTo) {
	  // One term per line. getHtml trims the trailing newline before encoding. An empty list sends
	  // "".
	  String text = "";
	  for(int i=0;i<queryterms.size();i++)
		  text+=queryterms.get(i)+"\n";
      return getHtml(text, languageFrom, languageTo, false);
  }
  
  /**
   * Get translation from a span tag.
   * @param html a web page
   * @return translated terms
   */
  private String getTranslationFromHtml(String html){
	  // Only the first span whose id is result_box, in any case, is used. "" means no such span
	  // was found.
	  Source src = new Source(html);
	  List segments = src.getAllElements("span");
		Iterator i = segments.iterator();
		while(i.hasNext()){
		  Segment segment = (Segment)i.next();
		  Element e = (Element)segment;
		  String attr = e.getAttributeValue("id");
	      if(attr != null && attr.equalsIgnoreCase("result_box")){
	    	  return e.getTextExtractor().toString();
	      }
		}
		return "";
  }
  
  /**
	 * Retrieves the translation of the terms from the archive or from the web
	 * @param queryterms terms to translate
	 * @param slanguage language of the input
	 * @param tlanguage language of the output
	 * @param onTheWeb if true texts are retrieved on the web otherwise the archive is used (OPTIONAL)
	 * @return the translated text
	 */
  private String getHtml(String queryterms, String slanguage, String tlanguage, boolean onTheWeb) {

    // A null input gives null, while every other failure gives "".
    if (queryterms == null) return null;
    // The key is built before URL encoding and lowercased, so lookups ignore case; for example,
    // EN, it, Ciao gives "en,it,ciao".
    String key = (slanguage+","+tlanguage+","+queryterms);
    key=key.toLowerCase();

    String encoding="UTF8";
    
    try {
        // Trimmed, then encoded as UTF-8 for the query string.
        queryterms = URLEncoder.encode(queryterms.trim(), encoding);

        // Short-circuiting means contains() is never called while the archive is off. Then, unless
        // onTheWeb is set, "" is returned.
        if (!onTheWeb && (!useGoogleArchive || google_archive.contains(key))) { // if the url is the archive of texts
            // retrieve the text from the local archive
          if(useGoogleArchive) {
        	  byte[] page = google_archive.getBytes(key);
	          
	          encoding = google_archive.getEncoding(key);
	          // Entries stored without an encoding are decoded with the platform default charset.
	          if(encoding==null)return new String(page);
	          else return new String(page, encoding);
          }else
        	  return "";
          
        } else { // if is not in the archive retrieve directly the web
        	    String url = searchurl;
            if(slangattr!=null && slangattr.length()>0)
            	url+=slangattr+slanguage;
            if(tlangattr!=null && tlangattr.length()>0)
            	url+=tlangattr+tlanguage;
            
      	    url+=queryattr+queryterms;
            
            if(VERBOSE) System.err.print("GoogleTranslate: " + url + " ...");
            
            try {
          	  File tmpg = null;
          	  
          	  String translate_file = "/tmp/aa.html";//temp writing target
		   	  
              // Every call writes to the same file path, overwriting the previous download.
              google_crawler.download(new URL(url), translate_file); // download the search web page
              
              // random pause of up to wait seconds between requests
              if(wait>0)Thread.sleep(generator.nextInt(wait)*1000);
              
              tmpg = new File(translate_file);
              
              // A missing or empty download ends the call with "". The newline closes the progress
              // line started with print.
              if(!tmpg.exists() || tmpg.length()<=0){
            	  if(VERBOSE) System.out.println();
            	  return "";
              }
              
              // A second fetch of the same URL, only for its HTTP headers, which are printed to
              // stderr regardless of VERBOSE.
              WebPage wp = google_crawler.getPage(new URL(url), true);
              Map map = wp.getHeaderHTTP();
              
              Set keys = map.keySet();
              Iterator it = keys.iterator();
              while(it.hasNext()){
            	  String k = (String)it.next();
            	  System.err.println(k+": "+map.get(k));
            	  
              }
              // char set encoding
              InputStreamReader in = new InputStreamReader (new FileInputStream(translate_file),"iso-8859-6");
              BufferedReader filereader = new BufferedReader(in);
	          // Lines are rejoined with "\n" whatever terminators the file used.
	          String htmltext = ""; String line;
	          while ((line = filereader.readLine()) != null)
	        	  htmltext+=line+"\n";
	          
	          filereader.close();
	          in.close();
	          // Stored with the archive entry and read back by getEncoding() on later lookups.
	          Map headerFields=new HashMap();
	          headerFields.put("encoding", encoding);

             String translation = getTranslationFromHtml(new String(htmltext.getBytes("UTF8")));
             // Only non-empty results are archived, so a failed lookup goes to the web again next
             // time.
             if(translation!=null && translation.length()>0){
                System.err.println("###" + translation);
	              // write the file into the archive
            	 if(useGoogleArchive)
                 google_archive.add(key, translation.getBytes(), headerFields);
	               if(VERBOSE) System.out.println("SAVED");
             }
             
              return translation;
         } catch (MalformedURLException e) {
        	 e.printStackTrace();
        	 return "";
         }
   	}
    } catch(Exception e){e.printStackTrace();}
    // Any other exception, such as I/O or an interrupted sleep, is printed and yields "".
    return "";
  }
  
  
  /**
   * Guess the main language of the text.
   * @param str a text
   * @return the main language of the text
   */
  public String guessLanguage(String str){
	  // Through the detection service of the Translate library; "" when it fails.
	  try {
		  Detect.setHttpReferrer(REFERRER);
		  return Detect.execute(str).getLanguage().toString();
	  } catch(Exception e){e.printStackTrace();}
	  return "";
  }
  
  /**
   * True only for codes in LANGUAGES. Null gives false.
   */
  private  static boolean isGoogleLanguage(String langinitial){
	  if(langinitial!=null)
		  for(int i=0;i<LANGUAGES.length;i++)
			  if(langinitial.equalsIgnoreCase(LANGUAGES[i]))
				  return true;
	  return false;
  }
  
  /**
   * args[0] and args[1] are Language enum names. The remaining arguments, joined by spaces, are
   * tried first as a file path and otherwise translated as text.
   */
  public static void main(String[] args) throws Exception { 
	  Translate.setHttpReferrer(REFERRER);
	  if(args.length>0){
		  com.google.api.translate.Language inlang = GoogleTranslate.validate(args[0]);
		  com.google.api.translate.Language outlang = null;
		  if(args.length>1)outlang = GoogleTranslate.validate(args[1]);
		  
		  // A missing or unknown language name lists the available names instead.
		  if (inlang!=null && outlang!=null) {
			  File infile=null;
			  // Pause in milliseconds after each full batch sent from a file.
			  int wait=15000;//wait msec
			  String input="";
			  if(args.length>2){
				for(int a=2;a<args.length;a++)
					input+=" "+args[a];
			  }
			  input=input.trim();
			  
			  infile = new File(input);
			  
			  if(infile!=null && infile.exists()){
			
				  // char set encoding
				  InputStreamReader in = new InputStreamReader (new FileInputStream(infile),"UTF8");
		          BufferedReader filereader = new BufferedReader(in);
		          
			      String line; int linecount=0; int sendcount=0;
			      
			      StringBuffer textBuffer=new StringBuffer();
			      // Extract text
			      while ((line = filereader.readLine()) != null){
			    	  linecount++;
			    	  
			    	  textBuffer.append(line).append("\n");
			    	  
			    	  // Lines are appended whole before the check, so batches end on line
			    	  // boundaries and can pass 1200 chars by up to one line. Each line is one
			    	  // array element, and split drops trailing empty lines.
			    	  if(textBuffer.length()>1200){ // send the buffered text once it exceeds 1200 chars
			    		  System.err.print(".");
						  String[] sourceText = textBuffer.toString().split("\n");
						  String[] translation = Translate.execute(sourceText, inlang, outlang);
						  sendcount++;
						  for (String str: translation)
			                  System.out.println(new String(str.getBytes("UTF8")));
			              Thread.sleep(wait);
			              textBuffer.setLength(0);
			          }
			      }
			      filereader.close();
		          in.close();
		          
		          // The last partial batch is sent with no pause afterwards.
		          if(textBuffer.length()>0){
		        	  String[] sourceText = textBuffer.toString().split("\n");
					  String[] translation = Translate.execute(sourceText, inlang, outlang);
					  sendcount++;
					  for (String str: translation)
		                  System.out.println(new String(str.getBytes("UTF8")));
		          }
		          System.out.flush();
		          System.err.println("\n# Translation from "+inlang.name()+ " to "+ outlang.name() +": "+linecount+" lines ("+sendcount+" requests to GoogleTranslate)");
			  }else{
				  try{
					  if(input.length()>0){
						  // Errors on this path only print a warning, while errors while reading a
						  // file leave main.
						  String[] translation = Translate.execute(input.split("\n"), inlang, outlang);
						  for (String str: translation)
							  System.out.println(new String(str.getBytes("UTF8")));
					  }
				  }catch(Exception e){
					  System.err.println("WARNING! Error retrieving translation. "+e.getMessage());
				  }
			  }
		  }else{
			  System.err.println("\n# Available languages are:");
			  for(com.google.api.translate.Language item : com.google.api.translate.Language.values())
				  System.err.print(item.name().toLowerCase()+" ");
			  System.err.println();
		  }
	  }else{
		  // With no arguments, translates two sample sentences, split on <br>, from English to
		  // Italian.
		  String text = "Well done. You're now an expert in using this API!<br>"+
			"The wiki has a more complete example usage within a desktop application.";
			String[] translation = Translate.execute(text.split("<br>"), Language.ENGLISH, Language.ITALIAN);
			for (String str: translation)
	            System.out.println(str);
	  }

  }
  /**
   * Matches enum names ignoring case. Null, or no match, gives null.
   */
  public static com.google.api.translate.Language validate(String language){
	  for(com.google.api.translate.Language item : com.google.api.translate.Language.values())
		  if(item.name().equalsIgnoreCase(language))return item;
	  return null;
  }

  
}
