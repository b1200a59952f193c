/*
 * Command-line front end: loads the XML configuration through WebConfig and builds one WebIndex
 * per archive in the same order, so indexes[i] belongs to archive i. Depending on the options it
 * runs every index in its own thread and polls until all finish. It can add or delete an archive
 * entry by rewriting the configuration file with JDOM, or list the archives. Static fields hold
 * the config, options, indexes, index directory and threads. WebDateLogging reads getIndexDir, and
 * the shutdown hook reads keepC_on to tell a finished run from an interrupted one.
 */
package fbk.hlt.web.monitor;

import fbk.hlt.utility.xml.XMLDocument;
import fbk.hlt.web.indexing.WebIndex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Indicizzatore remoto.
 *
 */
public class WebMonitor {

    // configurazione
    private static WebConfig config = null;

    // parametri a riga di comando
    private static Map optionValues = null;

    // canc C di terminale
    private static boolean keepC_on = false;

    // index dei documenti
    private static WebIndex [] indexes = null;

    /**
     * Set by the constructor and read by WebDateLogging.open, so a WebMonitor must exist before
     * the date log opens.
     */
    private static File indexesFileDir;

    // file di configurazione
    private File configFile = null;

    /**
     * Filled by updateIndexes; main polls these threads until all are terminated.
     */
    private static List<Thread> threads = new ArrayList<Thread>();

    
    public static File getIndexDir() {
        return indexesFileDir;
    }

    /**
     * Costruttore.
     * @param confpath file di configurazione xml
     * */
    public WebMonitor(String confpath) {
        // Exceptions are only printed, so a failed load leaves config or indexes partly set for
        // the calls that follow.
        try {
        	String indexdir = null;
            configFile = new File(confpath);
            config = new WebConfig(confpath);
            if(config.getIndexDir()!=null) {
                indexdir = config.getIndexDir();
            }
            // A missing indexdir element ends the process with status -1.
            if(indexdir==null) {
                System.err.println("ERROR! The element <indexdir> is missed into configuration file "+confpath);
                System.exit(-1);
            }
            indexesFileDir = new File(indexdir);
            if(!indexesFileDir.exists()) {
                indexesFileDir.mkdirs();
            }
            List archives = config.getArchives();
            indexes = new WebIndex [archives.size()];
            for(int i=0; i<archives.size(); i++) {
                WebArchive archive = (WebArchive)archives.get(i);
                // The index name is source-lang-name: source "news", lang "en" and name "sport"
                // give "news-en-sport". A missing language appears as "null" through string
                // concatenation.
                WebIndex idx = new WebIndex(archive.getSource()+"-"+archive.getLang()+"-"+archive.getName(), indexdir, archive.getXmlPath());
                if(archive.getIndexInfo()!=null)
                    idx.setIndexInfo(archive.getIndexInfo());
                indexes[i] = idx;
                // The index size becomes the archive's XML count, and the last XML doc is taken
                // only from a non-empty index. getStatus compares it with the last catalog key.
                archive.setCountXMLDoc(idx.size());
                if(archive.getXMLCountDoc()>0)
                    archive.setLastXMLDoc(idx.getLastDoc());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Controlla lo stato dell'indicizzazione.
     * */
    public void checkIndexes() {

        // Runs update on each index one after another in the calling thread; main does this before
        // acting on any option.
        for(WebIndex idx: indexes) {

            idx.update();
        }
    }

    /**
     * Aggiorna le indicizzazioni.
     * */
    public void updateIndexes() {

        for (int i=0; i<indexes.length; i++) {

            // Each WebIndex runs as the thread's Runnable, and the thread is named after the index
            // so main can look up WebDateLogging values by that name.
            Thread t = new Thread(indexes[i], indexes[i].getIndexName());
            if(t!=null) {
            	t.start();
            	if(t.getState()!=null)
            		threads.add(t);
            }
        }
    }

    public WebIndex [] getIndexes() {
        return indexes;
    }

    /**
     * Aggiunge un archivio alla lista.
     * @param source sorgente
     * @param cgtpath file di scaricamento
     * @param xmlpath file xml
     * @throws Exception eccezione di scrittura del file
     * */
    public boolean addArchive(String source, String cgtpath, String xmlpath) throws Exception {
        // A missing source aborts with false and leaves the file untouched.
        if(source==null) {
            System.err.println("ERROR! Add the archive to a source (-s SOURCE).");
            return false;
        }
        // Rereads the file from disk instead of using the loaded config, so the rewrite starts
        // from its current content.
        Element root = new SAXBuilder().build(configFile).detachRootElement();
        // An archive already using this catalog path, literally or canonically, makes the add
        // return false with no write.
        if(findArchives(root, cgtpath).size()>0)
            return false;
        Element src = null;
        // The loop does not stop, so if several sources share the name, the last one gets the
        // archive.
        for(Object s: root.getChildren("source")) {
            if(source.equals(((Element)s).getChildTextTrim("name")))
                src = (Element)s;
        }
        if(src==null) {
            // name before archives: WebConfig.init needs it first
            src = new Element("source").addContent(new Element("name").setText(source));
            root.addContent(src);
        }
        if(src.getChild("archives")==null)
            src.addContent(new Element("archives"));
        Element archive = new Element("archive");
        // The archive name is the catalog file name minus a trailing ".cgt": "/data/sport.cgt"
        // gives "sport". Other extensions are kept as they are.
        archive.addContent(new Element("name").setText(new File(cgtpath).getName().replaceFirst("\\.cgt$","")));
        archive.addContent(new Element("cgtpath").setText(cgtpath));
        archive.addContent(new Element("xmlpath").setText(xmlpath));
        src.getChild("archives").addContent(archive);
        writeConfig(root);
        System.err.println("# Added archive "+cgtpath+" to source "+source+" in "+configFile);
        return true;
  }

   /**
     * Cancella un archivio dalla lista.
     * @param cgtpath file di scaricamento
     * */
    public boolean delArchive(String cgtpath) {
        // Detaches every matching archive in every source, and writes the file only when at least
        // one was found. Read, parse or write errors return false.
        try {
            Element root = new SAXBuilder().build(configFile).detachRootElement();
            List<Element> found = findArchives(root, cgtpath);
            for(Element archive: found)
                archive.detach();
            if(found.size()>0) {
                writeConfig(root);
                System.err.println("# Deleted archive "+cgtpath+" from "+configFile);
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // archivi della configurazione con quel file di scaricamento
    private List<Element> findArchives(Element root, String cgtpath) throws IOException {
        // The argument is canonicalised against the working folder. Example: an entry "sport.cgt"
        // under homepath "/data", with no such file in the working folder, matches the argument
        // "/data/sport.cgt".
        List<Element> found = new ArrayList<Element>();
        String canonical = new File(cgtpath).getCanonicalPath();
        for(Object s: root.getChildren("source")) {
            Element archives = ((Element)s).getChild("archives");
            if(archives!=null) {
                for(Object a: archives.getChildren("archive")) {
                    for(Object c: ((Element)a).getChildren("cgtpath")) {
                        String path = ((Element)c).getTextTrim();
                        // resolved as WebConfig.addCGT does: the working folder, then the source's homepath
                        File file = new File(path);
                        if(!file.exists() && !file.isAbsolute())
                            file = new File(((Element)s).getChildTextTrim("homepath"), path);
                        // The contains check keeps an archive from being listed twice when it has
                        // several matching cgtpath elements.
                        if((path.equals(cgtpath) || file.getCanonicalPath().equals(canonical)) && !found.contains(a))
                            found.add((Element)a);
                    }
                }
            }
        }
        return found;
    }

    // riscrive il file di configurazione
    private void writeConfig(Element root) {
        XMLDocument xml = new XMLDocument();
        xml.setRoot(root);
        // Overwrites the configuration file at its original path, encoded as UTF-8.
        xml.writeFile(configFile.getPath(), "UTF-8");
    }

    /**
     * Same order as getIndexes, which lets main pair each archive with its index by position.
     */
    public List getArchives() {
        return config.getArchives();
    }

    /**
     * Metodo principale.
     * @param args argomenti a riga di comando, nell'ordine:<br>
     * <ul>
     * <li>path.......file di configurazione
     * </ul>
     * */
    public static void main(String [] args) {

        // Options are stripped out, so args[0] is the first positional argument, the configuration
        // path.
        args = getCommandLineOptions(args);

        try {

            if (args.length>0) {

                // Registered before any work, and main's finally sets keepC_on, so the interrupt
                // message appears only when the JVM stops before main ends.
                Runtime.getRuntime().addShutdownHook(new RunWhenShuttingDown());

                WebMonitor wm = new WebMonitor(args[0]);

                wm.checkIndexes();

                WebDateLogging.open();

                // Identity comparison works because the option map stores only the Boolean.TRUE
                // and Boolean.FALSE constants.
                if(optionValues.get("UPDATE")==Boolean.TRUE) {
                    wm.updateIndexes();
                    try {
                    	 // Polls every 2 s and counts terminated threads. Each round reprints the
                    	 // date log of every thread already finished, and the loop breaks once all
                    	 // have terminated. An empty thread list skips the loop entirely.
                    	 while (threads.size()>0) {
                     		 int terminated = 0;
                     		 for(Thread t: threads) {
                     			 if(t!=null && t.getState().name().equalsIgnoreCase("TERMINATED")) {
                     				 terminated++;
                     				 System.err.println(">> DateLog: "+t.getName()+" "+WebDateLogging.getValues(t.getName()));
                     			 }
                     		 }
                     		 if(terminated>=threads.size())
                     			 break;
                     		 Thread.sleep(2000);
                     	 }
                    } catch (Exception e) {
                    	System.err.println("# ERROR! Indexing doesn't complete correctly.");
                        e.printStackTrace();
                    }
                    // getFoundErrors is read statically, so it reflects errors counted across all
                    // indexes.
                    if(WebIndex.getFoundErrors()>0)
                   	 System.err.println("# ERROR! Indexing doesn't complete correctly ("+WebIndex.getFoundErrors()+").");
                }

                // Add, delete and the two listings exclude each other in this priority. Add also
                // needs -xml, otherwise nothing is changed.
                if(optionValues.get("ADD")!=null) {
                    if(optionValues.get("OUTXML")!=null) {
                        wm.addArchive((String)optionValues.get("SOURCE"), (String)optionValues.get("ADD"), (String)optionValues.get("OUTXML"));
                    }
                }
                else if(optionValues.get("DELETE")!=null) {
                    wm.delArchive((String)optionValues.get("DELETE"));
                }
                else if(optionValues.get("LISTOF")!=Boolean.FALSE) {
                    WebIndex [] indexes = wm.getIndexes();
                    List was=wm.getArchives();
                    for(int i=0; i<was.size(); i++) {
                        WebArchive arch = (WebArchive)was.get(i);
                        // Each row pairs archive i with indexes[i]. getDocCounter and getStatus
                        // reopen the catalogs and check file times for every row.
                        System.out.println("["+arch.getLang()+"] \t"+indexes[i].size()+" docs \t"+arch.getSource()+" - "+arch.getName()+" (last update: "+arch.getArchiveLastModified()+", down docs: "+arch.getDocCounter()+", status: "+arch.getStatus()+")");
                    }
                }
                else if(optionValues.get("LISTOFALL")!=Boolean.FALSE) {
                    WebIndex [] indexes = wm.getIndexes();
                    List was=wm.getArchives();
                    for(int i=0; i<was.size(); i++) {
                        // The full WebArchive report, followed by the number of documents in its
                        // index.
                        System.out.println(was.get(i)+"\n# INDEXED DOCS: "+indexes[i].size()+"\n");
                    }
                }

                WebDateLogging.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Marks a normal end so the shutdown hook stays silent.
            keepC_on = true;       
        }
    }

    // USAGE
    private static void Usage(boolean showcmd) {
        if(showcmd)
            System.err.println("Usage: java -cp \"./lib/webdownload.jar\" fbk.hlt.web.monitor.WebMonitor [OPTION] <FILE.xml>");
        System.err.println("\n"
                +" -h\t\t show this help;\n"
                +" -v \t\t verbose;\n"
                +" -l \t\t show the list of archives;\n"
                +" -update\t update indexes;\n"
                +" -s SOURCE\t add info about source;\n"
                +" -a FILE\t add an archive of the list;\n"
                +" -xml FILE\t specify the export xml file;\n"
                +" -d FILE\t delete an archive from the list;\n"
        );
        System.err.flush();
        // Every call ends the process with status 0, so the option parser never continues past a
        // help request.
        System.exit(0);
    }

    // ARGOMENTI
    public static String[] getCommandLineOptions(String[] args) {
        // No arguments print the full usage and exit.
        if (args.length<=0) Usage(true);
        else {
            // Defaults are set so the flags compare by identity against the Boolean constants and
            // value options read as null when absent.
            optionValues = new HashMap ();
            optionValues.put("VERBOSE",Boolean.FALSE);
            optionValues.put("UPDATE",Boolean.FALSE);
            optionValues.put("LISTOF",Boolean.FALSE);
            optionValues.put("LISTOFALL",Boolean.FALSE);
            optionValues.put("ADD",null);
            optionValues.put("SOURCE",null);
            optionValues.put("OUTXML",null);
            optionValues.put("DELETE",null);
            Vector arg = new Vector();
            try{
                for(int i=0; i<args.length; i++) {
                    if (isOption(args[i])) {
                        // Usage exits, so the following check is only reached for other options.
                        if (args[i].equals("-h")) Usage(true);
                        if (args[i].equals("-ho")) Usage(false);
                        else if(args[i].equals("-v")) optionValues.put("VERBOSE",Boolean.TRUE);
                        else if(args[i].equals("-l")) optionValues.put("LISTOF",Boolean.TRUE);
                        else if(args[i].equals("-la")) optionValues.put("LISTOFALL",Boolean.TRUE);
                        else if(args[i].equals("-update")) optionValues.put("UPDATE",Boolean.TRUE);
                        else if(args[i].equals("-a")) optionValues.put("ADD",args[++i]);
                        else if(args[i].equals("-s")) optionValues.put("SOURCE",args[++i]);
                        else if(args[i].equals("-xml")) optionValues.put("OUTXML",args[++i]);
                        else if(args[i].equals("-d")) optionValues.put("DELETE",args[++i]);
                        else {
                            System.err.println(" illegal option: " + args[i]);
                            Usage(false);
                        }
                    } else arg.add(args[i]);
                }
                // Only the positional arguments are returned, in their original order.
                args = (String[])arg.toArray(new String[0]);
            } catch (Exception e) {
                System.err.println("illegal option: (" + e.getMessage() + ")\nusage:");
                Usage(false);
            }
        }
        return args;
    }
    private static boolean isOption(String opt) {
        // A lone "-" or an empty string is not an option and is kept as a positional argument.
        if (opt == null || opt.length() <= 1 || opt.charAt(0) != '-') return false;
        return true;
    }

    /**
     * Gestisce la pressione del tasto di cancel comandi da terminale forzatamente
     * */
    public static class RunWhenShuttingDown extends Thread {

        public void run() {
            System.out.flush();
            System.err.flush();
            // keepC_on is still false when the JVM stops before main's finally runs. That includes
            // System.exit calls in Usage or the constructor, so they print the interrupt message
            // too, after a 1 s pause.
            if(!keepC_on) {
                try {
                    System.out.flush();
                    System.err.flush();
                    Thread.sleep(1000);
                    System.err.println("\n\n## Ctrl-C caught by user! Shutting down...\n");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
