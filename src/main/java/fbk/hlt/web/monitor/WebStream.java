/*
 * Command-line tool that looks up documents in the Lucene indexes of configured web archives and
 * prints the stored text of each match. main first turns the arguments into a static option map.
 * It then builds a WebMonitor from the config path and opens one searcher per archive that passes
 * the language, source and archive filters and is not empty. Next it runs a keyword or match-all
 * query, optionally limited to a dtime range, with hits sorted newest first. For each hit, the
 * stored filepath and position fields lead getContent to seek into a cached RandomAccessFile and
 * read one record, printed as plain text or as XML. The options, file caches and text buffer are
 * all static and shared by every call.
 */
package fbk.hlt.web.monitor;

import fbk.hlt.web.indexing.MultilanguageAnalyzer;
import fbk.hlt.web.indexing.WebIndex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.htmlparser.jericho.Element;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeFilter;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

public class WebStream{
	/**
	 * Produces 14-digit timestamps in the same layout as the dtime terms used in range filters.
	 * Because every value has the same width, string order matches time order.
	 */
	static SimpleDateFormat itimeformatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
	/**
	 * Reused by every getContent call and emptied at its start, so the text of one record is only
	 * valid until the next call.
	 */
	private static StringBuffer text = new StringBuffer();
	WebMonitor webmonitor = null;
	/**
	 * Maps a path string to its File, or to null once the path has been found missing, so each
	 * missing file is reported only once.
	 */
	private static HashMap hashFile = new HashMap();
	/**
	 * Sorts by the dtime string in reverse (newest first), then by reverse index order to break
	 * ties.
	 */
	private static Sort timeDescSort=new Sort(new SortField[]{new SortField("dtime",SortField.STRING,true),new SortField(null,SortField.DOC,true)});
	String language=null;
	String source=null;
	String archive=null;
	/**
	 * Keeps each RandomAccessFile open across calls, so records from the same file share one
	 * handle. The search branch of main closes them at the end.
	 */
	private static HashMap fileStream = new HashMap();
	private static Query queryAll = new MatchAllDocsQuery();
	/**
	 * Set in main's finally block. The shutdown hook reads it to tell a finished run from an
	 * interrupted one.
	 */
	private static boolean keepC_on = false;
	/**
	 * Flag values are compared by identity with Boolean.TRUE or Boolean.FALSE. This works because
	 * getCommandLineOptions only stores those constants. If the options were never parsed, get
	 * returns null and both comparisons are false.
	 */
	private static HashMap optionValues = new HashMap();
	public WebStream(String configfilepath){
		webmonitor = new WebMonitor(configfilepath);
	}

	/**
	 * Uses number 1 with the default sort, so only the last-th newest document is returned.
	 */
	public static Vector getLastNews(WebIndex idx, int last){
		return getLastNews(idx, last, 1,null);
	}
	/**
	 * Fetches the top `last` documents and keeps only those whose 1-based rank is above
	 * last-number, which are the final `number` of them. For example, last=10 and number=3 keeps
	 * ranks 8, 9 and 10. With only 5 hits, no rank exceeds 7 and the vector is empty. Returns null
	 * on an IOException.
	 */
	public static Vector getLastNews(WebIndex idx, int last, int number, Sort sort){
			try{
				Vector docs = new Vector();
				System.err.println(idx.getIndexFile().getCanonicalPath());
					IndexSearcher isearcher = new IndexSearcher(idx.getIndexFile().getCanonicalPath());
					TopDocs topD = null;
					if(sort==null){
						// A null sort falls back to newest-first by dtime.
						topD = isearcher.search(queryAll,null , last, timeDescSort);
					}else{
						topD = isearcher.search(queryAll,null , last, sort);
					}

					ScoreDoc[] scoreDocs = topD.scoreDocs;
					int counter=0;
					for (ScoreDoc scoreDoc : scoreDocs) {
						counter++;
						if(counter> last-number)
							docs.add(isearcher.doc(scoreDoc.doc));
					}
					isearcher.close();
					return docs;
			}catch(IOException e){
				e.printStackTrace();
			}
			return null;
	}
	/**
	 * Builds a phrase query on the url field with a whitespace analyzer. Text comes back only when
	 * exactly one document matches; zero or several matches, or any failure, give "".
	 */
	public static String getNews(WebIndex idx,String url){
			try{
				IndexSearcher isearcher = new IndexSearcher(idx.getIndexFile().getCanonicalPath());
				QueryParser queryp = new QueryParser("url: \""+url+"\"", new WhitespaceAnalyzer());
				Hits hits = isearcher.search(queryp.parse("url: \""+url+"\""));
				String text="";
				if(hits.length()==1)
					text = getDocument(hits.doc(0));
				isearcher.close();
				return text;
			}catch(IOException e){
				e.printStackTrace();
			}catch(ParseException e){
				e.printStackTrace();
			}
			return "";
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getArchive() {
		return archive;
	}

	public void setArchive(String archive) {
		this.archive = archive;
	}

	/**
	 * Wrapper that logs the seek when VERBOSE is TRUE before reading the record.
	 */
	public static String getContent(File xmlfile, String url,long position) throws IOException{
		if(optionValues.get("VERBOSE")==Boolean.TRUE)
			System.err.println("XML seeking... "+url+" ("+position+" "+xmlfile+")");
		return getContent(xmlfile, position);
	}

	/**
	 * Reads one record that starts at byte offset `position` in `file` and formats it according to
	 * OUTPUTXML. A null file gives "", which is how getFile's cached misses end up.
	 */
	public static String getContent(File file,long position) throws IOException{
		if(file==null)
			return "";
		// Clears the leftovers of the previous record from the shared buffer.
		text.setLength(0);
		RandomAccessFile ra=null;
		if(fileStream.containsKey(file))
			ra = (RandomAccessFile)fileStream.get(file);
		else{
			ra = new RandomAccessFile(file, "r");
			fileStream.put(file, ra);
		}
		// Each call seeks to its own offset, so the shared handle may be used for records in any
		// order.
		ra.seek(position);
		String line;
		// Reads from the stored offset up to and including a "</file>" line, or up to the next "#
		// FILE:" header. A header is kept only when it is the first line read.
		while((line=ra.readLine())!=null){
			// The closing tag line is kept and ends the record. It is appended without the __BR__
			// marker.
			if(line.contains("</file>")){
				text.append(line).append("\n");
				break;
			}
			else if(line.startsWith("# FILE:") && text.length()>0)
				break;
			// readLine yields raw bytes as Latin1 chars; re-decode them according to the file type
			if(file.getName().endsWith(".txp"))
				text.append(new String(line.getBytes("Latin1"),"Latin1")).append("__BR__");
			else
				text.append(new String(line.getBytes("Latin1"),"UTF8")).append("__BR__");
		}
		// In plain mode, non-XML files become the lines joined by newlines. For an XML file, only
		// the text of its first content element is returned, followed by three newlines, or "" if
		// there is no such element. When OUTPUTXML is not FALSE, including when options were never
		// parsed, a non-empty record is returned as XML, wrapped in content tags unless the file
		// is already XML.
		if(optionValues.get("OUTPUTXML")==Boolean.FALSE){
			if(!file.getName().endsWith(".xml"))
				return text.toString().replaceAll("__BR__","\n");
			else{
				net.htmlparser.jericho.Source sourceparser = new net.htmlparser.jericho.Source(text.toString());
				Element el = sourceparser.getNextElement(0, "content");
				if(el!=null)
					return el.getTextExtractor().toString().replaceAll("__BR__","\n")+"\n\n\n";
			}
		}else if(text.length()>0){
			if(!file.getName().endsWith(".xml"))
				return "<content>"+text.toString().replaceAll("__BR__","\n")+"</content>\n";
			else
				return text.toString().replaceAll("__BR__","\n");
		}
		return "";
	}

	/**
	 * Builds one searcher per archive that matches the LANGUAGE, SOURCE and ARCHIVE options
	 * (case-insensitive) and has a non-empty index. It relies on the archives list and indexes
	 * array being aligned by position. Returns null if anything throws.
	 */
	public IndexSearcher[] getSearcher(){
		try{
			List archives = webmonitor.getArchives();
			WebIndex[] indexes = webmonitor.getIndexes();
			// Walks backwards so that removing from the list does not shift entries not yet
			// visited. The array keeps its length, so rejected slots are set to null instead. The
			// size check runs only for archives that passed the three filters.
			for(int i = archives.size()-1; i>=0; i--) {
				WebArchive arch = (WebArchive)archives.get(i);
				if(optionValues.get("LANGUAGE")!=null && !((String)optionValues.get("LANGUAGE")).equalsIgnoreCase(arch.getLang())){
					archives.remove(i);
					indexes[i]=null;
				}else if(optionValues.get("SOURCE")!=null && !arch.getSource().equalsIgnoreCase((String)optionValues.get("SOURCE"))){
					archives.remove(i);
					indexes[i]=null;
				}else if(optionValues.get("ARCHIVE")!=null && !arch.getName().equalsIgnoreCase((String)optionValues.get("ARCHIVE"))){
					archives.remove(i);
					indexes[i]=null;
				}else if(indexes[i].size()<=0){
					archives.remove(i);
					indexes[i]=null;
				}
			}
			if(optionValues.get("VERBOSE2")==Boolean.TRUE)
				System.err.println("Found "+archives.size()+"/"+indexes.length+" archives:");
			// Sized by the surviving archives. The loop below packs the non-null indexes into it
			// in their original order.
			IndexSearcher[] isearchers = new IndexSearcher[archives.size()];
			int idxcounter=0;
			for(int i=0; i<indexes.length; i++){
				WebIndex idx = indexes[i];
				if(idx!=null){
					if(optionValues.get("VERBOSE2")==Boolean.TRUE)
						System.err.println("- "+ idx.size()+" docs "+idx.getIndexName());
					isearchers[idxcounter] = new IndexSearcher(idx.getIndexFile().getCanonicalPath());
					idxcounter++;
				}
			}
			return isearchers;

		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints the help text and always ends the JVM with status 0.
	 */
	private static void Usage(boolean showcmd) {
		if(showcmd)
			System.err.println("Usage: java -cp \"./lib/webdownload-1.3.jar\" [OPTION] <FILE.xml>");
		System.err.println("\n -h\t   show this help;\n -v \t\t verbose;\n -r \t\t show a list of available resources\n -l LANG \t select a language;\n -s SOURCE \t select a source corpus;\n -a ARCHIVE \t select an archive;\n -xml \t\t use XML output format;\n -from DATE \t filter from a starting date (the format of DATE is: year-month-day hour:minute:second);\n -to DATE \t filter to an ending date (the format of DATE is: year-month-day hour:minute:second);\n -ago DATE \t filter at time ago (the format of DATE is: year-month-day hour:minute:second);\n -last NUM \t return the last NUM (as integer) documents;\n -k KEYS \t return documents with KEYS;\n");
		System.err.flush();
		System.exit(0);
	}


	public static void main(String[] args) throws Exception{
		args = getCommandLineOptions(args);
		try{
			// args now holds only the non-option arguments. Without a config path there is nothing
			// to do.
			if(args.length<=0)
				return;
			// Registered after option parsing, so exits caused by Usage happen before the hook
			// exists.
			Runtime.getRuntime().addShutdownHook(new RunWhenShuttingDown());
			WebStream wstm = new WebStream(args[0]);
			if(optionValues.get("LANGUAGE")!=null)
				wstm.setLanguage((String)optionValues.get("LANGUAGE"));
			if(optionValues.get("SOURCE")!=null)
				wstm.setSource((String)optionValues.get("SOURCE"));
			if(optionValues.get("ARCHIVE")!=null)
				wstm.setArchive((String)optionValues.get("ARCHIVE"));
			// REPORT (-r) switches from searching to listing each archive with its XML document
			// count.
			if(optionValues.get("REPORT")==Boolean.FALSE){
	                        int count=0;
	                        IndexSearcher[] searcher = wstm.getSearcher();
	                        if(searcher!=null && searcher.length>0){
	                                MultiSearcher searchers = new MultiSearcher(searcher);
	                                Query query = null;
	                                if(optionValues.get("KEYWORD")!=null){
	                                        // Spaces and underscores in the keyword value become
	                                        // AND clauses. For example, "war peace" becomes
	                                        // "keywords: war AND keywords:peace".
	                                        String queryStr = "keywords: "+((String)optionValues.get("KEYWORD")).replaceAll(" |_"," AND keywords:");
	                                        QueryParser queryp = new QueryParser(queryStr, new MultilanguageAnalyzer());
	                                        query = queryp.parse(queryStr);
	                                }else{
	                                        query = new MatchAllDocsQuery();
	                                }
	                                RangeFilter filter=null;
	                                int last = 0;
	                                // LAST defaults to the Integer 0 set during option parsing, so
	                                // this cast never sees null after parsing.
	                                if(((Integer)optionValues.get("LAST")).intValue()>0)
	                                        last = (Integer) optionValues.get("LAST");
	                                // Both bounds start at now. TO replaces the upper bound and
	                                // drops the lower one. FROM then sets the lower bound, and
	                                // AGO, applied last, overrides FROM. For example, -from
	                                // 20100101000000 alone gives the inclusive range
	                                // 20100101000000 to now. With only -to, the lower bound is the
	                                // exclusive all-zero string. Option values are used verbatim
	                                // as term text.
	                                if(optionValues.get("FROM")!=null || optionValues.get("TO")!=null || optionValues.get("AGO")!=null){
	                                        Date now = new Date();
	                                        Term from = new Term("dtime",itimeformatter.format(now));
	                                        Term to = new Term("dtime",itimeformatter.format(now));
	                                        if(optionValues.get("TO")!=null){
	                                                from=null;
	                                                to = new Term("dtime",(String)optionValues.get("TO"));
	                                        }
	                                        if(optionValues.get("FROM")!=null)
	                                                from = new Term("dtime",(String)optionValues.get("FROM"));
	                                        if(optionValues.get("AGO")!=null)
	                                                from = new Term("dtime",(String)optionValues.get("AGO"));
	                                        if(from!=null)
	                                                filter = new RangeFilter("dtime", from.text(),to.text(),true,true);
	                                        else
	                                                filter = new RangeFilter("dtime", "00000000000000",to.text(),false,true);
	                                        System.err.println("From "+(from!=null ? from.text() : "00000000000000")+" to "+to.text());
	                                }
	                                if(optionValues.get("OUTPUTXML")!=Boolean.FALSE)
	                                        System.out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml>\n");
	                                if(query!=null){
	                                        // With -last, TopDocs caps the result at `last` newest
	                                        // hits. Otherwise Hits covers every match, and the
	                                        // loop starts at `last`, which is 0 in that branch.
	                                        if(last>0){
	                        			TopDocs topD = searchers.search(query,filter, last, timeDescSort);
	                                                ScoreDoc[] scoreDocs = topD.scoreDocs;
	                                                for (ScoreDoc scoreDoc : scoreDocs) {
	                                                        // count includes only documents whose content was
	                                                        // read without an IOException.
	                                                        if(showDocument(searchers.doc(scoreDoc.doc)))
	                                                                count++;
	                                                }
	                                        }else{
	                                                Hits hits= searchers.search(query,filter,timeDescSort);
	                                                for(int i = last; i < hits.length(); i++){
	                                                        if(showDocument(hits.doc(i)))
	                                                                count++;
	                                                }
	                                        }
	                                }
	                                if(optionValues.get("OUTPUTXML")!=Boolean.FALSE)
	                                        System.out.println("\n</xml>\n");
	                        }
	                        System.err.println("Found "+count+" news");
	        	       	// Closes every file handle cached by getContent once all output is
	        	       	// written.
	        	       	if(fileStream.size()>0){
	                        	Collection istream = fileStream.values();
	                        	Object[] isreader = istream.toArray();
	                        	for(int i = 0; i < isreader.length;i++)
	                                	((RandomAccessFile)isreader[i]).close();
	                       	}
			}else{
                                List<WebArchive> wachives = wstm.webmonitor.getArchives();
                                for (WebArchive a:wachives)
                                        System.err.println(a.getSource()+" ["+a.getLang()+"] \t"+a.getXMLCountDoc());
                        }
		}finally{
			// Runs even when the search throws, so the hook stays silent on any exit that reaches
			// this point.
			keepC_on=true;
		}
	}


        /**
         * In verbose plain mode, prints a header block before the content: url, archive, and dtime
         * and keywords when present. Returns false when reading the content fails.
         */
        private static boolean showDocument(Document doc){
                try{
                        if(optionValues.get("VERBOSE")==Boolean.TRUE && optionValues.get("OUTPUTXML")==Boolean.FALSE){
                                System.out.println("# FILE: "+ doc.getField("url").stringValue());
                                System.out.println("# ARCHIVE: "+doc.getField("archive").stringValue());
                                if( doc.getField("dtime")!=null)
                                        System.out.println("# DTIME: "+doc.getField("dtime").stringValue());
                                if( doc.getField("keywords")!=null)
                                        System.out.println("# KEYWORDS: "+doc.getField("keywords").stringValue());
                                System.out.println("# FIELDS: ");
                        }
                        System.out.print(getDocument(doc));
                }catch(IOException e){
                        e.printStackTrace();
                        return false;
                }
                return true;
        }
        /**
         * The stored filepath and position fields locate the record in its source file. position
         * must parse as a long.
         */
        private static String getDocument(Document doc) throws IOException{
                return getContent(getFile(doc.getField("filepath").stringValue()), Long.parseLong(doc.getField("position").stringValue()));
        }
        /**
         * Checks the cache before the null test. containsKey is used instead of get so that a
         * cached null for a missing file still counts as a hit.
         */
        private static File getFile(String filepath){
                if(hashFile.containsKey(filepath))
                        return (File)hashFile.get(filepath);
                if(filepath==null)
                        return null;
                File file = new File(filepath);
                if(!file.exists()){
                        System.err.println("ERROR! File "+file+" has not been found");
                        hashFile.put(filepath, null);
                        return null;
                }
                hashFile.put(filepath, file);
                return file;
        }
	/**
	 * Flushes both streams on JVM exit. If main has not reached its finally block, it reports an
	 * interruption and waits one second before exiting.
	 */
	public static class RunWhenShuttingDown extends Thread{
		 	public void run(){
				System.out.flush();
				System.err.flush();
				if(!keepC_on){
		 			try{
						System.err.println("\n\n## Ctrl-C caught by user! Shutting down...\n");
						Thread.sleep(1000);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
		 	}
	}


	/**
	 * Resets every option to its default on each call, then removes the recognised options from
	 * args. With no arguments at all, Usage(true) exits first.
	 */
	public static String[] getCommandLineOptions(String[] args) {
			if (args.length <= 0)
				Usage(true);
			else{
			WebStream.optionValues.put("VERBOSE", Boolean.FALSE);
			WebStream.optionValues.put("VERBOSE2", Boolean.FALSE);
			WebStream.optionValues.put("OUTPUTXML", Boolean.FALSE);
			WebStream.optionValues.put("REPORT", Boolean.FALSE);
			WebStream.optionValues.put("LANGUAGE", null);
			WebStream.optionValues.put("SOURCE", null);
			WebStream.optionValues.put("ARCHIVE", null);
			WebStream.optionValues.put("KEYWORD", null);
			WebStream.optionValues.put("FROM", null);
			WebStream.optionValues.put("TO", null);
			WebStream.optionValues.put("AGO", null);
			WebStream.optionValues.put("LAST", 0);
				Vector arg = new Vector();
				try {
					for (int i = 0; i < args.length; i++) {
						// Options that take a value consume the next argument with ++i. A missing
						// value (index out of range) or a non-numeric -last throws, and the catch
						// below turns that into the usage message and exit.
						if (isOption(args[i])) {
							if (args[i].equals("-h"))
								Usage(true);
							if (args[i].equals("-ho"))
								Usage(false);
							else if (args[i].equals("-v"))
								WebStream.optionValues.put("VERBOSE", Boolean.TRUE);
							else if (args[i].equals("-v2")){
								WebStream.optionValues.put("VERBOSE", Boolean.TRUE);
								WebStream.optionValues.put("VERBOSE2", Boolean.TRUE);
							}else if (args[i].equals("-xml"))
								WebStream.optionValues.put("OUTPUTXML", Boolean.TRUE);
							else if (args[i].equals("-r"))
								WebStream.optionValues.put("REPORT", Boolean.TRUE);
							else if (args[i].equals("-l"))
								WebStream.optionValues.put("LANGUAGE", args[++i]);
							else if (args[i].equals("-s"))
								WebStream.optionValues.put("SOURCE", args[++i]);
							else if (args[i].equals("-a"))
								WebStream.optionValues.put("ARCHIVE", args[++i]);
							else if (args[i].equals("-k"))
								WebStream.optionValues.put("KEYWORD", args[++i]);
							else if (args[i].equals("-from"))
								WebStream.optionValues.put("FROM", args[++i]);
							else if (args[i].equals("-to"))
								WebStream.optionValues.put("TO", args[++i]);
							else if (args[i].equals("-ago"))
								WebStream.optionValues.put("AGO", args[++i]);
							else if (args[i].equals("-last"))
								WebStream.optionValues.put("LAST", Integer.parseInt(args[++i]));
							else {
								System.err.println(" illegal option: "+ args[i]);
								Usage(false);
							}
						} else
							arg.add(args[i]);

					}
					// Only the positional arguments are returned, in their original order. args[0]
					// is used as the config path.
					args = (String[]) arg.toArray(new String[0]);
				}catch (Exception e) {
					System.err.println("illegal option: (" + e.getMessage()+ ")\nusage:");
					Usage(false);
				}
			}
			return args;
		}


             /**
              * A lone "-" is not an option and is kept as a positional argument.
              */
             private static boolean isOption(String opt) {
                        return opt != null && opt.length() > 1&& opt.charAt(0) == '-';
             }
}
