/*
 * Fetches web resources over HTTP, turns them into WebPage objects, saves them to files and
 * normalizes link URLs against a parent page. Both download and main go through getPage, which
 * opens an HttpURLConnection and follows 301–304 Location headers. It also retries failed fallback
 * requests by calling itself with a decreasing attempt count, sleeping millWaiting before each
 * try. Timeouts, retry count, user agent and credentials are static fields, so every instance
 * shares them, along with the latest connection; set them before fetching. normalizeURL works on
 * strings and URL objects only and opens no connection.
 */
package fbk.hlt.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.EmptyStackException;

public class WebCrawler {

	/**
	 * Milliseconds slept before each redirect hop or retry; 0 means no pause.
	 */
	static int millWaiting = 0;
	/**
	 * Budget shared by redirect hops and retries within one getPage call chain; setMaxAttempts
	 * keeps it at 1 or more.
	 */
	static int maxAttempts = 1;
	/**
	 * Connect and read timeouts in milliseconds; the fallback request in getPage adds 2000 to
	 * each.
	 */
	static int connectionTimeOut = 25000;
	static int readTimeOut = 15000; 
	static String userAgent=null;
	static String user=null;
	static String password=null;	
	/**
	 * Connection of the latest getPage call; being static, it is replaced by a later call on any
	 * instance.
	 */
	static HttpURLConnection urlconnection;
	
	/**
	 * Page built by the latest getPage call on this instance.
	 */
	WebPage webpage;
	
	/**
	 * Values below 1 are raised to 1, so 0 or -3 both become 1. The field is static, so the value
	 * applies to every instance.
	 */
	public void setMaxAttempts(int maxAttempts){
		if(maxAttempts<1){
			WebCrawler.maxAttempts=1;	
		}else{
			WebCrawler.maxAttempts=maxAttempts;
		}
	}
	
	
	/**
	 * Writes the static field, so every instance sends this value; null leaves the connection's
	 * default User-Agent.
	 */
	public void setUserAgent(String useragent){
		this.userAgent=useragent;		
	}
	
	public void setUser(String user){
		this.user=user;		
	}
	
	public void setPassword(String passwd){
		this.password=passwd;
	}
	
	/**
	 * Fetches url with getPage and writes it to fileout, creating missing parent directories.
	 * Pages judged binary by isBinary are written byte for byte. Text is decoded with the page's
	 * charset, or UTF-8 when none was given, and written back in that same charset. Errors are
	 * printed to stderr rather than thrown, except a failed mkdirs, whose unchecked
	 * EmptyStackException leaves the method.
	 */
	public void download(URL url, String fileout){
		
		WebPage wp=getPage(url);
		
		if(wp!=null){
			
			byte [] data=wp.getBytes();
			
			if(data!=null){
				
				try {
					
					File out = new File(fileout);
					if (out.getParentFile() != null && !(out.getParentFile().exists()))
						if (!out.getParentFile().mkdirs()) {
							System.err.println("ERROR! Unable to create directory " + out.getParent());
							throw new EmptyStackException();
						}
		
					if(wp.isBinary()){
						RandomAccessFile rafout = new RandomAccessFile(fileout,"rw");
						rafout.write(data);
						// Mode "rw" overwrites in place without shortening, so this truncates an
						// existing file that was longer than the new data.
						rafout.setLength(data.length);
						rafout.close();
					}else{
						OutputStreamWriter osw=null;				
						try {
							// The encoding is "" when the server named no charset, because
							// setEncoding ignores null.
							if(wp.getEncoding().equals("")){
								osw = new OutputStreamWriter(new FileOutputStream(fileout),"UTF8");
								osw.write(new String(data,"UTF8"));
							}else{								
								osw = new OutputStreamWriter(new FileOutputStream(fileout),Charset.forName(wp.getEncoding()));
								osw.write(new String(data,wp.getEncoding()));
							}							
							
							osw.close();
								
						} catch (UnsupportedEncodingException e) {
							System.err.print("\n# WARNING! " + url + " ("+e.getMessage()+")" + " ...");
							if(osw!=null){
								osw.close();								
							}							
						}
					}
					
				} catch (FileNotFoundException e) {
						System.err.print(" (File not found: "+fileout+") ... ");
				} catch (IOException e) {
						System.err.print(" (DONWLOAD ERROR! "+e.getMessage()+") ... ");
				} 
				
			}else{ System.err.print("# DONWLOAD FAILED! "+url);}
		}
	}
	
	/**
	 * Uses the static maxAttempts as the budget for redirects and retries.
	 */
	public WebPage getPage(URL url){
		return getPage(url, false,WebCrawler.maxAttempts);
	}
	
	/**
	 * With getHeadersOnly true, a 2xx body is not read and the page carries the header map
	 * instead.
	 */
	public WebPage getPage(URL url, boolean getHeadersOnly){
		return  getPage(url, getHeadersOnly,WebCrawler.maxAttempts);
	}
	
	/**
	 * Each redirect hop or retry calls this method again with attempt minus one, and at 0 no more
	 * are made. Responses 301–304 are followed via Location or give null. Responses 200–207 fill
	 * the page from this connection. Any other status is requested again through a plain
	 * URLConnection, whose page is returned even when its body could not be read. Exceptions
	 * outside the inner handlers print a message and give null.
	 */
	private WebPage getPage(URL url, boolean getHeadersOnly, int attempt) {
		
		// A new page per call, so a recursive call returns its own page for the redirect target.
		webpage=new WebPage(url);
		try {
			
			urlconnection = (HttpURLConnection) url.openConnection();
			
			urlconnection.setConnectTimeout(WebCrawler.connectionTimeOut);
			urlconnection.setReadTimeout(WebCrawler.readTimeOut);
			
			if(userAgent!=null){
			urlconnection.setRequestProperty("User-Agent", userAgent);
			}
			if(user!=null && password!=null){
			// Basic authentication: the header carries the Base64 of "user:password" encoded as
			// UTF-8, and is sent only when both are set.
			urlconnection.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString((user+":"+password).getBytes("UTF-8")));
			}
			
			urlconnection.connect();

			// Covers 301, 302, 303 and 304; a 304 is handled like a redirect here.
			if(urlconnection.getResponseCode()>=HttpURLConnection.HTTP_MOVED_PERM && urlconnection.getResponseCode()<=HttpURLConnection.HTTP_NOT_MODIFIED){	
				
				urlconnection.disconnect();
				
				if(urlconnection.getHeaderField("location")!=null && attempt>0){
					
					String uloc= urlconnection.getHeaderField("location");
					
					URL u=null;
					// An absolute Location is used as is. One starting with "/" keeps only the
					// protocol and host of the current URL, not its port. Anything else is
					// resolved against the current URL.
					if(uloc.contains("://")){
						u=new URL(uloc);
					}else if(uloc.startsWith("/")){
						u=new URL(url.getProtocol()+"://"+url.getHost()+uloc);
						
					}else{
						u=new URL(url,uloc);
					}
					
					if(u!=null){
						
						// attempt equals maxAttempts only before the first hop, so the notice
						// prints once per call chain.
						if(attempt==maxAttempts){
							System.err.print("ATTEMPT "+url+ " ...");	
						}														
						Thread.sleep(WebCrawler.millWaiting);														
						attempt--;
						return getPage(u ,getHeadersOnly, attempt);
					}
				}
				// Reached without a Location header or with the budget spent. With maxAttempts 1,
				// the first redirect recurses with attempt 0, and a second redirect in a row
				// returns null here.
				return null;				
				
			}else if(urlconnection.getResponseCode()>=HttpURLConnection.HTTP_OK && 
					urlconnection.getResponseCode()<=207 	//Multi-Status
				){				
				
				// A Content-Location header, resolved against the final URL, overrides that URL.
				if(urlconnection.getHeaderField("content-location")!=null){ //Trovo che a volte c'è un doppio redirect
					//se viene definito il contenuto fornito dall'header è quello dell'ultimo redirect
					webpage.setUrl(new URL(urlconnection.getURL(), urlconnection.getHeaderField("content-location")));
				}else{
					webpage.setUrl(urlconnection.getURL());
				}				
				// charset gives null when Content-Type names no charset; setEncoding then keeps
				// the page's "" encoding.
				webpage.setContentType(urlconnection.getContentType());
				webpage.setEncoding(charset(urlconnection.getContentType()));
				
				if(getHeadersOnly){
					webpage.setHeaderHTTP(urlconnection.getHeaderFields());
					
				}else{				
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();					
					InputStream istream = urlconnection.getInputStream();					
					try {
						
						// 1E8 is 100,000,000 bytes; this only warns, and the whole body is still
						// buffered in memory. getContentLength is -1 when unknown, which never
						// triggers it.
						if(urlconnection.getContentLength()>1E8){
							System.err.println("ATTENTION! The size of the file is huge: "+urlconnection.getContentLength()+" bytes\n");
						}
						
						byte[] buf = new byte[65536];
						int len = 0;
						
						while ((len = istream.read(buf)) != -1) {
							bos.write(buf, 0, len);
						}
						
						istream.close();
						bos.close();								
						
						urlconnection.disconnect();
						webpage.setHtml(bos.toByteArray());
						
					} catch (Exception e) {
						System.out.println("# CONNECTION ERROR! ("+url+")");
						if (urlconnection != null)urlconnection.disconnect();
						try {
							if(istream!=null)istream.close();
							bos.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
							return null;
						}	
						return null;
					}
				}
				return webpage;
	  	
			}else{
				
				// Other statuses, such as 404 or 500, are requested again through a fresh
				// URLConnection with timeouts 2000 ms longer. Reading its content type makes it
				// connect. For an error status the body read throws and the inner catch absorbs
				// it, so the page keeps the headers but no body.
				urlconnection.disconnect();
				
				try {
					
					URLConnection c = url.openConnection();					
					
					c.setConnectTimeout(WebCrawler.connectionTimeOut+2000);
					c.setReadTimeout(WebCrawler.readTimeOut+2000);
					
					webpage.setEncoding(charset(c.getContentType()));
					if(c.getHeaderField("content-location")!=null){ //Trovo che a volte c'è un doppio redirect
						//se viene definito il contenuto fornito dall'header è quello dell'ultimo redirect
						webpage.setUrl(new URL(c.getURL(), c.getHeaderField("content-location")));
					}else{
						webpage.setUrl(c.getURL());
					}
					
					webpage.setContentType(c.getContentType());
					webpage.setHeaderHTTP(c.getHeaderFields());
					
					if(!getHeadersOnly){					
		
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						InputStream istream = null;				
						try {						
							istream = c.getInputStream();
							byte[] buf = new byte[2048];
							int len = 0;	
							while ((len = istream.read(buf)) != -1) {									
								bos.write(buf, 0, len);
							}
		
							istream.close();
							bos.close();						
							webpage.setHtml(bos.toByteArray());
							
						} catch (Exception e) {						
							if (istream != null)istream.close();
							bos.close();
						}						
											
					}
					
				}catch (Exception e) {					
					 // A failure in the second request retries the same URL while attempts remain;
					 // once they are spent, the page is returned as filled so far.
					 if(attempt>0){
						 if(attempt==maxAttempts){
								System.err.print("ATTEMPT "+url+ " ...");
							}
							Thread.sleep(WebCrawler.millWaiting);
							attempt--;
							return getPage(url, getHeadersOnly,attempt);
                    }
				}		
				return webpage;
			}						

		} catch (Exception e) {
			System.out.println("# CONNECTION ERROR! ("+url+")");			
			return null;
		}
					
	}

	/**
	 * The charset named by a Content-Type header, e.g. "ISO-8859-1" for "text/html; charset=ISO-8859-1",
	 * or null when it names none.
	 */
	private static String charset(String contentType){
		if(contentType==null || !contentType.toLowerCase().contains("charset=")) return null;
		return contentType.replaceFirst("(?i).*charset=\"?([^\";\\s]*).*", "$1");
	}

	/**
	 * Turns a link url found on page urlParent into an absolute URL string. Relative links are
	 * resolved against the parent, "/./" and "/../" segments are collapsed, the fragment is
	 * dropped and repeated slashes after the scheme are merged. It gives null for null input, a
	 * url containing "<" or starting with "\", a pure fragment, a url the parent ends with, or a
	 * relative url without a parent. A parse failure also gives null, after a warning on stderr.
	 */
	public String normalizeURL(String url, String urlParent) throws Exception{

		if (url == null) return null;

	  	url = url.trim();
	  	url= url.replaceAll("\r|\n", "");
	  	// Spaces become %20 so that new URI accepts the string, e.g. "a b.html" becomes
	  	// "a%20b.html".
	  	url = url.replaceAll(" ", "%20");

		if (url.contains("<")) return null;
		if (url.startsWith("\\")) return null;

		if (urlParent != null){
			if (urlParent.endsWith(url)) return null;
		}

		// The fragment is cut at the last "#". A URL that starts with "#" is only a fragment, such
		// as "#top".
		if (url.contains("#")){
			if (!url.startsWith("#")){
				url = url.substring(0, url.lastIndexOf("#"));
			}else{
				return null;
			}
		}

		URI uri;
		try {
			
			uri = new URI(url);
			
			if (!uri.isAbsolute()) {
				
				URL baseURL =null;
				// A root-relative URL keeps only the parent's protocol, host and port. If the parent is
				// null, new URL throws, and the result is a warning and null.
				if(uri.toString().startsWith("/")){
					baseURL = new URL(urlParent);
					baseURL = new URL(baseURL.getProtocol()+"://"+baseURL.getAuthority());
				}else{
					if(urlParent==null){
						return null;
					}
					// Any fragment on the parent is removed before it serves as the base.
					urlParent=urlParent.replaceAll("#.*$","");
					baseURL = new URL(urlParent);						
				}
				
				baseURL = new URL(baseURL, url);
				
				url = baseURL.toExternalForm();
				
				// When "/../" or "/./" is found past index 0, the URL is rebuilt from protocol,
				// authority, collapsed path and query.
				if(url.indexOf("/../")>0 || url.indexOf("/./")>0){
				
					// collapse the relative path segments
					url= baseURL.getPath();
					// Each pass removes one "segment/../" pair and one "/./". For "/x/y/../z/./p",
					// "/y/../" becomes "/", giving "/x/z/./p", and then "/./" becomes "/", giving
					// "/x/z/p".
					while(url.indexOf("/../")>=0 || url.indexOf("/./")>=0){
						url=url.replaceFirst("/*[^\\/]*/\\.\\./", "/");
						url=url.replaceFirst("/\\./", "/");						
					}	
					
					url= baseURL.getProtocol()+"://"+baseURL.getAuthority()+url+(baseURL.getQuery()!=null ? "?"+baseURL.getQuery() : "");					
				}			
				
				
				uri = new URI(url);

			}else{
				if(uri.getPath()!=null){
					if(uri.getPath().length() == 0){
						url += "/";
					}
				}
			}
			
							
			url=url.substring(0, url.indexOf("//")+2)+url.substring(url.indexOf("//")+2).replaceAll("/+", "/");

			// Opaque URIs such as "mailto:a@b" have a null path and give null.
			if(uri.getPath() != null) return(url);
			else return null;

		} catch (MalformedURLException e) {
			System.err.println("WARNING! An error has been encountered in accessing the page: " + url+" ("+e.getMessage()+")");
		} catch (URISyntaxException e) {
			System.err.println("WARNING! An error has been encountered in accessing the page: " + url+" (Syntax error "+e.getMessage()+")");
		}

		return null;
	}


	/**
	 * Command-line use: args[0] is the URL to fetch. The optional args[1] is a file that receives
	 * the raw bytes unchanged, unlike download, which re-encodes text.
	 */
	public static void main(String[] args) {
	
		WebCrawler web = new WebCrawler();
		
		try {
						
			System.err.println("# Downloading "+args[0]);
			WebPage webpage = web.getPage(new URL(args[0]));
			byte[] data=webpage.getBytes();
			
			if(data!=null){
				System.err.print(" (len: "+data.length+")");
				
				if(args.length>1){
					try {
		
						System.err.print("\n# Saving "+args[1]);
						
						OutputStream out = new FileOutputStream(new File(args[1]));
			    		out.write(data);
		
			    		out.close();
						
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					
				}
			}
			
		} catch (MalformedURLException e) {		
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
	}

}
