/*
 * Builds a header for a video page from its meta tags. The closedcaption meta names an STL
 * subtitle file, which is read from a gzipped cache or downloaded. It is converted to timed text
 * lines by piping it through an external Perl script. Those lines become the body, and their text
 * without time codes becomes "transcript". A playable video URL is then resolved from the videourl
 * metas and cached per page in a second archive. The bin and archive directories, a temp file and
 * the video directory are all resolved against the working directory. getBody returns null
 * whenever sblen is 0.
 */
import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPage;
import fbk.hlt.web.WebPageInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class RAISubTitledVideo implements WebPageInterface{
		/**
		 * Static; reopened at ./archive/videopages.cgt on each getHeader call and closed after
		 * use. It maps a page URL to the video URL bytes.
		 */
		static CatalogOfGzippedTexts cgtvideo;
		String content = null;
		/**
		 * Static and shared by every instance; new URI(url) needs it set before the one-argument
		 * getHeader runs.
		 */
		static String url = null;
		int sblen = 0;
		/**
		 * A subtitle line containing this marker counts as a start; a second start stops reading
		 * and is logged as a parser error.
		 */
		String START_TIME = "00:00:00-00 00:00:00-00";
		int startCount = 0;

	@Override
	public LinkedHashMap getHeader(String url, String sb) {
		this.url = url;
		return getHeader(sb);
	}

	@Override
	public String getBody(String url, String sb) {
		return getBody(sb);
	}

	public LinkedHashMap getHeader(String sb){
		LinkedHashMap mapValues = new LinkedHashMap();
		content = "";
		String transcript = "";
		sblen = 0;
		if (sb == null) return null;
		WebCrawler webcrawler = new WebCrawler();
		String suburl = null;
		Element el = null;
		List<String> videos = new ArrayList<String>();
		List els;
		URI uri;
		try {
			Source source = new Source(sb);
			els = source.getAllElements("meta");
			uri = new URI(url);
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					String attr = el.getAttributeValue("name");
					if (attr != null) {
						if(attr.equals("closedcaption")){
							attr = el.getAttributeValue("content");
							// For example, "stlPath=/dl/x/f.stl,offset=0" gives "/dl/x/f.stl". It
							// is then joined to the page's host and port.
							attr = attr.replaceFirst(",*stlPath=","").replaceFirst(",.*","");
							// Keeps only the text after the last "=", removes backslashes and
							// drops a trailing ",offset..." part.
							attr = attr.replaceFirst(".*=","").trim();
							attr = attr.replaceAll("\\\\", "");
							attr = attr.replaceFirst("\\s*,offset.+$", "");
							suburl = "http://"+uri.getAuthority()+attr;
							// Stays 0 unless the subtitle text is read completely, so getBody
							// returns null after any earlier failure.
							sblen = 0;
							if(suburl.toLowerCase().endsWith(".stl")){
								try {
									Process cmd; String[] cmdsh;
									// Resolved against the working directory. If it is missing,
									// the whole JVM exits with status 1.
									File stlcmd = new File("./bin/stlparser.pl");
									if(stlcmd.exists()) {
										mapValues.put("stlpath",suburl.replaceFirst("http://", ""));
										// The parent of the script is ./bin, so this is
										// ./archive/stlpages.cgt.
										File stlcgtfile = new File(stlcmd.getParent()+"/../archive/stlpages.cgt");
										CatalogOfGzippedTexts stlcgt = new CatalogOfGzippedTexts(stlcgtfile.getCanonicalPath(), "rw");
										String stlpage = null;
										if(stlcgt.contains(suburl))
											stlpage = stlcgt.getEncodedText(suburl);
										else {
											// The second lookup URL-encodes only the last path
											// segment, so "/dl/a b.stl" becomes "/dl/a+b.stl".
											// From here on suburl keeps this encoded form for the
											// download and for "stlurl".
											suburl = "http://"+uri.getAuthority()+attr.substring(0,attr.lastIndexOf("/"))+"/"+URLEncoder.encode(attr.substring(attr.lastIndexOf("/")+1),"UTF-8");
											if(stlcgt.contains(suburl))
												stlpage = stlcgt.getEncodedText(suburl);
										}
										// On a miss, the download is stored in the cache and used.
										if(stlpage==null) {
											System.err.print(" #" + suburl + " ...");
											System.err.print("# Downloading subtitle " + suburl + " ...");
											System.err.flush();
											WebPage webpage = webcrawler.getPage(new URL(suburl));
											if(webpage!=null) {
												byte[] page = webpage.getBytes();
												if(page!=null) {
													Map<String, String> header = new HashMap<String, String>();
													header.put("encoding", "ISO-8859-1");
													stlcgt.add(suburl, page, header);
													stlpage = new String(page, "ISO-8859-1");
													// Waits 20 seconds after each downloaded subtitle.
													Thread.sleep(20000);
												}
											}
										}
										// The cache is closed before the conversion, whether or
										// not a page was found.
										stlcgt.close();
										if(stlpage!=null) {
											// Reset so the start-marker count applies to this page
											// only.
											startCount = 0;

											mapValues.put("stlurl", suburl);
											// The same temp file is overwritten on each call and
											// piped through sh into perl.
											File tmpstlfile = new File("./stlraifile.tmp");
											OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tmpstlfile), "ISO-8859-1");
											out.write(stlpage);
											out.close();
											cmdsh = new String[]{"/bin/sh", "-c", "cat " + tmpstlfile.getCanonicalPath() + " | /usr/bin/perl " + stlcmd.getCanonicalPath()};
											cmd = Runtime.getRuntime().exec(cmdsh);
											InputStream stdout = cmd.getInputStream();
											BufferedReader reader = new BufferedReader(new InputStreamReader(stdout, "ISO-8859-1"));
											String line = "";
											while ((line = reader.readLine()) != null) {
												// turn the parser's accent sequences into accented letters
												line = line.replaceAll("Áa", "à");
												line = line.replaceAll("Âa", "á");
												line = line.replaceAll("Áe", "è");
												line = line.replaceAll("ÁE", "È");
												line = line.replaceAll("ÂE", "É");
												line = line.replaceAll("Âe", "é");
												line = line.replaceAll("Ái", "ì");
												line = line.replaceAll("Âi", "í");
												line = line.replaceAll("Áo", "ò");
												line = line.replaceAll("Âo", "ó");
												line = line.replaceAll("Áu", "ù");
												line = line.replaceAll("Âu", "ú");
												line = line.replaceAll("Ân", "ń");
												// Leftover marker characters or a replacement
												// character are only logged; the line is still used.
												if (line.contains("Â") || line.contains("Á") || line.contains("\ufffd"))
													System.err.println("#CHAR ERROR!! " + new String(line.getBytes("UTF8")));

												// getBytes uses the platform default charset, and
												// those bytes are decoded again as UTF-8.
												line = new String(line.getBytes(), "UTF8");
												if (line.contains(START_TIME)) {
													startCount++;
												}
												if (startCount > 1) {
													System.err.println("#STL PARSER ERROR!!");
													break;
												}
												if (line.contains("????")) {
													System.err.println("#LINE ENCODING ERROR!! " + line);
													// Setting content to null keeps sblen at 0, so
													// getBody returns null, while the transcript
													// gathered so far stays.
													content = null;
													break;
												}
												content += line + "\n";
												// Strips the leading time codes, so "00:01:02-05
												// 00:01:04-10 Buongiorno" becomes "Buongiorno".
												line = line.replaceFirst("^[0-9|\\-|:|\\s]+\\s+", "");
												transcript += line + "\n";
											}
											reader.close();
										}else
											System.err.println("#ERROR on downloading "+suburl);
									}else{
										System.err.println("ERROR! The script "+stlcmd+" doesn't exists");
										System.exit(1);
									}
									// A non-zero length is what makes getBody return the subtitle
									// text.
									if(content!=null) sblen = content.length();
									System.err.println("OK!");
								}catch(Exception e){
									System.err.println("ERROR! "+e.getMessage());
									e.printStackTrace();
								}
							}
						}else
						if(attr.equals("videourl") || attr.equals("videourl_mp4")) {
							videos.add(el.getAttributeValue("content"));
						}else
						if(attr.equals("pdate")) {
							mapValues.put("date", el.getAttributeValue("content"));
						}else
						if(attr.equals("description")) {
							mapValues.put("description", el.getAttributeValue("content"));
						}else
						if(attr.equals("title")) {
							mapValues.put("title", el.getAttributeValue("content"));
						}else
						if(attr.equals("gen-date")) {
							mapValues.put("gen-date", el.getAttributeValue("content"));
						}
					}
				}
			}
			String attr = "";
			// Every li with data-duration overwrites "videotime", so the last one wins.
			els = source.getAllElements("li");
			if (els != null) {
				for (int l = 0; l < els.size(); l++) {
					el = (Element) els.get(l);
					attr = el.getAttributeValue("data-duration");
					if(attr!=null){
						mapValues.put("videotime",el.getAttributeValue("data-duration"));
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			if(el!=null) System.err.println("WARNING! Header parsing error (tag: "+el.getName()+")");
			else System.err.println("WARNING! Header parsing error.");
		}

		// Without a subtitle URL or with a blank transcript, the page yields null and an empty
		// body.
		if(mapValues.get("stlurl") == null || transcript.trim().length()==0 ) {
			sblen = 0;
			content = "";
			return null;
		}
		if(transcript.length()>0)
			mapValues.put("transcript", transcript);

		try{
			cgtvideo = new CatalogOfGzippedTexts("./archive/videopages.cgt", "rw");

			// For a page not yet cached, each candidate URL is tried until "videourl" is set. If
			// the URL the fetched page reports ends in ".mp4", it is taken as is. Otherwise the
			// HTML is fetched, and if it mentions ".wmv" an mmsh: URL is cut from it. There is a
			// one-second pause after each candidate that gives no URL.
			if(!cgtvideo.contains(url)) {
				for (String videourl : videos) {
					if(mapValues.get("videourl")==null) {
						WebPage webpage = webcrawler.getPage(new URL(videourl), true);
						if (webpage != null) {
							String content = webpage.getUrl();
							if (content.endsWith(".mp4")) {
								System.err.println("## Redirecting -> " + content);
								// The greedy ".*http" keeps the text from the last "http"; spaces
								// become %20.
								mapValues.put("videourl", content.trim().replaceFirst(".*http", "http").replaceAll(" ", "%20"));
								break;
							}
							webpage = webcrawler.getPage(new URL(videourl));
							if (webpage != null) {
								content = webpage.getHtml();
								if (content != null) {
									System.err.println("## Getting video url -> " + content);
									if (content.contains(".wmv")) {
										String flvfile = content.replaceFirst("(?s).*HREF=\"http:", "mmsh:").replaceFirst("(?s)\\.wmv.*", ".wmv");
										mapValues.put("videourl", flvfile.trim().replaceAll(" ", "%20"));
										break;
									}
								} else System.err.println("# Page " + videourl + " not found");
							}
						} else System.err.println("# Page " + videourl + " not found");
						Thread.sleep(1000);
					}else break;
				}
			}else{
				String content = new String(cgtvideo.getBytes(url));
				// Cached bytes are decoded with the default charset, and anything before the last
				// "mms" is cut, then anything before the last "http".
				mapValues.put("videourl", content.replaceFirst(".*mms","mms").replaceFirst(".*http","http"));
			}

			String videourl = (String)mapValues.get("videourl");
			if(videourl==null) {
				sblen = 0;
				String content = "";
				return null;
			}

			// Only a newly resolved URL is stored, so cached entries are never overwritten.
			if(!cgtvideo.contains(url))
				cgtvideo.add(url, videourl.getBytes());

			String videopath = videourl.replaceFirst("^.*/rai", "video/rai").replaceAll("%20","_");
			mapValues.put("videopath", videopath);
			File videofile = new File(videopath);
			// Standard output records whether a local copy already exists at that path.
			if(videofile.exists())
				System.out.println("\n# VIDEO: "+videourl+" "+videopath);
			else
				System.out.println("\n# VIDEOURL: "+videourl+" "+videopath);
			cgtvideo.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapValues;
	}

	/**
	 * Null when sblen is 0, which is the case before getHeader has run and after a failed or
	 * rejected subtitle read.
	 */
	public String getBody(String sb) {
		if(sblen==0)
			return null;
		else
			return content.trim();
	}
}
