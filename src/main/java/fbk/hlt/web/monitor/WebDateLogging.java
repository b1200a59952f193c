/*
 * Keeps one static AssociationSetCounter, stored as webdates.asc in WebMonitor's index directory,
 * that links keys to value sets. add and getValues print failures instead of throwing them. It
 * opens once: loading the class runs the eager singleton's constructor, which calls open, and
 * later open calls stop at the null check.
 */
package fbk.hlt.web.monitor;

import fbk.hlt.utility.archive.AssociationSetCounter;

import java.io.File;
import java.util.List;

public class WebDateLogging {

    private static AssociationSetCounter webdateasc = null;
    private static WebDateLogging ourInstance = new WebDateLogging();

    public static WebDateLogging getInstance() {
        return ourInstance;
    }

    public static void add(String key, String value) {
        try {
            webdateasc.add(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List getValues(String key) {
        try {
            return webdateasc.getLinkedItems(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void open() {

        if(webdateasc!=null) return;

        try {
            // The index directory comes from the WebMonitor constructor, so WebMonitor.main calls
            // open only after building the monitor.
            String path = WebMonitor.getIndexDir()+File.separator+"webdates.asc";
            System.err.println("# Opening monitoring dates... "+path);      
            webdateasc = new AssociationSetCounter(path);
        } catch(Exception e) {
            System.out.println("# ERROR! Monitoring date failed.");
            // A failed open ends the process with status 0.
            System.exit(0);
        }
    }

    private WebDateLogging() {

        open();
    }

    public static void close() {
        System.err.println("Monitoring dates: "+webdateasc.size());
        webdateasc.close();
    }

   
}
