/*
 * Downloads a YouTube video and, optionally, its caption tracks, driven by command-line options.
 * main first calls getCommandLineOptions to fill the static optionValues table, then opens the two
 * gzipped-text caches if caching is on, and runs getvideo on the chosen id. getvideo fetches the
 * watch page (or reads it from the cache), scans it line by line for the stream URL, title,
 * description, keywords and caption-list URL, hands caption lists to getTracks, and finally
 * downloads the stream to an .flv file. The static caches, crawler and option table are shared by
 * all methods, so getCommandLineOptions must run before getvideo.
 */
package main;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class YouTubeVideo {
	
	/**
	 * Caches raw watch-page bytes keyed by video id; stays null unless the CACHE option is on, and
	 * main closes it after the download.
	 */
	static CatalogOfGzippedTexts videourls = null;
	/**
	 * Caches caption-track lists keyed by video id and single tracks keyed by id plus their query
	 * parameters; opened only together with videourls, which is why -tts also turns CACHE on.
	 */
	static CatalogOfGzippedTexts ttsurls = null;
	
	/**
	 * One crawler shared by every page fetch and by the final video download.
	 */
	private static WebCrawler  webcrawler = new WebCrawler(); 
	
	private static Pattern videoUrlPattern = Pattern.compile(".+url=(http://o-o.+&cp=.+&id=[^&]+)&.*");
	/**
	 * Lazily filled by getXMLDocument and written back by saveXMLDocument; the two must see the
	 * same instance.
	 */
	private Document xmlDocument=null;
	/**
	 * Prefix to which the bare id is appended to form the watch-page URL.
	 */
	private final String YouURL = "http://www.youtube.com/watch?v=";
	/**
	 * When false, a caption list already in ttsurls is reused; when true, it is fetched again and
	 * re-added.
	 */
	static boolean UPDATETSS = false; 
	/**
	 * The format (itag) of the stream to download, set by YoutubeDownloader; null keeps the page's.
	 */
	static Integer itag = null;
	
	/**
	 * Return the metadata information of the video (an empty Map if the input is not a valid YouTube url or id)
	 */
	public Map getvideo(String url, String targetdir) {
		
		// Filled with "id", and only after a usable stream URL is found, also with "videourl",
		// "videopath" and "title".
		Map metaData =  new HashMap();
		// Accepts either any text containing "youtube." or a bare id made only of letters, digits,
		// '-' and '_', for example "dxCxohZeQAs".
		if (url != null && (url.contains("youtube.") || url.matches("[A-Za-z0-9-_]+")) ) {
			String id = url.replaceFirst("^.*[/|\\?]v[/|=]", "");
			id = id.replaceFirst("^.*embed/", "");
			id = id.replaceFirst("^.*video_id=", "");
			id = id.replaceFirst("[\\?|&|\\#].*$", "");
			if (id.matches("[A-Za-z0-9-_]+") ) {
				metaData.put("id", id);
				try {
					String videourl = null;
					String youtubepage = null;
					String title = null;
					String description = "", keywords = "";
					String tts = "";
					boolean videottsAvailable = false;
					// The option values are autoboxed Booleans, so the identity test with
					// Boolean.TRUE holds for true, and a missing key gives null and counts as
					// false.
					if (optionValues.get("CACHE") == Boolean.TRUE) {
						youtubepage = videourls.getEncodedText(id);
						// An empty text from the catalog means the id has no cached page, so the
						// page is downloaded below.
						if (youtubepage.length() == 0)
							youtubepage = null;
						else
							youtubepage = new String (youtubepage.getBytes("UTF8"));
					}
						
					if (youtubepage== null) {
						if (optionValues.get("VERBOSE") == Boolean.TRUE) 
							System.err.println("Downloading... http://www.youtube.com/watch?v="+id);
						
						String infourl = YouURL+id+"&feature=player_embedded";
						// The player_embedded feature parameter is appended to the watch URL; a
						// null page leaves youtubepage unset.
						WebPage webpage = webcrawler.getPage(new URL(infourl));
						if (webpage != null) {
							youtubepage = webpage.getHtml();
							// The raw bytes, not the decoded HTML, are stored, so a later cached
							// run sees the same content.
							if (optionValues.get("CACHE") == Boolean.TRUE) 
								videourls.add(id, webpage.getBytes());													
						}
					}
					
					if (youtubepage.length() > 0)
						for (String line: youtubepage.split("[\n\r]+")) {	
							System.out.println(">>> "+line);
							// debug output of the adaptive stream url
							if (line.contains("adaptive_fmts")) {
								// Keeps the text after the last "adaptive_fmts", then after the
								// last "0026url=", and cuts at the first backslash-u0026 escape,
								// leaving one percent-encoded stream URL that is decoded and
								// printed to stderr.
								String adaptive = line.replaceFirst("^.*adaptive_fmts", "");
								adaptive = adaptive.replaceFirst("^.*0026url=", "");
								adaptive = adaptive.replaceFirst("\\u0026.*", "");
								System.err.println("> " + htmlEntityDecode(URLDecoder.decode(adaptive, "UTF-8")));
							}
							
							// A description from the page body wins; the meta description below is
							// used only while this is still empty.
							if (line.contains("eow-description"))
								description = line.replaceFirst("^.*<p .+description\"[^\\>]*>\\s*", "").replaceFirst("</p>\\s*$", "");
							
							if (line.contains("preload.start(")) {
								// The stream URL is taken from the text after the opening quote of
								// preload.start; its tail is trimmed later, after the scan. The
								// same line also yields the title, which is cut at its first quote
								// before use.
								videourl = line.replaceFirst(".*preload.start\\(\"", "");
								title = line.replaceFirst(".*<meta name=\"title\" content=\"", "");						
							}
							else if (line.contains("ytdns.ping(")) {
								// Alternative source of the stream URL when the page has no
								// preload.start call; a later matching line overwrites an earlier
								// one.
								videourl = line.replaceFirst(".*ytdns.ping\\(\"", "");
							}
							else if (line.contains("<meta name=")) {
								// Only one meta field is taken per line, checked in the order
								// description, keywords, title; each value ends at its closing
								// quote.
								if (line.contains("description\" content=") && description.length() == 0) 
									description = line.replaceFirst("^.*<meta name=\"description\" content=\"", "").replaceFirst("\".*$", "");
								else if (line.contains("keywords\" content=")) 
									keywords = line.replaceFirst("^.*<meta name=\"keywords\" content=\"", "").replaceFirst("\".*$", "");
								else if (line.contains("name=\"title\" content=")) 
									title = line.replaceFirst("^.*name=\"title\".+content=\"", "").replaceFirst("\".*$", "");
							}
							
							if (line.contains("'TTS_URL':")) {
								if (optionValues.get("TTS") == Boolean.TRUE) {					
									// The greedy pattern keeps the last "http: that follows a
									// quote on the line, and the next quote ends the caption URL.
									tts = line.replaceFirst(".*\"http:", "http:");
									tts = tts.replaceFirst("\".*$", "");									
									if (tts.length() > 0) {
										// The dot matches the backslash of each backslash-u0026
										// escape, turning it into '&'; the next line turns an
										// escaped "\/" into "/", and the result is then
										// percent-decoded and stripped of numeric character
										// references.
										tts = tts.replaceAll(".u0026", "&");
										tts = tts.replaceAll("[^\\w]/", "/");
										tts = htmlEntityDecode(URLDecoder.decode(tts, "UTF-8"));
									}
									// With a cached list and UPDATETSS false no request is made;
									// otherwise the list is fetched with type=list and stored
									// under the bare id before its tracks are read.
									if (ttsurls.contains(id) && !UPDATETSS)
										getTracks(id, URLDecoder.decode(new String(ttsurls.getBytes(id), "UTF8"), "UTF-8"), tts);
									else {
										WebPage tracks = webcrawler.getPage(new URL(tts+"&type=list&tlangs=1&asrs=1"));
										if (tracks != null) {
											ttsurls.add(id, tracks.getBytes());
											getTracks(id, URLDecoder.decode(tracks.getHtml(),"UTF-8"), tts);
										}
									}
								}
								else {
									System.err.println("ATTENTION! This video has some transcriptions (use the option -tts to get it).");
								}
							}		
						}
					
					if (videourl != null ) {
						// Cuts the captured text at its first quote and any closing parentheses,
						// so only the URL inside the JavaScript call remains.
						videourl = videourl.replaceFirst("\"\\)*.*$", "");
						videourl = videourl.replaceFirst("generate_204", "videoplayback");
						// The next lines apply the same escape clean-up as for the caption URL
						// before percent and entity decoding.
						videourl = videourl.replaceAll("---", ".");
						videourl = videourl.replaceAll(".u0026", "&");			
						videourl = videourl.replaceAll("[^\\w]/", "/");
						videourl = htmlEntityDecode(URLDecoder.decode(videourl, "UTF-8"));
						// Only the first itag parameter is rewritten: with itag 18,
						// "...&itag=34&..." becomes "...&itag=18&..."; a URL without itag is left
						// unchanged.
						if (itag != null)
							videourl = videourl.replaceFirst("([?&]itag=)\\d+", "$1" + itag);
										
						// Anything not starting with "http:" is reported and dropped, so metaData
						// then holds only the id.
						if (!videourl.startsWith("http:")) {
							System.err.print("ERROR: " + videourl);					
							videourl = null;
						}
						else {
							// The file name is the video id with an .flv suffix inside targetdir,
							// whatever the stream format.
							File flv = new File(targetdir, id+".flv");
							// The stored URL has any dotted-quad "&ip=" parameter removed, while
							// the download below uses the full URL.
							metaData.put("videourl", videourl.replaceAll("&ip=\\d+\\.\\d+\\.\\d+\\.\\d+", ""));
							// Only the bare file name is stored; the caller must join it with
							// targetdir to find the file.
							metaData.put("videopath", flv.getName());
							if (title != null) {
								title = title.replaceFirst("\".*", "");
								metaData.put("title", title);
							}
							
							
							// Verbose details go to stderr so stdout stays free for the -l URL
							// list.
							if (optionValues.get("VERBOSE") == Boolean.TRUE) {
								System.err.println("# TITLE: " + title);
								if (description.length() > 0) System.err.println("# DESCRIPTION: " + description);
								if (keywords.length() > 0) System.err.println("# YOUTUBE_KEYWORDS: " + keywords);
								System.err.println("# FLVFILE: " + flv.getCanonicalPath());
								System.err.flush();
							}
							// -l lists the URL only. A zero-length file counts as missing and is
							// downloaded again.
							if (optionValues.get("LISTOFURLS") == Boolean.TRUE)
								System.out.println(videourl);
							else if  (flv.exists() && flv.length() > 0)
								System.err.println("# The video has been already saved in " + flv.getCanonicalPath());
							else
								if (videourl != null) {
									System.err.println("Downloading video... " + flv.getCanonicalPath());
									System.err.println("# VIDEOURL: " + new URL(videourl));
									// The crawler writes the stream to the canonical path of the
									// .flv file.
									webcrawler.download(new URL(videourl), flv.getCanonicalPath());
								}
						}
					}
				} 
				catch (Exception e) {
					// Any failure while fetching or parsing is reported, and the id already put in
					// metaData is still returned.
					System.err.println("WARNING! YouTube video getting error on " + url);
					e.printStackTrace();
				}
			}
			else 
				System.err.println("ERROR! The input "+ url + " doesn't seem to be a right YouTube's url or id (i.e. http://www.youtube.com/watch?v=Q_gtA43-RR4).");
		}

		// Empty when url is null or not recognised, otherwise at least the extracted id.
		return metaData;
	}

	/**
	 * Return the metadata information of the video (an empty Map if the input is not a valid YouTube url or id)
	 */
	public Map getvideo_OLD(String url, String targetdir) {
		
		// Follows the same steps as getvideo, but it prints candidate URLs found after "=http"
		// instead of the adaptive stream, ignores itag, and always downloads unless the file
		// already exists with content.
		Map metaData =  new HashMap();
		if (url != null && (url.contains("youtube.") || url.matches("[A-Za-z0-9-_]+")) ) {
			String id = url.replaceFirst("^.*[/|\\?]v[/|=]", "");
			id = id.replaceFirst("^.*embed/", "");
			id = id.replaceFirst("^.*video_id=", "");
			id = id.replaceFirst("[\\?|&|\\#].*$", "");
			if (id.matches("[A-Za-z0-9-_]+") ) {
				metaData.put("id", id);
				try {
					String videourl = null;
					String youtubepage = null;
					String title = null;
					String description = "", keywords = "";
					String tts = "";
					boolean videottsAvailable = false;
					if (optionValues.get("CACHE") == Boolean.TRUE) {
						youtubepage = videourls.getEncodedText(id);
						if (youtubepage.length() == 0)
							youtubepage = null;
						else
							youtubepage = new String (youtubepage.getBytes("UTF8"));
					}
						
					if (youtubepage== null) {
						if (optionValues.get("VERBOSE") == Boolean.TRUE) 
							System.err.println("Downloading... http://www.youtube.com/watch?v="+id);
						
						String infourl = YouURL+id+"&feature=player_embedded";
						WebPage webpage = webcrawler.getPage(new URL(infourl));
						if (webpage != null) {
							youtubepage = webpage.getHtml();
							if (optionValues.get("CACHE") == Boolean.TRUE) 
								videourls.add(id, webpage.getBytes());													
						}
					}
					
					if (youtubepage.length() > 0)
						for (String line: youtubepage.split("[\n\r]+")) {	
							System.out.println(">>> "+line);
							// Splits the line at every "=http"; pieces that begin with a
							// percent-encoded "://" are stream URL candidates.
							if (line.contains("=http")) {
								String[] ll = line.split("=http");
								for (String urll:ll) {
									if (urll.startsWith("%3A%2F%2")) {
										// A candidate is cut at its first comma and then at its
										// first space; a piece with no comma makes substring
										// throw, and the outer catch abandons the whole video.
										urll = urll.substring(0, urll.indexOf(","));
										if (urll.indexOf(" ") > 0)
											urll = urll.substring(0, urll.indexOf(" "));
										System.err.println("> " + urll);
									}
										
								}
							}
							
							if (line.contains("eow-description"))
								description = line.replaceFirst("^.*<p .+description\"[^\\>]*>\\s*", "").replaceFirst("</p>\\s*$", "");
							
							if (line.contains("preload.start(")) {
								videourl = line.replaceFirst(".*preload.start\\(\"", "");
								title = line.replaceFirst(".*<meta name=\"title\" content=\"", "");						
							}
							else if (line.contains("ytdns.ping(")) {
								videourl = line.replaceFirst(".*ytdns.ping\\(\"", "");
							}
							else if (line.contains("<meta name=")) {
								if (line.contains("description\" content=") && description.length() == 0) 
									description = line.replaceFirst("^.*<meta name=\"description\" content=\"", "").replaceFirst("\".*$", "");
								else if (line.contains("keywords\" content=")) 
									keywords = line.replaceFirst("^.*<meta name=\"keywords\" content=\"", "").replaceFirst("\".*$", "");
								else if (line.contains("name=\"title\" content=")) 
									title = line.replaceFirst("^.*name=\"title\".+content=\"", "").replaceFirst("\".*$", "");
							}
							
							if (line.contains("'TTS_URL':")) {
								if (optionValues.get("TTS") == Boolean.TRUE) {					
									tts = line.replaceFirst(".*\"http:", "http:");
									tts = tts.replaceFirst("\".*$", "");									
									if (tts.length() > 0) {
										tts = tts.replaceAll(".u0026", "&");
										tts = tts.replaceAll("[^\\w]/", "/");
										tts = htmlEntityDecode(URLDecoder.decode(tts, "UTF-8"));
									}
									if (ttsurls.contains(id) && !UPDATETSS)
										getTracks(id, URLDecoder.decode(new String(ttsurls.getBytes(id), "UTF8"), "UTF-8"), tts);
									else {
										WebPage tracks = webcrawler.getPage(new URL(tts+"&type=list&tlangs=1&asrs=1"));
										if (tracks != null) {
											ttsurls.add(id, tracks.getBytes());
											getTracks(id, URLDecoder.decode(tracks.getHtml(),"UTF-8"), tts);
										}
									}
						}
								else {
									System.err.println("ATTENTION! This video has some transcriptions (use the option -tts to get it).");
								}
					}		
				}
					
					// Same clean-up of the stream URL as in getvideo, without the itag rewrite.
					if (videourl != null ) {
						videourl = videourl.replaceFirst("\"\\)*.*$", "");
						videourl = videourl.replaceFirst("generate_204", "videoplayback");
						videourl = videourl.replaceAll("---", ".");
						videourl = videourl.replaceAll(".u0026", "&");			
						videourl = videourl.replaceAll("[^\\w]/", "/");
						videourl = htmlEntityDecode(URLDecoder.decode(videourl, "UTF-8"));
										
						if (!videourl.startsWith("http:")) {
							System.err.print("ERROR: " + videourl);					
							videourl = null;
						}
						else {
							File flv = new File(targetdir, id+".flv");
							metaData.put("videourl", videourl.replaceAll("&ip=\\d+\\.\\d+\\.\\d+\\.\\d+", ""));
							metaData.put("videopath", flv.getName());
							if (title != null) {
								title = title.replaceFirst("\".*", "");
								metaData.put("title", title);
							}
							
							
							if (optionValues.get("VERBOSE") == Boolean.TRUE) {
								System.err.println("# TITLE: " + title);
								if (description.length() > 0) System.err.println("# DESCRIPTION: " + description);
								if (keywords.length() > 0) System.err.println("# YOUTUBE_KEYWORDS: " + keywords);
								System.err.println("# FLVFILE: " + flv.getCanonicalPath());
								System.err.flush();
							}
							// Without a -l branch here, the download is skipped only when a
							// non-empty file already exists.
							if  (flv.exists() && flv.length() > 0)
								System.err.println("# The video has been already saved in " + flv.getCanonicalPath());
							else
								if (videourl != null) {
									System.err.println("Downloading video... " + flv.getCanonicalPath());
									System.err.println("# VIDEOURL: " + new URL(videourl));
									webcrawler.download(new URL(videourl), flv.getCanonicalPath());
								}
						}
					}
				} 
				catch (Exception e) {
					System.err.println("WARNING! YouTube video getting error on " + url);
					e.printStackTrace();
				}
			}
			else 
				System.err.println("ERROR! The input "+ url + " doesn't seem to be a right YouTube's url or id (i.e. http://www.youtube.com/watch?v=Q_gtA43-RR4).");
		}

		return metaData;
	}

	
	/**
	 * Loads the document once per instance: a missing file yields a new document with an empty
	 * <xml> root, an existing one is parsed. Later calls return the cached document even if a
	 * different path is passed.
	 */
	private Document getXMLDocument(String path) throws ParserConfigurationException, IOException, SAXException {
		if (xmlDocument == null) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder xmlBuilder;
			xmlBuilder = dbf.newDocumentBuilder();
			File xmlpath = new File(path);		
			
			if (!xmlpath.exists()) {
				xmlDocument = xmlBuilder.newDocument();
				Element root = xmlDocument.createElement("xml");	
				xmlDocument.appendChild(root);		
			}
			else 
			    xmlDocument = xmlBuilder.parse(path);			
		}
		return xmlDocument;
	}
	
	
	private void addVideoToXML(Map info, String path) throws ParserConfigurationException, IOException, SAXException, TransformerException {
		if (info != null) {
			Document xmlDocument = getXMLDocument(path);
			Element root = xmlDocument.getDocumentElement();
			Element el = createFileElement(xmlDocument, info, "");
			root.appendChild(el);			
			
			saveXMLDocument(path);
		}
	}

	/**
	 * Serialises the cached xmlDocument with indentation, overwriting the file at path.
	 */
	private void saveXMLDocument(String path) throws TransformerException, IOException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");


		StreamResult result = new StreamResult(new FileWriter(path));
		DOMSource source = new DOMSource(xmlDocument);
		transformer.transform(source, result);		
		System.out.println("Updating... "+path);
	}
	
	
	private static Element createFileElement(Document document, Map metadata, String content) throws ParserConfigurationException {
		Element headEl = document.createElement("head");
		if (metadata != null && metadata.size() > 0)  {
			for (Object o:metadata.keySet()) {
				String field = (String) o;
				Element el = document.createElement(field);
				el.setTextContent((String) metadata.get(field));
				headEl.appendChild(el);
			}
		}
		Element contentEl = document.createElement("content");
		if (content != null && content.length() > 0)
			contentEl.setTextContent(content);

		Element file = document.createElement("file");
		file.appendChild(headEl);
		file.appendChild(contentEl);
		return file;
	}	
	
	
	/**
	 * Decodes decimal character references only. Hex forms such as "&#x26;" are left as they are.
	 * If nothing is appended, the input is returned unchanged.
	 */
	public static String htmlEntityDecode(String s) {
		// pos marks the first character not yet copied to sb; i and j bracket the current "&#…;"
		// candidate.
		int i=0, j=0, pos = 0;
		StringBuffer sb = new StringBuffer();
		while ((i = s.indexOf("&#", pos)) != -1 &&
				(j = s.indexOf(';', i)) != -1) {
			int n = -1;
			// For "a&#65;b": i starts at 3, the digits give n=65 and i reaches j=5, so "a" and 'A'
			// are appended, pos becomes 6 and the tail "b" yields "aAb".
			i += 2;
			for (; i<j; i++) {
				char c = s.charAt(i);
				if ('0' <= c && c <= '9')
					n = (n==-1? 0: n*10) + c - '0';
				else
					break;
			}
			// A non-digit before the semicolon, or no digits at all, marks the candidate as not a
			// reference.
			if (i != j)
				n = -1;
			if (n != -1) {
				// The text from pos up to the "&#" that opens this reference is copied before the
				// decoded character.
				sb.append(s, pos, s.lastIndexOf("&#", j));
				sb.append((char) n);
				i = j+1;
			}
			else {
				// Copies text up to the first non-digit, so scanning resumes there; for "&#x26;"
				// the "&#" is kept and "x26;" is copied later with the tail.
				for (int k=pos; k<i; k++)
					sb.append(s.charAt(k));
			}
			pos = i;
		}
		// An empty buffer also covers input with no "&#…;" candidate, returning s itself.
		if (sb.length() == 0)
			return s;
		sb.append(s.substring(pos, s.length()));
		return sb.toString();
	}


	/**
	 * Reads a caption-track list and makes sure each listed track is in ttsurls, fetching missing
	 * ones from baseTTS plus per-track parameters. Any exception, including a track without
	 * lang_code or name, ends the loop and later tracks are skipped.
	 */
	private static void getTracks(String id, String xml, String baseTTS) {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are turned off, so parsing the downloaded list
			// never loads other resources.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new InputSource(new StringReader(xml)));
	
			// Every element in the document is visited, and only those named "track" are used.
			NodeList nodeList = document.getElementsByTagName("*");
			
			document.getDocumentElement ().normalize ();
			for (int index=0; index < nodeList.getLength(); index++) {
				Node node = nodeList.item(index);
				if (node.getNodeName().equals("track")) {
				    NamedNodeMap attrs = node.getAttributes ();
				    
				    String otherparams = "";
				    Node kind = attrs.getNamedItem("kind");
				    if (kind != null)
				    	otherparams += "&kind="+kind.getNodeValue() ;
				    
				    // Builds the per-track query, for example "&type=track&lang=en&name=English"
				    // plus "&kind=…" when present; the name is URL-encoded and the same string
				    // also forms the cache key with the id.
				    otherparams = "&type=track&lang="+attrs.getNamedItem("lang_code").getNodeValue()+"&name="+URLEncoder.encode(attrs.getNamedItem("name").getNodeValue(), "UTF-8") + otherparams;			    	
			    	// A cached track is only reported with its cached length; no request is made.
			    	if (ttsurls.contains(id+otherparams)) {
						System.err.println("# TTS_URL: "+
								attrs.getNamedItem("lang_code").getNodeValue()+" "+					    	
								id+otherparams+" "+
								"["+ttsurls.getEncodedText(id+otherparams).length()+" chars]");
			    	}
			    	else {
						WebPage webpage = webcrawler.getPage(new URL(baseTTS+otherparams));
						if (webpage != null) {
							// The downloaded track is stored under id plus its parameters; a null
							// page is reported and not cached.
							ttsurls.add(id+otherparams, webpage.getBytes());
							System.err.println("# TTS_URL: "+
												attrs.getNamedItem("lang_code").getNodeValue()+" "+
												baseTTS+otherparams);
						}
						else
							System.err.println("# Error to download the TSS page: "+
									baseTTS+otherparams);
			    	}
				} 
			}
		}
	catch (Exception exception) {
			exception.printStackTrace();
		}	
	}

	/**
	 * this table will contain all options values
	 */
	private static Map<String, Object> optionValues = null;

	/**
	 * decode the command line options
	 * 
	 * @param arg
	 *            command line arguments
	 * @return the arguments that are not options
	 */
	public static String[] getCommandLineOptions(String arg[]) {		
		// With no arguments the help is shown and the process exits, so nothing is returned.
		if (arg.length <= 0) 
			Usage(true);
		else {
			// Defaults are set first so later lookups find a value for every option except
			// LISTALLOFURLS, which exists only after -la.
			YouTubeVideo.optionValues = new HashMap();

			// set default options
			YouTubeVideo.optionValues.put("VERBOSE", false);
			YouTubeVideo.optionValues.put("LISTOFURLS", false);
			YouTubeVideo.optionValues.put("TTS", false);

			YouTubeVideo.optionValues.put("OUTPUT_DIRECTORY", "." + File.separator);
			YouTubeVideo.optionValues.put("VIDEOID", null);
			YouTubeVideo.optionValues.put("QUERY", null);

			YouTubeVideo.optionValues.put("CACHE", false);
			
			Vector<String> arglist = new Vector<String>();
	
			// process the command line options
	
			try {	
				for (int i = 0; i < arg.length; i++) {					
					// Only arguments longer than one character and starting with '-' are options;
					// null, "-" and other text go to arglist.
					if (arg[i] != null && arg[i].length() > 1 && arg[i].charAt(0) == '-')
						if (arg[i].equals("-h"))
							Usage(true);
						else if (arg[i].equals("-ho"))
							Usage(false);
						else if (arg[i].equals("-v"))
							YouTubeVideo.optionValues.put("VERBOSE", true);
						else if (arg[i].equals("-l"))
							YouTubeVideo.optionValues.put("LISTOFURLS", true);
						else if (arg[i].equals("-la"))
							YouTubeVideo.optionValues.put("LISTALLOFURLS", true);
						else if (arg[i].equals("-O")) {
							// Options with a value consume the next argument; when it is missing
							// the index error lands in the catch, which prints usage and exits.
							YouTubeVideo.optionValues.put("OUTPUT_DIRECTORY", arg[++i]);
	
							File dir = new File((String) (YouTubeVideo.optionValues.get("OUTPUT_DIRECTORY")));
							if (!dir.exists())
								if (!dir.mkdirs()) {
									System.err.println("WARNING! Failed to create folder " +
														YouTubeVideo.optionValues.get("OUTPUT_DIRECTORY"));
									// If the directory cannot be created, output falls back to the
									// current directory.
									YouTubeVideo.optionValues.put("OUTPUT_DIRECTORY", "." + File.separator);
								}						
						}
						else if (arg[i].equals("-query"))
							YouTubeVideo.optionValues.put("QUERY", arg[++i]);
						else if (arg[i].equals("-id"))
							YouTubeVideo.optionValues.put("VIDEOID", arg[++i]);
						else if (arg[i].equals("-cache"))
							YouTubeVideo.optionValues.put("CACHE", true);
						else if (arg[i].equals("-tts")) {
							// Caption tracks are stored in ttsurls, which main opens only when
							// CACHE is on.
							YouTubeVideo.optionValues.put("TTS", true);
							YouTubeVideo.optionValues.put("CACHE", true);
						}
						else {
							System.err.println(" illegal option: " + arg[i]);
							Usage(true);
						}
					else
						arglist.add(arg[i]);
				}		
				
				// Now we save only the arguments
				arg = arglist.toArray(new String[0]);
			} 
			catch (Exception e) {
				System.err.println("illegal option: (" + e.getMessage() + ")\nusage:");
				Usage(true);
			}
		}
		// Returns only the non-option arguments when parsing succeeds; main ignores this result.
		return arg;
	}

	/**
	 * Prints the help text to stderr and always ends the process with status 0, so no caller
	 * continues after it.
	 */
	private static void Usage(boolean showcmd) {
		if (showcmd)
			System.err.println("Usage: java -cp youtubedown-1.0.jar main.YouTubeVideo [OPTIONS]");

		System.err.println("\n" + "Options are:\n" + " -h\t\tshow this help;\n" +
				" -v \t\tenable verbose mode\n" +
				" -l \t\tshow the list of URLs only;\n" +
				" -cache \tstore the information of the web pages in a archive;\n"+
				" -id <videoID>\tset a specific YouTube video id (for instance in the url 'http://www.youtube.com/watch?v=dxCxohZeQAs' the id is dxCxohZeQAs)\n"+
				" -O DIR \tsave video and into the directory DIR;\n");
		System.err.flush();
		System.exit(0);
	}


	public static void main(String[] args) throws Exception {
		 	getCommandLineOptions(args);
		 
			// A query alone passes this check, but only VIDEOID reaches getvideo; with a null id
			// getvideo returns an empty map.
			if ((YouTubeVideo.optionValues.get("QUERY") == null) && (YouTubeVideo.optionValues.get("VIDEOID") == null))
				Usage(true);
			else {

				if (optionValues.get("CACHE") == Boolean.TRUE) {					
					// Both catalogs are placed in the parent of the directory holding the classes
					// or jar; for a jar in lib/, the files sit beside lib.
					File libpath = new File(YouTubeVideo.class.getProtectionDomain().getCodeSource().getLocation().getPath());

					videourls = new CatalogOfGzippedTexts(libpath.getParent() + File.separator +".." + 
							File.separator + "_youtubeurls" + ".cgt", "rw");
		
					ttsurls = new CatalogOfGzippedTexts(libpath.getParent() + File.separator +".." + 
							File.separator + "_youtubettsurls" + ".cgt", "rw");
					
					System.err.println("Updating "+videourls.getFilepath());
				}
			
						
				YouTubeVideo youtube = new YouTubeVideo();
				// The returned metadata is not used; results show only as console output and the
				// downloaded file.
				youtube.getvideo((String) YouTubeVideo.optionValues.get("VIDEOID"), (String) YouTubeVideo.optionValues.get("OUTPUT_DIRECTORY"));
				
				// Closing the catalogs after the single download ends the shared cache use.
				if (optionValues.get("CACHE") == Boolean.TRUE) {
					videourls.close();
					ttsurls.close();
				}
			}
	}

}
