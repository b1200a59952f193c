/*
 * Models one configured web archive: a list of download catalogs (CatalogOfGzippedTexts files), a
 * list of XML export files, and descriptive metadata. The constructor scans the catalogs that
 * exist and records the newest one's modification time and last key. It also records the newest
 * XML file's time. The counters and per-document times reopen each catalog in read mode and close
 * it again on every call. getStatus combines how recently the files changed with the XML progress
 * that WebMonitor sets through setCountXMLDoc and setLastXMLDoc. toString renders all of this as
 * "# KEY: value" lines.
 */
package fbk.hlt.web.monitor;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Modello per un archivio.
 *
 */
public class WebArchive {

    static String classLoader = "utility.archive.WebXMLParser";
    /**
     * Shared by toString for XMLTIME and by getDocTime for the LASTDOCTIME and LASTXMLDTIME
     * values.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);

    // nome descrittivo (Es. "Sport")
    private String name = null;

    // info su nome dell'indice (Es. "2013-2014")
    private String updatetime = null;
    /**
     * indexinfo and updatetime are only stored and returned here; WebMonitor passes indexinfo to
     * the WebIndex it builds for this archive.
     */
    private String indexinfo = null;

    // file con scaricati i contenuti web
    private List <File> cgtpath = null;

    // file .xml con documenti ove sono salvati i contenuti per l'indicizz.
    private List <File> xmlpath = null;

    
    // data ultima lettura del file
    private long cgttime = 0;
    
    // nome sorgente web (Es. "sportmediaset.it") 
    private String sourceArchive = null;
    
    // url di partenza (Es. "http://www.sportmediaset.it/index.shtml")
    private String urlArchive = null;

    // lingua dichiarata per l'archivio (Es. "it-IT")
    private String langArchive = null;

    // ultimo url scaricato
    private String lastArchiveDoc = null;

    // lingua appresa dei doc (tra quelli scaricati)
    private String langArchiveDoc = "unknown";

    // data ultima lettura del file delle conversioni xml
    private Date xmltime = null;

    // numero di documenti ultima conversione xml
    private int countXMLDoc = -1;

    // ultimo doc convertito in xml
    private String lastXMLDoc = null;

    // note sulla sorgente web
    private String note = null;

    // ultimo controllo modifiche
    private Date lastCheckingTime = new Date();

    
    /**
     * All the file-based lines sit in one try block. If a catalog cannot be read, the report keeps
     * what was built so far and skips the rest of those lines, but ISUPDATING and STATUS are still
     * appended.
     */
    public String toString() {
        String text = 
                "# SOURCE: "+sourceArchive
                +"\n# FILE: "+cgtpath;
        if(urlArchive!=null)
            text+="\n# URL: "+urlArchive;
        try {
            // getDocCounter returns -1 unless the catalog list has at least one file, so an empty
            // or null list hides this block. It is called twice here, and each call reopens every
            // catalog.
            if(getDocCounter()>=0) {
                text+=
                        "\n# FILETIME: "+getArchiveLastModified()
                        +"\n# TOTDOC: "+getDocCounter()
                        +"\n# LASTDOC: "+lastArchiveDoc
                        +"\n# LASTDOCTIME: "+getDocTime(lastArchiveDoc);
            }
            if(langArchive!=null) {
                text+="\n# LANG: "+langArchive;
                // The guessed language is added only when one was learned (not "unknown") and it
                // differs from the declared one, ignoring case.
                if(!langArchive.equalsIgnoreCase(langArchiveDoc)&&!langArchiveDoc.equals("unknown"))
                    text+=" (guessed language is "+langArchiveDoc+")";              
            } else
                text+="\n# LANG: "+langArchiveDoc;
            text+="\n# XMLFILE: "+xmlpath;
            // countXMLDoc starts at -1 and is set by WebMonitor from the index size, so this block
            // needs an index with at least one document.
            if(countXMLDoc > 0) {
                text+=
                        "\n# XMLTIME: "+formatter.format(xmltime)
                        +"\n# TOTXMLDOC: "+countXMLDoc
                        +"\n# LASTXMLDOC: "+lastXMLDoc
                        +"\n# LASTXMLDTIME: "+getDocTime(lastXMLDoc);
            }
        } catch (Exception e) {
            // The exception is only printed; toString still returns the partial report.
            e.printStackTrace();
        }
        text+="\n# ISUPDATING: "+isUpdating();
        text+="\n# STATUS: "+getStatus(); // TERMINATED, ACTIVE, PARSING, COMPLETED, ERROR, WAIT

        return text;
    }

    /**
     * Costruttore che definisce i path per il file di scaricamento dei dati web e la lista dei file con i documenti XML.
     * @param cgtpath path
     * */
    public WebArchive(String name, String lang, String source, String url, List<File> cgtpath, List<File> xmlpath, String note) {
        // The lists are kept by reference. WebConfig.addArchive hands over its current cgts and
        // xmls and then replaces them with new lists, so each archive keeps its own pair.
        this.name=name;
        this.langArchive=lang;
        this.cgtpath=cgtpath;
        this.xmlpath=xmlpath;
        this.sourceArchive=source;
        this.urlArchive=url;
        this.langArchive=lang;
        this.note=note;
        CatalogOfGzippedTexts cgt = null;
        try {
            if(cgtpath!=null) {
                Date cgtdate = null;
                // Only a catalog newer than every earlier one is opened, so lastArchiveDoc and
                // cgttime end up from the newest file. Example: a.cgt modified at 100 and b.cgt at
                // 200 opens a first, then b overwrites both fields. With equal times the earlier
                // file stays, because before() is strict.
                for(File cgtfile: cgtpath) {
                    if(cgtfile.exists()) {
                        if((cgtdate==null) || ( cgtdate!=null && cgtdate.before(new Date(cgtfile.lastModified())) ) ) {
                            cgtdate=new Date(cgtfile.lastModified());
                            cgttime = cgtfile.lastModified();
                            cgt = new CatalogOfGzippedTexts(cgtfile.getCanonicalPath(), "r");
                            lastArchiveDoc = cgt.lastKey();
                            cgt.close();
                        }
                    }
                }
            }
            if(xmlpath!=null) {
                for(File xmlfile: xmlpath) {
                    if(xmlfile.exists()) {
                        // xmltime becomes the latest modification time among the XML files that
                        // exist, and stays null if none exist.
                        if((xmltime==null) || ((xmltime!=null) && (xmltime.before(new Date(xmlfile.lastModified()))))) {
                            xmltime = new Date(xmlfile.lastModified());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Closes the catalog still referenced so its file is released. The constructor never
            // throws, and fields already read are kept.
            if(cgt!=null)
                cgt.close();
            System.err.println("ERROR on archive: "+cgtpath);
            e.printStackTrace();
        }
    }
    
    // controlla se il file e' stato aggiornato negli ultimi 200 secondi
    private boolean isUpdating() {
    	
    	if(cgtpath != null)
    	{
    		for(File cgtfile: cgtpath) {
    	        if(cgtfile.exists()) {
    	            // cgttime, first set by the constructor, is refreshed with this file's time.
    	            cgttime = cgtfile.lastModified();
    	            Date now = new Date();
    	            // Active means modified less than 200000 ms (200 s) ago. A file modified 150 s
    	            // ago gives true; one modified 250 s ago is skipped and the next file is
    	            // checked.
    	            if(now.getTime()<cgttime+200000) {
    	                return true;
    	            }
    	        }
    	    }
    	}

        return false;
    }

    public void setUpdateTime(String time) {
        this.updatetime = time;
    }

    public void setIndexInfo(String info) {
        this.indexinfo = info;
    }

    public String getUpdateTime() {
        return updatetime;
    }
    
    public String getIndexInfo() {
        return indexinfo;
    }
    
    // legge data di scaricamento
    private String getDocTime(String url) throws Exception {
    	// Catalogs are searched in list order, and the first one holding the url decides the time.
    	// An empty string is returned when no catalog holds it or the list is null.
    	if(cgtpath != null)
    	{
    		Date time = null;
			for(File cgtfile: cgtpath) {
	    		CatalogOfGzippedTexts cgt = new CatalogOfGzippedTexts(cgtfile.getCanonicalPath(), "r");
	            if(cgt.contains(url)) {
	                time = cgt.getTime(url);
	            }
	            cgt.close();
	            if(time!=null)
					return formatter.format(time);
			}
    	}
    	
        return "";
    }
    
    public List <File> getArchivePath() {
        return cgtpath;
    }
    
    public Date getArchiveLastModified() {
        // A cgttime of 0 means no catalog time was recorded, which is reported as null.
        if(cgttime != 0)
        	return new Date(cgttime);
        return null;
    }
    
    public int getDocCounter() throws Exception {
        int size = -1;
    	if(cgtpath != null)
    	{
			for(File cgtfile: cgtpath) {
				CatalogOfGzippedTexts cgt = new CatalogOfGzippedTexts(cgtfile.getCanonicalPath(), "r");
	            // The -1 start marks "no catalogs" and Math.max turns it into 0 at the first file.
	            // Example: two catalogs of 10 and 5 entries go -1, 10, 15.
	            size = Math.max(size, 0) + cgt.size();
	            cgt.close();
			}
    	}
        return size;
    }
    
    public int getUniqueDocCounter() throws Exception {
        int size = -1;
        if(cgtpath != null)
        {
			for(File cgtfile: cgtpath) {
				CatalogOfGzippedTexts cgt = new CatalogOfGzippedTexts(cgtfile.getCanonicalPath(), "r");
                // Same accumulation as getDocCounter, but it sums each catalog's indexed-document
                // count instead of its entry count.
                size = Math.max(size, 0) + cgt.getIndexedDocSize();
                cgt.close();
			}
    	}
        return size;
    }

    public int getXMLCountDoc() {
        return countXMLDoc;
    }

    public String getLearnedLang() {
        return langArchiveDoc;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return sourceArchive;
    }

    public String getLang() {
        return langArchive;
    }

    public String getLastDoc() {
        return lastArchiveDoc;
    }

    public Date getLastCheckingTime() {
        return lastCheckingTime;
    }

    public void setLang(String langArchive) {
        this.langArchive = langArchive;
    }

    public void setCountXMLDoc(int countXMLDoc) {
        this.countXMLDoc = countXMLDoc;
    }

    public void setLastXMLDoc(String lastXMLDoc) {
        this.lastXMLDoc = lastXMLDoc;
    }

    public List <File> getCgtPath() {
        return cgtpath;
    }

    public List <File> getXmlPath() {
        return xmlpath;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        String status = "TERMINATED";

        // isUpdating wins and gives ACTIVE. Otherwise, with an XML list: a last XML doc equal to
        // the last catalog key (ignoring case) gives COMPLETED. A different one with an XML file
        // changed under 100 s ago gives ERROR, and older gives PARSING. With no XML doc, a recent
        // XML file gives WAIT. Anything else stays TERMINATED. Example: XML doc "u1", catalog key
        // "u2", XML modified 30 s ago gives ERROR.
        if(isUpdating())
            status = "ACTIVE";
        else if(xmlpath!=null) {
            Date now = new Date();
            if(lastXMLDoc!=null) { 
                if(lastXMLDoc.equalsIgnoreCase(lastArchiveDoc))
                    status = "COMPLETED";
                else if(xmltime!=null && now.getTime()<(xmltime.getTime()+100000))
                    status = "ERROR";
                else
                    status = "PARSING";
            } else {
                if(xmltime!=null && now.getTime()<(xmltime.getTime()+100000))
                    status = "WAIT";
            }
        }
        return status;
    }

    
    public static void main(String [] args) {

        // Needs at least three arguments: a name (also used as source), one catalog path and one
        // XML path. With fewer it does nothing. The report goes to standard error.
        if (args.length>2) {

        	List cgt = new ArrayList<File>();
        	cgt.add(new File(args[1]));
        	List xml = new ArrayList<File>();
        	xml.add(new File(args[2]));
            WebArchive wa = new WebArchive(args[0],null,args[0],null,cgt,xml,null);
            System.err.println(wa);
        }
    }
}
