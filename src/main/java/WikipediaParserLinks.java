/*
 * Parses a Wikipedia article's HTML with Jericho and fills a map with an abstract, an image and,
 * where found, a category (person, location, organization or event) and coordinates. The category
 * comes from the matching DBpedia page when that page lines up with the article, and otherwise
 * from link heuristics on the article itself. Each wiki link in the article is then classified the
 * same way, with results cached in two host-named stores across runs, and one text line per link
 * is appended to the content field. getBody(String) returns that field, so it only has data after
 * getHeader ran on the same instance.
 */
import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.utility.archive.SetFile;
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPage;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Extract the main body (and some other features) on a Wikipedia page.
 *
 */
public class WikipediaParserLinks {
    /**
     * One crawler instance does every fetch and also resolves relative hrefs against the page url.
     */
    private WebCrawler   webcrawler   = new WebCrawler();
    private String   url         = null;
    /**
     * Reset by each getHeader call and grown by one line per accepted link; getBody(String)
     * returns it unchanged.
     */
    private String   content     = null;
    HashMap          rmTagList = new HashMap();
    /**
     * Milliseconds slept after each uncached link lookup: with 2000, a page with 30 uncached links
     * spends at least 60 seconds sleeping.
     */
    private int      WAIT = 2000;


    /**
     * Get the header values of a page.
     *
     * @param wsite  the page url
     * @param s      string to parse
     * 
     * @return HashMap of values
     * <br>- image
     */
    public Map getHeader(String wsite, String s) {

        // getHeader(String) reads url to build the DBpedia address, name the store files and
        // resolve links, so it must be set before parsing.
        this.url = wsite;

        return getHeader(s);
    }



    /**
     * Return the body of a Wikipedia page.
     *
     * @param wsite   the page url
     * @param s       string to parse
     * 
     * @return the  body p
     */
    public String getBody(String wsite, String s) {

        // getBody(String) ignores url and only returns the content built by the last getHeader
        // call.
        this.url = wsite;

        return getBody(s);
    }

    /**
     * Get the header values of a page.
     *
     * @param html string to parse
     * @return HashMap values
     *          <br>- "image" - the image url
     *          <br>- "category" - the category (one of location, person, organization, event)
     *          <br>- "geocoordinates"
     */
    public Map getHeader(String html) {
        // Both stores are opened inside the try so the finally block can close whichever of them
        // was opened.
        CatalogOfGzippedTexts cgt = null;
        SetFile        urlNotFound = null;
        Source         source = null;
        Element        el  = null;
        String         attr = null, cat = null;
        List           els = null;
        URL            urlhref   = null;
        WebPage        webpage   = null;

        // content is cleared before the null check, so a null page also leaves getBody returning
        // an empty string.
        content  = "";
        if (html == null)
            return null;

        // Insertion order is kept, so keys come out as abstract, image, category, geocoordinates
        // when all are present.
        LinkedHashMap  mapValues = new LinkedHashMap();

        source = new Source(html);

        els = source.getAllElements("p");
        if (els != null) {
            for (int i = 0; i < els.size(); i++) {
                el = (Element) els.get(i);
                String txt = el.getTextExtractor().toString();
                // The first paragraph with more than 90 characters of text and no triple opening
                // brace becomes the abstract; an 80-character paragraph is skipped.
                if (! txt.contains("{{{") && txt.length() > 90) {
                    mapValues.put("abstract", el.getTextExtractor().toString());
                    break;
                }
            }
        }


        els = source.getAllElements("img");
        if (els != null && els.size() > 0) {

            for (int i = 0; i < els.size(); i++) {
                el = (Element) els.get(i);
                attr = el.getAttributeValue("height");
                // A non-numeric height such as "50px" throws NumberFormatException here, outside
                // the try, and so leaves getHeader.
                if (attr != null && Integer.parseInt(attr) > 40) {
                    String src = el.getAttributeValue("src");
                    mapValues.put("image", src);
                    // Every image taller than 40 overwrites "image", and the scan stops at the
                    // first non-PNG or at a PNG taller than 200: a 60-high PNG followed by a
                    // 100-high JPEG leaves the JPEG.
                    if (! src.toLowerCase().endsWith(".png") || Integer.parseInt(attr) > 200)
                        break;
                }
            }
        }


        /* get heuristics */
        try {
            System.out.println("# "+url);
            // A null or malformed url throws here into the catch, leaving only the abstract and
            // image in the map.
            urlhref = new URL(url);
            // The cache file is named from the host, e.g. host it.wikipedia.org gives
            // it.wikipedia.org-category.cgt in the working directory, so every article from one
            // host shares it.
            cgt = new CatalogOfGzippedTexts(urlhref.getHost() + "-category.cgt", "rw");

            // Holds links whose lookup already failed, so later runs skip them without fetching.
            urlNotFound = new SetFile(urlhref.getHost() + "-notfound.set");

            /* get from dbpedia first */
            webpage = webcrawler.getPage(new URL("http://dbpedia.org/page/" + url.replaceAll(".+/wiki/", "")));
            if (webpage != null && webpage.getBytes() != null) {

                Source source2 = new Source(new String(webpage.getBytes()));
                // The DBpedia page is used only if it points back to this same article; the greedy
                // pattern above keeps the text after the last "/wiki/", e.g. ".../wiki/Trento"
                // looks up "Trento".
                if (isRightAlignment(source2, url)) {
                    cat = getDBPediaCategory(source2);
                    if (cat.length() > 0)
                        mapValues.put("category", cat);

                    // cat is reused for the coordinates string, so after this step it no longer
                    // holds the category.
                    if (cat.contains("location")) {
                        cat = getDBPediaCoordinates(source2);
                        if (cat.length() > 0)
                        mapValues.put("geocoordinates", cat);
                    }
                }
            }

            // Only reached with cat still null, i.e. when the DBpedia page was missing or not
            // aligned; an aligned page with no recognised type sets cat to "" and skips these
            // heuristics.
            if (cat == null) {
                cat = getCategory(source);
                if (cat.length() > 0)
                    mapValues.put("category", cat);

                if (cat.contains("location")) {
                    cat = getCoordinates(source);
                    if (cat.length() > 0)
                        mapValues.put("geocoordinates", cat);
                }
            }

            els = source.getAllElements("a");
            if (els != null) {
                for (int i = 0; i < els.size(); i++) {
                    el = (Element) els.get(i);
                    attr = el.getAttributeValue("href");
                    if (attr != null) {
                        /* wiki link  */
                        String href = webcrawler.normalizeURL(attr, url);
                        // A link is kept when it resolves into this host's wiki path, its title
                        // has no ':', '|', '#', '=' or '?', and it does not contain "(disambigua";
                        // this drops namespaced pages, anchors and queries.
                        if (href != null && !href.contains("(disambigua") && href.matches(".*"+urlhref.getHost()+".+wiki/[^:|#|=|\\?]+")) {

                            // Cleared per link, so a link listed in urlNotFound is written with an
                            // empty category.
                            cat = "";
                            /* get details from links */
                            if (urlNotFound.get(href) == null) {

                                if (! cgt.contains(href)) {
                                    System.err.print(" => " + href);
                                    // founddb records whether the bytes came from DBpedia; when
                                    // DBpedia returns nothing the Wikipedia page itself is fetched
                                    // instead.
                                    boolean founddb = true;
                                    webpage = webcrawler.getPage(new URL("http://dbpedia.org/page/" + href.replaceAll(".+/wiki/", "")));
                                    if (webpage == null || webpage.getBytes() == null) {
                                        founddb = false;
                                        webpage = webcrawler.getPage(new URL(href));
                                    }
                                    // Sleeps after every uncached fetch, successful or not; an
                                    // InterruptedException lands in the catch and ends the whole
                                    // link loop.
                                    Thread.sleep(WAIT);
                                    if (webpage != null && webpage.getBytes() != null) {
                                        Source source2 = new Source(new String(webpage.getBytes()));

                                        if (source2 != null) {
                                            // A DBpedia page that fails the alignment check still
                                            // goes to the Wikipedia heuristics, which then scan
                                            // that DBpedia HTML.
                                            if (founddb && isRightAlignment(source2, href)) {
                                                // Cached value format is category, tab, coordinates,
                                                // e.g. "location\t46.07,11.12"; either part may be
                                                // empty.
                                                cat =  getDBPediaCategory(source2) + "\t"+ getDBPediaCoordinates(source2);
                                            } else {
                                                cat =  getCategory(source2) + "\t"+ getCoordinates(source2);
                                            }
                                            cgt.add(href, cat.getBytes());
                                            System.err.println(" ...SAVED");
                                        } else {
                                            urlNotFound.put(href, "0");
                                            System.err.println(" ...NOTFOUND");
                                        }
                                    } else {
                                        // A failed fetch is stored with value "0" so the link is
                                        // skipped on this and later runs.
                                        urlNotFound.put(href, "0");
                                        System.err.println(" ...NOTFOUND");
                                    }

                                } else {
                                    // Cache hit: the stored "category\tcoordinates" text is reused
                                    // with no network access and no sleep.
                                    cat =  cgt.getEncodedText(href);
                                }

                            }
                            // Line format is link text, tab, href, tab, cat; since cat may itself
                            // contain a tab, a line has three or four fields, e.g.
                            // "Trento<TAB>href<TAB>location<TAB>46.07,11.12".
                            content += el.getTextExtractor().toString() + "\t" + href + "\t" + cat + "\n";

                        }
                    }
                }
            }

        } catch (Exception e) {
            // The map is still returned with whatever was gathered, and content keeps the lines
            // written before the failure.
            e.printStackTrace();
        } finally {
            // The stores are closed also when the loop stops on an exception.
            if (cgt != null)
                cgt.close();
            if (urlNotFound != null)
                urlNotFound.close();
        }


        return mapValues;
    }

    /**
     * Extract messy coordinates from dbpedia.
     *
     * @param source - webpage parsed
     * @return the coordinates in the form: 46.999841,11.104511
     */
    private String getDBPediaCoordinates(Source source) {
        // Returns the text of the first span whose property is georss:point with each whitespace
        // character turned into a comma, e.g. "46.99 11.10" becomes "46.99,11.10"; returns "" when
        // there is none.
        String         coords = "";
        List           els = source.getAllElements("span");

        if (els != null) {
            for (int i = 0; i < els.size(); i++) {
                Element el = (Element) els.get(i);
                String attr = el.getAttributeValue("property");
                if (attr != null) {

                    if (attr.equalsIgnoreCase("georss:point")) {
                        return el.getTextExtractor().toString().replaceAll("\\s", ",");
                    }
                }
            }
        }

        return coords;
    }

    /**
     * True when some anchor with rev foaf:primaryTopic or foaf:page has an href ending in "/" plus
     * the last path segment of href; such an anchor without an href throws NullPointerException.
     */
    private boolean isRightAlignment(Source source, String href) {

        // The greedy pattern strips everything up to the last slash, so ".../wiki/Trento" becomes
        // "Trento".
        href = href.replaceAll(".+/", "").trim();
        List           els = source.getAllElements("a");
        if (els != null) {
            for (int i = 0; i < els.size(); i++) {
                Element el = (Element) els.get(i);
                String attr = el.getAttributeValue("rev");
                if (attr != null &&
                        (attr.equalsIgnoreCase("foaf:primaryTopic") || attr.equalsIgnoreCase("foaf:page")) &&
                        el.getAttributeValue("href").endsWith("/"+href))
                    return true;
            }
        }
        return false;
    }

    /**
     * Extract coordinates from wikipedia html page.
     *
     * @param source - webpage parsed
     * @return the coordinates in the form: 46.999841,11.104511
     */
    private String getCoordinates(Source source) {
        String         coords = "";
        List           els = source.getAllElements("span");

        if (els != null) {
            for (int i = 0; i < els.size(); i++) {
                Element el = (Element) els.get(i);
                String attr = el.getAttributeValue("class");
                if (attr != null) {
                    if (attr.equalsIgnoreCase("geo")) {
                        // Only the first span with class geo counts; "46.99; 11.10" becomes
                        // "46.99,11.10".
                        return el.getTextExtractor().toString().replaceAll(";\\s*", ",");
                    }
                }
            }
        }

        return coords;
    }

    /**
     * Extract the category from the dbpedia html page (parsed with jericho).
     *
     * @param source page
     * @return the category. Can be one of:<br>
     * {@code person} | {@code location} | {@code organization} | {@code event}
     */
    private String getDBPediaCategory(Source source) {
        // The first anchor in document order that matches any rule decides the result, so a page
        // listing both Person and Place types returns whichever link comes first.
        List           els = source.getAllElements("a");

        if (els != null) {
            for (int i = 0; i < els.size(); i++) {
                Element el = (Element) els.get(i);
                String attr = el.getAttributeValue("href");
                if (attr != null) {

                    if (attr.equalsIgnoreCase("http://dbpedia.org/ontology/Person") || attr.contains("yago/Person")) {
                        return "person";
                    } else if (attr.equalsIgnoreCase("http://dbpedia.org/ontology/Place") ||
                            attr.contains("geonames.org/") &&
                            el.getAttributeValue("rel") != null && el.getAttributeValue("rel").equalsIgnoreCase("owl:sameAs")) {
                        return "location";
                    } else if (attr.equalsIgnoreCase("http://dbpedia.org/ontology/Company") ||
                            attr.equalsIgnoreCase("http://dbpedia.org/ontology/Organisation")) {
                        return "organization";
                    } else if (attr.equalsIgnoreCase("http://dbpedia.org/ontology/Event")) {
                        return "event";
                    }


                }
            }
        }

        return "";
    }


    /**
     * Extract the category from the wikipedia html page (parsed with jericho)
     *
     * @param source page
     * @return the category. Can be one of:<br>
     * {@code person} | {@code location} | {@code organization}
     */
    private String getCategory(Source source) {
        // Labels are collected as space-separated words, each added at most once, so a page can
        // yield "person location"; the leading space is removed by the final trim.
        String         cat =  "";
        List           els = source.getAllElements("a");

        if (els != null) {
            for (int i = 0; i < els.size(); i++) {
                Element el = (Element) els.get(i);
                String attr = el.getAttributeValue("href");
                if (attr != null) {
                    // Lower-casing makes every test case-insensitive, and the type suffix taken
                    // below is lower-case too.
                    attr = attr.toLowerCase();
                    /* type of object heuristics */
                    if (! cat.contains("person") && (
                            attr.contains("wiki/wikipedia:persondata") ||
                            attr.contains("wiki/personendatei") ||
                            attr.contains("wiki/portale:biografie") ||
                            attr.contains("categoria:biobot") ||
                            attr.contains("#persone") ||
                            attr.contains("#onomastico") ||
                            attr.contains("#galleria_persone") ||
                            attr.contains("#santi"))) {
                        cat += " person";
                    } else if (! cat.contains("location") && (
                            attr.contains("wiki/coordinate_geografiche") ||
                            attr.contains("wiki/geographic_coordinate") ||
                            attr.contains("#geografia") ||
                            attr.contains("#geography"))) {
                        cat += " location";
                    } else if (! cat.contains("organization") && (
                            attr.contains("wiki/types_of_businnes_entity") ||
                            attr.contains("wiki/portale:aziend") ||
                            attr.contains("wiki/impresa") ||
                            attr.contains("wiki/progetto:aziend"))) {
                        cat += " organization";
                    } else if (attr.contains("geohack") && cat.endsWith("location") && attr.contains("type:")) {
                        // The greedy pattern removes everything up to the last "type:", and the
                        // next step cuts from the first "(" on.
                        String type = attr.replaceFirst(".*type:", "");
                        if (type.length() > 0)
                            cat += "/" + type.replaceFirst("\\(.+", "");
                    }
                }
            }
        }

        return cat.trim();
    }


    /**
     * Extract all the text of a page.
     * Links are managed in getHeader (cause they are added at the end).
     *
     * @param html    string to parse
     * 
     * @return the body
     */
    public String getBody(String html) {

        return content;
    }

}
