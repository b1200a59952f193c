package fbk.hlt.web.monitor;

/**
 * Configurazione eccezioni per apertura Web Monitor.
 *
 */
public class WebConfigException extends Exception {

    /**
     * Costruttore.
     * @param msg messaggio
     * */
    public WebConfigException(String msg) {
        // Only the message is kept; WebConfig.init passes the underlying exception's message.
        super(msg);
    }
}
