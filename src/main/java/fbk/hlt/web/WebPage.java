/*
 * Holds one fetched resource: its URL, charset name, Content-Type, raw body bytes, the server's
 * header map and extra headers added by callers. WebCrawler fills it through the protected
 * setters. getHtml decodes the bytes with the stored charset, and isBinary guesses from the
 * leading bytes whether the body is text.
 */
package fbk.hlt.web;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebPage {
	
	String url=null;
	/**
	 * "" means no charset is known; setEncoding never stores null.
	 */
	String encoding="";
	String content_type="";
	byte[] html=null;
	/**
	 * Pairs added through addHeader, separate from the server's header map.
	 */
	Map<String, String> header=new HashMap<String, String>();
	/**
	 * The connection's header map, with names as keys and lists of values; null until
	 * setHeaderHTTP is called.
	 */
	Map headerHTTP=null;
	
	/**
	 * Returns the first value of the header whose name matches field ignoring case. The null key
	 * that a connection map can hold for the status line is skipped, and an absent map or name
	 * gives null.
	 */
	public String getHTTPField(String field) {
		if(headerHTTP!=null){
			// the keys keep the server's spelling and the values are lists
			Iterator it = headerHTTP.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				if(pairs.getKey()!=null && field.equalsIgnoreCase(pairs.getKey().toString())){
					return (String)((List)pairs.getValue()).get(0);
				}
			}
		}
		return null;
	}	
	
	public Map getHeaderHTTP() {
		return headerHTTP;
	}

	protected void setHeaderHTTP(Map headerHTTP) {
		this.headerHTTP = headerHTTP;
	}
	
	
	
	@Override
	public String toString() {
		
		// Lists server headers, then added headers, one "# name: value" line each; without a
		// server map only the URL and encoding are printed.
		if(headerHTTP!=null){
			StringBuffer sb= new StringBuffer();			
					
			Iterator it = headerHTTP.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry pairs = (Map.Entry)it.next();
	            sb.append("# ").append(pairs.getKey()).append(": ").append(pairs.getValue().toString()).append("\n");
	        }
	        
	        it = header.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry pairs = (Map.Entry)it.next();
	            sb.append("# ").append(pairs.getKey()).append(": ").append(pairs.getValue().toString()).append("\n");
	        }
			
			return sb.toString()+"# Encoding: "+encoding+"\n";
		}
		return "# Url "+url+"# Encoding: "+encoding+"\n";		
	}
	
	public WebPage(URL url){
		this.url=url.toString();
	}
	
	public WebPage(String url,byte[] html,String encoding){
		this.url=url;
		this.html=html;
		this.encoding=encoding;
	}
	
	public String getUrl() {
		return url;
	}
	
	protected void setUrl(String url) {
		this.url = url;
	}
	
	protected void setUrl(URL url){
		this.url=url.toString();
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	protected void setEncoding(String encoding) {
		if(encoding!=null){
			this.encoding = encoding;
		}
	}
	
	public String getContentType() {
		return content_type;
	}
			
	protected void setContentType(String content_type) {
		this.content_type = content_type;
	}
		
	public Map getHeader() {
		return header;
	}
	
	public void addHeader(String key, String val) {
		if(key!=null){
			header.put(key, val);
		}
	}
	
	public byte[] getBytes(){
		return html;
	}
	
	protected void setHtml(byte[] html) {
		this.html = html;
	}
	
	/**
	 * Counts bytes below 32 or above 127 among the first 2048 at most. Bytes are signed, so every
	 * byte from 128 up reads as negative and counts, as do tabs and newlines. Under 30% counted
	 * means text: 1000 bytes with 250 counted give 0.25, not binary. A null body or one shorter
	 * than 2 bytes returns false.
	 */
	public boolean isBinary(){	
		//Verifica che la pagina non sia binaria analizzando i primi 2k caratteri
		boolean isbin=true;		
		if (html!=null && html.length>=2) {
			try {
			  int strlen=2048;
			  if(html.length<strlen) strlen=html.length;
			  double prob_bin=0;
			  for (int i = 0; i < strlen; i++) {
					  int j=html[i];
					  if(j<32 || j>127){
						  prob_bin++;
					  }
			  }
			  double pb=prob_bin/strlen;			 
			  if(pb<0.3){
				  isbin=false;
			  }
			}catch(Exception ee){}
			return isbin;
		}		
		return false;
	}
	
	/**
	 * Decodes with the stored charset, or with the platform default when none is stored or it is
	 * unsupported (after a warning); null when no body was read.
	 */
	public String getHtml() {
			
		if(html!=null){
							
			try {
				if(!encoding.equals("")){
					return new String(html,encoding);
				}	
				
			} catch (UnsupportedEncodingException e) {
				System.err.print("\n# WARNING! " + url + " ("+e.getMessage()+")" + " ...");									 
			}
			return new String(html);
		}
		return null;
	}

}
