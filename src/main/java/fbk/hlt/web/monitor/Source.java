package fbk.hlt.web.monitor;

/**
 * Sorgente web della configurazione (elemento source): nome, url e directory di lavoro.
 */
public class Source {

    // nome della sorgente (Es. "sportmediaset.it")
    private String name = null;

    // url della sorgente
    private String url = null;

    // directory dove sono i file della sorgente
    private String path = null;

    public Source(String name, String url, String path) {
        this.name = name;
        this.url = url;
        this.path = path;
    }

    public String toString() {
        return "# SOURCE: "+name+"\n# URL: "+url+"\n# HOMEPATH: "+path;
    }
}
