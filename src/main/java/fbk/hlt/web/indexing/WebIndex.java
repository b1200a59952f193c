/*
 * Builds or updates a Lucene index under indexPath/news/ from input files or directories, and can
 * run on its own thread. A history file in indexPath records, for each processed file, its
 * canonical path, a timestamp, parse counts and its length. On a later run, a file whose length is
 * unchanged is skipped, and a changed file is parsed again from just before its recorded length.
 * The public update() must run first: it creates the parserFile that the private update(File, ...)
 * relies on. Errors are counted in a static counter shared by all instances.
 */
package fbk.hlt.web.indexing;

import annotation.MentionsManager;

import fbk.hlt.utility.archive.LuceneIndex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class WebIndex implements java.lang.Runnable {

     /**
      * Fourteen digits from year to second; used to stamp each history line.
      */
     SimpleDateFormat itimeformatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
     private static Analyzer analyzer = new StandardAnalyzer(new String[0]);
     String indexName = null;
     private List<File> inFile = null;
     File indexPath = null;

     int docsNum = 0;

     String indexinfo = "";

     /**
      * Static, so it accumulates across every instance and every run in the process; read through
      * getFoundErrors.
      */
     private static int PARSINGERROR = 0;

     private final String historyFile = "history.web";
     /**
      * Used only to number the progress messages; static, so the numbering continues across
      * instances.
      */
     private static int loadedfile = 0;

     private ManageParsedFile parserFile = null;

     public WebIndex(String indexname, String idxpath, List<File> infile) {
          // Runs of whitespace become one underscore and the name is lowercased: "World News"
          // becomes "world_news", stored under idxpath/world_news.
          indexName = indexname.replaceAll("\\s+","_").toLowerCase();
          this.indexPath = new File(idxpath, indexName);
          if(infile != null)
               inFile = infile;
     }

     /**
      * Uses idxpath itself as the index directory, without appending the name, and leaves inFile
      * null.
      */
     public WebIndex(String indexname, File idxpath) {
          indexName = indexname.replaceAll("\\s+","_").toLowerCase();
          this.indexPath = idxpath;
     }

     public String getIndexName() { return indexName; }

     public void setIndexInfo(String info) { indexinfo = info; }
     public String getIndexInfo() { return indexinfo; }

     /**
      * Scans every line and keeps the number after the last space of the last line starting with
      * key and a space, so the newest entry wins; a line "KEY TS P:10/I:8 5000" yields 5000.
      * Returns -1 when no line matches, creating an empty history file if none exists.
      */
     private long lastUpdateLength(String key) {
          long info = -1;
          File reportFile = new File(indexPath, historyFile);

          try {
               // If not exist historyFile then create it
               if(!reportFile.exists()) {
                    reportFile.getParentFile().mkdirs();
                    reportFile.createNewFile();
               }

               RandomAccessFile ra = new RandomAccessFile(reportFile, "r");
               String line;
               while( (line = ra.readLine()) != null) {
                    if(line.startsWith(key+" "))
                         info = Long.parseLong(line.substring(line.lastIndexOf(" ")+1));
               }
               ra.close();
          } catch(IOException e) {
               e.printStackTrace();
          }
          return info;
     }

     /**
      * Appends "key timestamp val" to the end of the history file; returns false for a null key or
      * an I/O failure.
      */
     private boolean addHistory(String key, String val) {
          if(key != null) {
               File reportFile = new File(indexPath, historyFile);
               RandomAccessFile ra;
               try {
                    ra = new RandomAccessFile(reportFile, "rw");
                    ra.seek(ra.length());
                    ra.writeBytes(key+" "+itimeformatter.format(new Date())+" "+val+"\n");
                    ra.close();
                    return true;
               } catch (FileNotFoundException e) {
                    e.printStackTrace();
               } catch(IOException ex) {
                    ex.printStackTrace();
               }
          }
          return false;
     }

     /**
      * Returns null when no index exists under news/ or when reading it fails.
      */
     public Date lastModified() {
          Date date = null;
          try {
               if(IndexReader.indexExists(getIndexFile()))
                    date = new Date(IndexReader.lastModified(getIndexFile()));
          }catch(IOException e) {
               e.printStackTrace();
          }
          return date;
     }

     public File getIndexFile() {
          return new File(indexPath, "news/");
     }

     /**
      * Returns 0 when the index is absent, locked or unreadable; opening only a reader leaves the
      * index unchanged.
      */
     public synchronized int size() {
          int size = 0;
          try {
               if(indexPath != null) {
                    File newsidx = getIndexFile();
                    if(IndexReader.indexExists(newsidx) && !LuceneIndex.isLocked(newsidx)) {
                         IndexReader ir = IndexReader.open(FSDirectory.getDirectory(newsidx, false));
                         size = ir.numDocs();
                         ir.close();
                    } else
                         System.err.println("WARNING! Locked or not exist index "+newsidx);
               }
          }catch(IOException e) {
               e.printStackTrace();
          }
          return size;
     }

     /**
      * Reads the "url" field of the document with the highest internal number, or returns null
      * when the index is absent or locked.
      */
     public String getLastDoc() {
          String url = null;
          try {
               if(indexPath != null) {
                    File newsidx = getIndexFile();
                    if(IndexReader.indexExists(newsidx) && !LuceneIndex.isLocked(newsidx)) {
                         IndexReader ir = IndexReader.open(FSDirectory.getDirectory(newsidx, false));
                         Document idoc = ir.document(ir.maxDoc()-1);
                         url = idoc.get("url");
                         ir.close();
                    }
               }
          }catch(IOException e) {
               e.printStackTrace();
          }
          return url;
     }

     public void update() {
          if(!LuceneIndex.isLocked(getIndexFile())) {
               // Skipped entirely when the index is locked; LuceneIndex.createIndex may return
               // null, in which case nothing is done.
               IndexWriter indexwriter = LuceneIndex.createIndex(getIndexFile(), analyzer);
               if(indexwriter != null) {
                    Directory refDir = indexwriter.getDirectory();
                    // The directory's string form is "CLASS@path lockFactory=..."; the path between
                    // them is the news path, and "../" points to its parent.
                    File refFile = new File(refDir.toString().replaceFirst("^[^@]*@","").replaceFirst(" lockFactory=.*$",""), "../");

                    MentionsManager mntmng = null;
                    // If the directory still cannot be created, mntmng stays null and the parser
                    // is built without it.
                    if(!refFile.exists()) refFile.mkdirs();
                    if(refFile.exists())
                         mntmng = new MentionsManager(refFile);
                    else
                         System.err.println("ERROR! Reference index has not been created correctly.");

                    parserFile = new ManageParsedFile(mntmng);
                    System.err.println("# Reading... "+inFile);
                    // These are substring tests, so "tokenandstore" also matches "token" and
                    // enables both indexContent and indexContentAndStore.
                    if(indexinfo.contains("token"))
                         parserFile.indexContent();
                    if(indexinfo.contains("tokenandstore"))
                         parserFile.indexContentAndStore();
                    if(indexinfo.contains("topics"))
                         parserFile.indexTopics();
                    // Date indexing is enabled whatever indexinfo holds.
                    parserFile.indexDate();

                    try {
                         // Only the top level of each input directory is listed here; the private
                         // update recurses into subdirectories.
                         for(File xmlfile : inFile) {
                              if(xmlfile != null) {
                                   if(xmlfile.isDirectory()) {
                                        String[] listfile = xmlfile.list();
                                        for (int i=0; i<listfile.length; i++)
                                             update(new File(xmlfile, listfile[i]), 0, indexwriter);
                                   } else
                                        update(xmlfile, 0, indexwriter);
                              }
                         }

                         // Optimizing and closing happen only after every input is processed; on
                         // an exception the writer is closed without optimizing.
                         indexwriter.optimize();
                         System.err.println("# Index "+ getIndexName()+" contains "+ indexwriter.numDocs() +" docs");

                         indexwriter.close();
                         if(mntmng != null) mntmng.close();
                    } catch(Exception e) {
                         PARSINGERROR++;
                         System.err.println("# ERROR! "+e.getMessage());
                         try {
                              indexwriter.close();
                         } catch (IOException ex) {
                              System.err.println("# ERROR! "+indexPath);
                         }
                    }
               }
          } else
               System.err.println("# WARNING! "+indexPath+" is locked (remove temporary /tmp/lucene-* files!).");
     }

     /**
      * Returns true only when a file was parsed; directories, missing files, unchanged files and
      * failures return false. Shares parserFile and the history file with the public update, which
      * must have set parserFile first.
      */
     private synchronized boolean update(File file, long fromposition, IndexWriter indexwriter) {
          try {
               if(file != null && file.exists()) {
                    if(file.isDirectory()) {
                         String[] listfile = file.list();
                         for (int i=0; i<listfile.length; i++)
                              update(new File(file, listfile[i]), fromposition, indexwriter);
                         return false;
                    }

                    long lastLength = lastUpdateLength(file.getCanonicalPath());
                    // An unchanged length means nothing new was appended since the last run.
                    if( lastLength == file.length()) {
                         return false;
                    }

                    if(lastLength > 0)
                         fromposition = lastLength -7;  // resume a little before the last recorded length
                    System.err.println("\n# " + loadedfile++ + ". Updating... " + indexPath + " (" + file + ",from position: " + fromposition +")");

                    long docsNum = parserFile.parse(indexName, file.getCanonicalPath(), fromposition, indexwriter);
                    // The file's line ends with its current length, which lastUpdateLength reads
                    // next time; the index path gets a separate line holding the count returned by
                    // parse.
                    addHistory(file.getCanonicalPath(), "P:"+parserFile.getParsedDocs()+"/I:"+parserFile.getIndexedDocs()+" "+String.valueOf(file.length()));
                    addHistory(indexPath.getCanonicalPath(), String.valueOf(docsNum));
                    System.err.println("Indexed docs are "+ indexwriter.numDocs() +" (parsed docs: "+docsNum+" added docs: "+docsNum+")");
                    return true;
               } else
                    System.err.println("WARNING! File "+file+" hasn't been found.");
          } catch(Exception e) {
               e.printStackTrace();
               System.err.println("# ERROR! Indexing failed on " + indexwriter.getDirectory());
               PARSINGERROR++;

               // The writer is closed and the index unlocked so that a later run is not blocked by
               // the lock left by this failure.
               try {
                    if(indexwriter != null) {
                         indexwriter.close();
                         IndexReader.unlock(FSDirectory.getDirectory(getIndexFile(), false));
                    }
               }catch(Exception ex) { ex.printStackTrace(); }
          }
          return false;
     }

     /**
      * Lets the whole indexing pass run on a separate thread.
      */
     public void run() {
          update();
     }

     public static int getFoundErrors() {
          return PARSINGERROR;
     }

}
