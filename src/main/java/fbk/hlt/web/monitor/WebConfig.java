package fbk.hlt.web.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.digester.Digester;

/**
 * Configurazione iniziale del Web Monitor.
 *
 */
public class WebConfig {

    // file di configurazione
    private File configPath = null;

    // lista lingue
    private List languages = new ArrayList();

    // lista degli archivi
    private List archives = new ArrayList();

    // lista sorgenti
    private List sources = new ArrayList();

    // path per il file di scaricamento CGT
    private List <File> cgts = new ArrayList<File>();
    
    // path per i file xml
    private List <File> xmls = new ArrayList<File>();

    // nome sorgente corrente
    private String currSourceName = null;

    // path sorgente corrente
    private String currSourcePath = null;

    // directory degli indici
    private String indexDir = null;


    /**
     * Costruttore.
     * @param configFile file di configurazione
     * */
    public WebConfig(String configFile) throws WebConfigException {
        this.configPath = new File(configFile);
        init(configPath);
    }

    /**
     * Costruttore.
     * @param configFile file di configurazione
     * */
    public WebConfig(File configFile) throws WebConfigException {
        this.configPath = configFile;
        init(configFile);
    }

    /**
     * Inizializza le configurazioni.
     * @param configFile file di configurazione
     * */
    protected void init(File configFile) throws WebConfigException {

        // Only the archive list is reset; sources and languages keep what earlier calls added.
        this.archives = new ArrayList();

        Digester digester = new Digester();

        digester.push(this);
        digester.addCallMethod("webdownload/indexdir", "setIndexDir", 1);
        digester.addCallParam("webdownload/indexdir", 0);
        // Fires when the source element closes, after all its archives, so it sees the source data
        // only once they are built.
        digester.addCallMethod("webdownload/source", "addSource", 3);
        digester.addCallParam("webdownload/source/name", 0);
        digester.addCallParam("webdownload/source/url", 1);
        digester.addCallParam("webdownload/source/homepath", 2);
        // Fires when the name element closes. Name and homepath must come before archives in a
        // source, or archives see the previous or null source name and path.
        digester.addCallMethod("webdownload/source/name", "setSourceName", 1);
        digester.addCallParam("webdownload/source/name", 0);
        digester.addCallMethod("webdownload/source/homepath", "setSourcePath", 1);
        digester.addCallParam("webdownload/source/homepath", 0);
        digester.addCallMethod("webdownload/source/archives/archive/cgtpath", "addCGT", 1);
        digester.addCallParam("webdownload/source/archives/archive/cgtpath", 0);
        digester.addCallMethod("webdownload/source/archives/archive/xmlpath", "addXML", 1);
        digester.addCallParam("webdownload/source/archives/archive/xmlpath", 0);
        // Digester calls addArchive when the archive element closes, after its cgtpath and xmlpath
        // children have already filled cgts and xmls. Absent child elements arrive as null
        // parameters.
        digester.addCallMethod("webdownload/source/archives/archive", "addArchive", 6);
        digester.addCallParam("webdownload/source/archives/archive/name", 0);
        digester.addCallParam("webdownload/source/archives/archive/language", 1);
        digester.addCallParam("webdownload/source/archives/archive/url", 2);
        digester.addCallParam("webdownload/source/archives/archive/note", 3);
        digester.addCallParam("webdownload/source/archives/archive/indexinfo", 4);
        digester.addCallParam("webdownload/source/archives/archive/updatetime", 5);

        try (InputStreamReader cfile =  new InputStreamReader(new FileInputStream(configFile), Charset.forName("UTF-8"))) {
            digester.parse(cfile);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("WebConfig.init: "+e.getMessage());
            // Only the message is carried over; the cause's stack trace is printed just above.
            throw new WebConfigException(e.getMessage());
        }
}

    /**
     * Aggiunge il linguaggio alla lista.
     * @param lang linguaggio
     * */
    public void addLang(String lang) {
        // Keeps the list free of duplicates; a missing language element adds null once.
        if(!this.languages.contains(lang)) {
            this.languages.add(lang);
        }
    }

    /**
     * Restituisce la lista dei linguaggi
     * */
    public List getLanguages() {
        return languages;
    }

    /**
     * Ricerca e restituisce gli archivi di una lingua.
     * @param lang lingua
     * */
    public List findLangArchives(String lang) {

        ArrayList archs = new ArrayList();

        // A null language yields an empty list. Matching is case-sensitive.
        if(lang!=null) {
            for(int i=0; i<archives.size(); i++) {
                WebArchive archive = (WebArchive)archives.get(i);
                if(lang.equals(archive.getLang())) {
                    archs.add(archive);
                }
            }
        }

        return archs;
    }

    /**
     * Aggiunge una nuova sorgente di dati.
     * @param name nome della sorgente
     * */
    public void addSource(String name, String url, String path) {
        this.sources.add(new Source(name, url, path));
        // Reset so that archives of the next source do not inherit this source's name and home
        // path.
        this.currSourceName=null;
        this.currSourcePath=null;
    }

    /**
     * Aggiunge un archivio.
     * @param name nome dell'archivio
     * @param lang lingua dell'archivio
     * @param url url iniziale dell'archivio
     * */
    public void addArchive(String name, String lang, String url, String note, String index, String updatetime) throws IOException {
        WebArchive wa = new WebArchive(name, lang, this.currSourceName, url, cgts, xmls, note);
        if(updatetime!=null)
            wa.setUpdateTime(updatetime);
        if(index!=null)
            wa.setIndexInfo(index);
        this.archives.add(wa);
        // Fresh lists, so the next archive does not share or extend the lists handed to this
        // WebArchive.
        cgts = new ArrayList();
        xmls = new ArrayList();
        addLang(lang);
    }

    /**
     * Aggiunge un nuovo file di scaricamento.
     * @param cgtpath path del file di scaricamento
     * @throws IOException errore di lettura file
     * */
    public void addCGT(String cgtpath) throws IOException {

        if(cgtpath!=null) {

            File cgtfile = new File(cgtpath);
            // A relative path missing from the working directory is looked up under the current
            // source's homepath. With no homepath, the two-argument File behaves like the
            // one-argument form.
            if(!cgtfile.exists() && !cgtfile.isAbsolute())
                cgtfile = new File(this.currSourcePath, cgtpath);

            // Missing files are only reported and then dropped, so an archive can end up with an
            // empty download list.
            if(!cgtfile.exists()) {

                System.err.println("WARNING! File "+cgtfile.getCanonicalPath()+" doesn't found");
            }
            else {
                cgts.add(cgtfile);
            }
        }
    }

    /**
     * Aggiunge un nuovo file XML con i contenuti scaricati dal web.
     * @param xmlpath path del file XML
     * @throws IOException errore di lettura file
     * */
    public void addXML(String xmlpath) throws IOException {

        if(xmlpath!=null) {

            File xmlfile = new File(xmlpath);
            // Same lookup as addCGT: the working directory first, then the current source's
            // homepath.
            if(!xmlfile.exists() && !xmlfile.isAbsolute())
                xmlfile = new File(this.currSourcePath, xmlpath);

            if(!xmlfile.exists()) {

                System.err.println("WARNING! XML file "+xmlfile.getCanonicalPath()+" doesn't found");
            }
            else {
                xmls.add(xmlfile);
            }
        }
    }

    /**
     * Ritorna gli archivi.
     * */
    public List getArchives() {
        return this.archives;
    }

    /**
     * Setta il nome della sorgente corrente.
     * @param name nome della sorgente
     * */
    public void setSourceName(String name) {
        this.currSourceName = name;
    }

    /**
     * Setta il path corrente.
     * @param path path della sorgente
     * */
    public void setSourcePath(String path) {
        this.currSourcePath = path;
    }

    /**
     * Setta indexdir
     * @param dir path della directory degli indici
     * */
    public void setIndexDir(String dir) {

        // A null value keeps the previous directory.
        if(dir!=null)
            this.indexDir = dir;
    }

    public String getIndexDir() {
        return this.indexDir;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("\n*** Web Config ***\n");
        sb.append("---------------------------------\n");
        sb.append("-> SOURCES: \n");
        for (int i = 0; i < sources.size(); i++) {
            sb.append(sources.get(i)+"\n");
        }
        sb.append("\n"+"-> ARCHIVES: \n");
        for (int i = 0; i < archives.size(); i++) {
            sb.append(archives.get(i)+"\n\n");
        }
        sb.append("\n---------------------------------\n\n");

        return sb.toString();
    }
}
