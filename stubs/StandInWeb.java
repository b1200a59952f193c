/*
 * Stand-in web: it stands in for the outside hosts that these machines can't reach, for the jobs
 * that call them. Every answer is computed from the request; nothing is stored or canned.
 *   - Google search result pages (www.google.*\/search): result links and next-page links (&start=)
 *     made from the query words; the result pages themselves live on hosts www.WORD.example.
 *   - The AJAX Translate and language-detection services of google-api-translate-java
 *     (ajax.googleapis.com): JSON in the shape that library reads, built from the request's texts
 *     and languages. A "translation" is the text behind a [FROM-TO] tag; the language is guessed
 *     from common words (stand-in rule, below).
 *   - The translate web page (translate.google.com, parameters sl, tl, text): <span id="result_box">.
 *   - YouTube watch pages, transcript track lists and tracks (www.youtube.com) and video streams
 *     (*.googlevideo.com/videoplayback): title, description, keywords, stream URL and bytes built
 *     from the video id and the format number (itag).
 *   - dbpedia.org/page/NAME pages in the shape WikipediaParserLinks reads: the type is picked by
 *     the length of NAME (0 person, 1 place with a georss:point, 2 organisation, 3 event, mod 4).
 *   - The Graph API of facebook4j over HTTPS (posts and comments of the page or post asked for),
 *     with a key pair and a trust store made with keytool at start. The sign-in part is a plain
 *     stand-in: only the placeholder token that main.Facebook sends is accepted.
 * The http hosts are reached as a proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=HTTP_PORT),
 * facebook4j through -Dfacebook4j.restBaseURL=https://127.0.0.1:HTTPS_PORT/ and
 * -Djavax.net.ssl.trustStore=TRUST (printed at start).
 * Start: java stubs/StandInWeb.java HTTP_PORT [HTTPS_PORT]   (0 picks a free port; the first line
 * printed is "StandInWeb http=P https=Q trustStore=FILE").
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInWeb {

    /** The only access token the Graph stand-in accepts: the placeholder main.Facebook sends. */
    static final String TEST_TOKEN = "YOUR_ACCESS_TOKEN";
    static final String PASS = "standin";
    static final int RESULTS_PER_WORD = 6, RESULTS_PER_PAGE = 10;
    static final Map<String, List<String>> COMMON_WORDS = new TreeMap<>(Map.of(
            "en", List.of("the", "and", "is", "of", "to", "you", "in", "with", "this", "are", "now", "a"),
            "it", List.of("il", "di", "che", "e", "un", "per", "non", "sono", "questo", "una", "del", "buon"),
            "de", List.of("der", "die", "das", "und", "ist", "nicht", "ein", "eine", "ich", "zu", "mit"),
            "fr", List.of("le", "les", "et", "est", "une", "des", "je", "pas", "du", "avec", "bonjour"),
            "es", List.of("el", "los", "las", "y", "es", "que", "por", "con", "una", "hola")));

    public static void main(String[] args) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(args[0])), 0);
        http.createContext("/", ex -> handle(ex, false));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, args.length > 1 ? Integer.parseInt(args[1]) : 0), 0);
        https.createContext("/", ex -> handle(ex, true));
        File dir = new File(System.getProperty("java.io.tmpdir"), "standin-web-" + https.getAddress().getPort());
        File keys = new File(dir, "keys.p12"), cert = new File(dir, "cert.pem"), trust = new File(dir, "trust.jks");
        for (File f : new File[] {dir, keys, cert, trust}) {
            f.delete();
            f.deleteOnExit();
        }
        dir.mkdirs();
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=127.0.0.1", "-validity", "30",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore", trust.getPath(),
                "-storetype", "JKS", "-storepass", PASS);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.start();
        https.start();
        System.out.println("StandInWeb http=" + http.getAddress().getPort() + " https=" + https.getAddress().getPort()
                + " trustStore=" + trust.getPath());
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + cmd);
    }

    static void handle(HttpExchange ex, boolean graph) {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            String path = uri.getPath();
            String form = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.length() > 0) form += "&" + body;
            List<String[]> params = new ArrayList<>();
            for (String kv : form.split("&"))
                if (kv.length() > 0)
                    params.add(new String[]{URLDecoder.decode(kv.replaceFirst("=.*", ""), "UTF-8"),
                            kv.contains("=") ? URLDecoder.decode(kv.replaceFirst("^[^=]*=", ""), "UTF-8") : ""});
            System.err.println(ex.getRequestMethod() + " " + (graph ? "graph " : "") + uri);
            if (graph) graph(ex, uri.toString().replaceFirst("\\?.*", ""), params);
            else if (host.equals("ajax.googleapis.com") && path.endsWith("/translate")) ajaxTranslate(ex, params);
            else if (host.equals("ajax.googleapis.com") && path.endsWith("/detect")) {
                String text = get(params, "q"), lang = detect(text);
                int hits = hits(text, lang), words = Math.max(1, text.trim().split("\\s+").length);
                reply(ex, 200, "text/javascript; charset=UTF-8", answer("{\"language\":\"" + lang + "\",\"isReliable\":"
                        + (hits >= 2) + ",\"confidence\":" + ((double) hits / words) + "}"));
            } else if (host.equals("translate.google.com"))
                reply(ex, 200, "text/html; charset=UTF-8", "<html><head><title>Translate</title></head><body><div id=\"gt-res\">"
                        + "<span id=\"result_box\" class=\"short_text\"><span>" + html(translate(get(params, "text"), get(params, "sl"), get(params, "tl")))
                        + "</span></span></div></body></html>");
            else if (host.matches("www\\.google\\.[a-z.]+") && path.equals("/search")) search(ex, params);
            else if (host.matches("www\\.[a-z0-9-]+\\.example")) {
                String word = host.split("\\.")[1];
                reply(ex, 200, "text/html; charset=UTF-8", "<html><head><title>" + word + " " + path.substring(1) + "</title></head><body><h1>"
                        + word + "</h1><p>This page about " + word + " stands at " + path + ".</p></body></html>");
            } else if (host.endsWith("youtube.com") && path.equals("/watch")) watch(ex, get(params, "v"));
            else if (host.endsWith("youtube.com") && path.equals("/api/timedtext")) timedtext(ex, params);
            else if (host.endsWith(".googlevideo.com") && path.equals("/videoplayback")) {
                String id = get(params, "id");
                int itag = Integer.parseInt(get(params, "itag"));
                byte[] head = (itag == 5 || itag == 34 || itag == 35 ? "FLV\1\5" : "\0\0\0\30ftypmp42").getBytes(StandardCharsets.ISO_8859_1);
                byte[] video = Arrays.copyOf(head, 4096);
                // Unlike a real video stream, the body is always 4096 bytes: an FLV header for
                // itag 5, 34 or 35, otherwise another fixed header, then filler computed from the
                // id and itag.
                for (int i = head.length; i < video.length; i++) video[i] = (byte) (id.hashCode() * 31 + i * itag);
                reply(ex, 200, itag == 5 || itag == 34 || itag == 35 ? "video/x-flv" : "video/mp4", video);
            } else if (host.equals("dbpedia.org") && path.startsWith("/page/")) dbpedia(ex, uri.getRawPath().substring(6));
            else reply(ex, 404, "text/plain", "The stand-in web has no " + host + path);
        } catch (Exception e) {
            e.printStackTrace();
            try { reply(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
        }
    }

    static String get(List<String[]> params, String name) {
        for (String[] p : params) if (p[0].equals(name)) return p[1];
        return "";
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws Exception {
        reply(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The language whose common words the text holds most ("" for none). */
    static String detect(String text) {
        String best = "";
        for (String lang : COMMON_WORDS.keySet())
            if (hits(text, lang) > (best.isEmpty() ? 0 : hits(text, best))) best = lang;
        return best;
    }

    static int hits(String text, String lang) {
        int n = 0;
        for (String w : text.toLowerCase().split("[^\\p{L}]+"))
            if (COMMON_WORDS.getOrDefault(lang, List.of()).contains(w)) n++;
        return n;
    }

    static String translate(String text, String from, String to) {
        if (text.trim().isEmpty()) return "";
        // Unlike the Translate service, nothing is translated. The trimmed text comes back behind
        // a tag made of the source code (guessed when empty or auto) and the target code.
        return "[" + (from.isEmpty() || from.equals("auto") ? detect(text) : from) + "-" + to + "] " + text.trim();
    }

    /** POST v=1.0&langpair=FROM|TO&q=TEXT, repeated for each text: one answer, or an array of them. */
    static void ajaxTranslate(HttpExchange ex, List<String[]> params) throws Exception {
        List<String> texts = new ArrayList<>();
        String pair = "";
        for (String[] p : params)
            if (p[0].equals("langpair")) pair = p[1];
            else if (p[0].equals("q")) {
                String[] langs = (pair + "|").split("\\|", -1);
                texts.add("{\"translatedText\":" + json(translate(p[1], langs[0], langs[1])) + "}");
            }
        if (texts.size() != 1) texts.replaceAll(StandInWeb::answer);
        reply(ex, 200, "text/javascript; charset=UTF-8", answer(texts.size() == 1 ? texts.get(0) : "[" + String.join(",", texts) + "]"));
    }

    /** The envelope of every Translate and detection answer. */
    static String answer(String data) {
        return "{\"responseData\": " + data + ", \"responseDetails\": null, \"responseStatus\": 200}";
    }

    static void search(HttpExchange ex, List<String[]> params) throws Exception {
        String query = get(params, "q");
        String[] words = query.toLowerCase().replaceAll("[^a-z0-9 ]", "").trim().split("\\s+");
        int start = get(params, "start").isEmpty() ? 0 : Integer.parseInt(get(params, "start"));
        int total = words.length * RESULTS_PER_WORD;
        StringBuilder page = new StringBuilder("<html><head><title>" + html(query) + " - Search</title></head><body><div id=\"ires\"><ol>\n");
        for (int i = start; i < Math.min(total, start + RESULTS_PER_PAGE); i++) {
            String word = words[i % words.length], link = "http://www." + word + ".example/" + (i + 1) + ".html";
            page.append("<li class=\"g\"><h3 class=\"r\"><a href=\"/url?q=").append(URLEncoder.encode(link, "UTF-8"))
                    .append("&amp;sa=U&amp;ei=").append(i).append("\">Result ").append(i + 1).append(" for ").append(html(word))
                    .append("</a></h3></li>\n");
        }
        page.append("</ol></div><table id=\"nav\"><tr>");
        for (int next = start + RESULTS_PER_PAGE; next < total; next += RESULTS_PER_PAGE)
            page.append("<td><a href=\"/search?q=").append(URLEncoder.encode(query, "UTF-8")).append("&amp;start=").append(next)
                    .append("&amp;sa=N\">").append(next / RESULTS_PER_PAGE + 1).append("</a></td>");
        reply(ex, 200, "text/html; charset=UTF-8", page.append("</tr></table></body></html>").toString());
    }

    /** One line per field, in the lines main.YouTubeVideo reads; URLs escaped as in the page's script. */
    static void watch(HttpExchange ex, String id) throws Exception {
        String stream = "http://r1---sn-standin.googlevideo.com/generate_204?id=" + id + "&itag=5&ip=127.0.0.1";
        String tts = "http://www.youtube.com/api/timedtext?v=" + id + "&key=yttt1";
        String words = String.join(", ", id.split("[-_]"));
        reply(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head>\n"
                + "<meta name=\"title\" content=\"Video " + id + "\">\n"
                + "<meta name=\"description\" content=\"A video of " + id.length() + " characters: " + words + "\">\n"
                + "<meta name=\"keywords\" content=\"" + words + ", " + id.toLowerCase() + "\">\n"
                + "</head><body>\n"
                + "<script>yt.www.watch.ytdns.ping(\"" + jsEscape(stream) + "\");</script>\n"
                + "<script>var yt_config = {'TTS_URL': \"" + jsEscape(tts) + "\"};</script>\n"
                + "</body></html>\n");
    }

    static String jsEscape(String url) {
        return url.replace("/", "\\/").replace("&", "\\u0026");
    }

    /** type=list: the tracks of video v (en, and it made by speech recognition); type=track: its text. */
    static void timedtext(HttpExchange ex, List<String[]> params) throws Exception {
        String id = get(params, "v");
        if (get(params, "type").equals("list"))
            reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><transcript_list docid=\"" + id + "\">"
                    + "<track id=\"0\" name=\"\" lang_code=\"en\" lang_original=\"English\" lang_default=\"true\"/>"
                    + "<track id=\"1\" name=\"\" lang_code=\"it\" lang_original=\"Italiano\" kind=\"asr\"/></transcript_list>");
        else
            reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><transcript>"
                    + "<text start=\"0\" dur=\"2.5\">" + get(params, "lang") + " transcript of " + id + "</text>"
                    + "<text start=\"2.5\" dur=\"2.5\">" + (get(params, "kind").isEmpty() ? "written" : get(params, "kind")) + "</text></transcript>");
    }

    static void dbpedia(HttpExchange ex, String name) throws Exception {
        String[] types = {"Person", "Place", "Organisation", "Event"};
        int kind = name.length() % 4;
        // Unlike DBpedia, the type depends only on the name's length mod 4. Only places get a
        // point, and its numbers come from the name.
        String point = kind == 1 ? "<span property=\"georss:point\">" + (name.length() * 1.5) + " " + (name.charAt(0) % 90 + 0.25) + "</span>\n" : "";
        reply(ex, 200, "text/html; charset=UTF-8", "<html><head><title>About: " + html(name) + "</title></head><body>\n"
                + "<a rel=\"rdf:type\" href=\"http://dbpedia.org/ontology/" + types[kind] + "\">dbpedia-owl:" + types[kind] + "</a>\n" + point
                + "<a rev=\"foaf:primaryTopic\" href=\"http://en.wikipedia.org/wiki/" + html(name) + "\">" + html(name) + "</a>\n</body></html>");
    }

    /** GET [/VERSION]/ID/posts or /ID/comments (the ID may follow an empty segment). */
    static void graph(HttpExchange ex, String path, List<String[]> params) throws Exception {
        // The real Graph API rejects such placeholder tokens. Here the placeholder is the only
        // token that passes, and any other gets the code 190 error.
        if (!get(params, "access_token").equals(TEST_TOKEN)) {
            reply(ex, 400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
            return;
        }
        String[] parts = path.replaceAll("/+", "/").replaceFirst("^/", "").split("/");
        String edge = parts[parts.length - 1], id = parts.length > 1 ? parts[parts.length - 2] : "";
        StringBuilder data = new StringBuilder();
        // Every page gets the same three posts and every post the same two comments; no paging or
        // other fields are served.
        for (int i = 1; i <= (edge.equals("comments") ? 2 : 3); i++) {
            if (i > 1) data.append(",");
            String time = "\"created_time\":\"2014-01-0" + i + "T10:0" + i + ":00+0000\"";
            if (edge.equals("comments"))
                data.append("{\"id\":\"" + id + "_c" + i + "\",\"from\":{\"id\":\"" + (100 + i) + "\",\"name\":\"Reader " + i + "\"},"
                        + "\"message\":\"Comment " + i + " on " + id + "\"," + time + ",\"like_count\":" + i + "}");
            else
                data.append("{\"id\":\"" + id + "_" + i + "\",\"from\":{\"id\":\"" + id + "\",\"name\":\"" + id + "\"},"
                        + "\"message\":\"Post " + i + " of " + id + "\",\"type\":\"status\"," + time + "," + time.replace("created", "updated") + "}");
        }
        if (!edge.equals("posts") && !edge.equals("comments"))
            reply(ex, 404, "application/json", "{\"error\":{\"message\":\"Unknown path " + path + "\",\"type\":\"OAuthException\",\"code\":2500}}");
        else
            reply(ex, 200, "application/json; charset=UTF-8", "{\"data\":[" + data + "]}");
    }
}
