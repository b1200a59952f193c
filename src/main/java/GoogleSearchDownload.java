/*
 * Command-line crawler that runs one search query, walks the result index pages and stores each
 * linked page in a gzipped text catalog. main checks the language and optional limit, builds the
 * search URL and calls downloadPages. downloadPages fetches an index page, passes each result link
 * to addToArchive and recurses into further index pages found through start= links. All state is
 * static and shared with the shutdown hook, which prints the report once keepC_on is set and a
 * Ctrl-C notice otherwise.
 */
import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.web.WebCrawler;
import fbk.hlt.web.WebPage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class GoogleSearchDownload {

	static final String userAgent = "ExampleBot/1.3 (+http://crawler.example/bot.html)";
	static SimpleDateFormat dfOut = new SimpleDateFormat("yyyyMMdd");
	static SimpleDateFormat tfOut = new SimpleDateFormat("HHmm");
	private static Random generator = new Random();
	/**
	 * Matches the result offset, e.g. "&start=20"; downloadPages appends the whole match to the
	 * base URL.
	 */
	static Pattern startPattern = Pattern.compile("&start=([0-9]+)");

	/**
	 * Index URLs already requested, so pages linking to the same offset are fetched once; searched
	 * linearly.
	 */
	static ArrayList<String> visitedIndexPages = new ArrayList<String>();

	/**
	 * Maximum number of saved pages; any value not above zero means no limit.
	 */
	static int LIMIT_PAGE = -1;
	/**
	 * Upper bound of the random pause before each new index page: 0 to 19999 ms.
	 */
	static int millWaiting = 20000;
	static boolean DEBUG = true;
	/**
	 * Set when a downloadPages call ends or the limit is hit; selects what the shutdown hook
	 * prints.
	 */
	private static boolean keepC_on = false;

	static CatalogOfGzippedTexts cgt;

	static int savedURLs = 0;
	static int followURLs = 0;
	static int googleMissedPageCounter = 0;
	static int googleIndexPageCounter = 0;

	static WebCrawler webcrawler = new WebCrawler();
	static String lang, query, currdate, currtime;

	private static String googleurl = null;

	/**
	 * Language code to search URL prefix; only en and it are accepted, and the encoded query is
	 * appended.
	 */
	private static final Map<String, String> GOOGLE_LANGSITE = getGoogleLanguageSites();

	private static Map<String, String> getGoogleLanguageSites() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("en", "http://www.google.co.uk/search?lr=lang_en&hl=en&q=");

		result.put("it", "http://www.google.it/search?lr=lang_it&hl=it&q=");

		return Collections.unmodifiableMap(result);
	}

	public static void main(String[] args) throws Exception {

		// Needs at least language and query; "-h" or a one-character first argument prints usage
		// and exits with status 0.
		if (args.length < 2 || args[0] == null || args[0].equals("-h")
				|| args[0].length() <= 1) {
			System.out
					.println("Usage: java GoogleSearchDownload -h\n"
							+ "       java GoogleSearchDownload <lang> <query> [NUM]\n"
							+ " - lang\t The value can be it, en;\n"
							+ " - query\t searching words separated by a space;\n"
							+ " - NUM\t specifies how many results per query will be stored");

			System.exit(0);
		}

		// Registered before any work so the hook also runs on the System.exit in addToArchive.
		Runtime.getRuntime().addShutdownHook(new RunWhenShuttingDown());

		if (!GOOGLE_LANGSITE.containsKey(args[0])) {
			System.err.println("ERROR! The available languages are: "
					+ GOOGLE_LANGSITE.keySet());
		} else {
			lang = args[0];
			googleurl = GOOGLE_LANGSITE.get(lang);

			query = args[1];

			currdate = dfOut.format(new Date());
			currtime = tfOut.format(new Date());

			if (args.length > 2)
				if (args[2] != null) {
					// A third argument that is not all digits is ignored, leaving no limit.
					if (args[2].matches("[0-9]+"))
						LIMIT_PAGE = Integer.parseInt(args[2]);
				}

			webcrawler.setUserAgent(userAgent);

			// The catalog file name depends only on the language, so runs for the same language
			// use the same file.
			cgt = new CatalogOfGzippedTexts("googleweb_" + lang + ".cgt", "rw");
			googleurl += URLEncoder.encode(query, "UTF-8");

			downloadPages(googleurl);

			printReport();
		}
	}

	private static void printReport() {
		System.out.println("\n# Google pages: " + googleIndexPageCounter
				+ " downloaded pages (" + googleMissedPageCounter
				+ " were not found)\n# Saved news: " + savedURLs + " (error "
				+ (followURLs - savedURLs) + ") " + "[start time: " + currdate
				+ " " + currtime + ", end time: " + dfOut.format(new Date())
				+ " " + tfOut.format(new Date()) + "]");
	}

	/**
	 * Each further index page is handled by a nested call before the current page's loop
	 * continues, so recursion depth grows by one per page.
	 */
	private static void downloadPages(String url) {

		try {

			WebPage webpage = webcrawler.getPage(new URL(url));

			if (webpage == null) {
				System.out.println("# WARNING! Google page " + url
						+ " is missed.");
				googleMissedPageCounter++;
			} else {
				System.out.println("Google index page " + url + " (size:"
						+ webpage.getBytes().length + ")");
				String html = webpage.getHtml();

				googleIndexPageCounter++;
				url = webpage.getUrl();

				if (url == null) {
					return;
				}

				Source source = new Source(html);
				source.fullSequentialParse();

				// Let's do some extraction
				List<Element> hrefs = source.getAllElements("a");

				if (hrefs != null) {

					for (Element el : hrefs) {

						url = el.getAttributeValue("href");

						if (url == null) {
							continue;
						}

						Element elParent = el.getParentElement();

						String class_attr = elParent
								.getAttributeValue("class");

						// A result is an anchor directly inside an h3 with class r; its href has
						// the form /url?q=T&sa=..., and the two replacements keep only T.
						if (elParent.getName().equalsIgnoreCase("h3")
								&& class_attr != null) {

							// it's a result

							if (class_attr.equals("r")) {

								url = url.replaceFirst("/url\\?q=", "");
								url = url.replaceAll("&sa=.*", "");

								// Only null counts as an error; an empty string means skipped or
								// already saved.
								if (addToArchive(url, el.getTextExtractor().toString()) == null)
									if (DEBUG)
										System.out.println(" ...ERROR!");
								
								continue;
							}
						}

						// Other links with an offset are pagination: "...&start=10&sa=N" becomes
						// googleurl + "&start=10", dropping the link's other parameters.
						if (url.contains("&start=")) {

							// &start=100&sa=N
							Matcher matchnextpos = startPattern.matcher(url);

							if (matchnextpos.find()) {
								// -> &start=100
								url = googleurl + matchnextpos.group(0);

								if (!visitedIndexPages.contains(url)) {
									try {
										Thread.sleep(generator
												.nextInt(millWaiting));
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									visitedIndexPages.add(url);
									downloadPages(url);
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			System.err.println("WARNING! " + e.getMessage());
			e.printStackTrace();

		} finally {
			// Runs even after an exception, so once any index page call has finished the hook
			// prints the report.
			keepC_on = true;
		}
	}

	/**
	 * Add content of a url to the archive
	 * 
	 * @param url
	 *            news url
	 * @param title
	 *            title of the new page
	 * @return the url of the new page
	 */
	private static String addToArchive(String url, String title) {
		// Returns the stored URL when saved, an empty string for a PDF or a page already in the
		// catalog, and null when fetching or storing fails.
		WebPage webpage;

		try {

			// The href is still percent-encoded, so it is decoded before the PDF test and the
			// catalog lookups.
			url = URLDecoder.decode(url, "UTF-8");

			if (DEBUG)
				System.out.print("+> " + url + " (" + title + ") ");

			if (url.endsWith(".pdf")) {
				// Discard PDF
				if (DEBUG)
					System.out.println(" ...SKIPPED!");
				return "";
			}

			if (url == null)
				return null;

			if (!cgt.contains(url)) {

				webpage = webcrawler.getPage(new URL(url));

				if (webpage == null)
					return null;

				final byte[] page = webpage.getBytes();

				if (page != null) {

					// The catalog is checked again with the URL the crawler reports, so a page
					// reached under two addresses is saved once.
					url = webpage.getUrl();

					if (!cgt.contains(url)) {

						// The report's error count is followURLs minus savedURLs, i.e. pages
						// counted here whose storing did not complete.
						followURLs++;

						final Map<String, String> headerFields = new HashMap<String, String>();

						headerFields.put("encoding", webpage.getEncoding());

						headerFields.put("content-type",
								webpage.getContentType());

						headerFields.put("title",
								new String(title.getBytes("UTF8")));

						headerFields.put("lang", lang);
						headerFields.put("query", query);

						cgt.add(url, page, headerFields);

						if (DEBUG)
							System.out.println(" ...OK!");

						savedURLs++;

						// With a limit of 3, the third save sets keepC_on and exits with status 1;
						// the hook then prints the report.
						if (LIMIT_PAGE > 0)
							if (savedURLs >= LIMIT_PAGE) {
								keepC_on = true;
								System.exit(1);
							}

						return url;
					} else {
						if (DEBUG)
							System.out.println(" ...ALREADY SAVED!");

						return "";
					}
				} else {
					return null;
				}
			} else {
				if (DEBUG)
					System.out.println(" ...ALREADY SAVED!");

				return "";
			}

		} catch (MalformedURLException e) {
			System.err.println("\n# WARNING! " + url + " (" + e.getMessage()
					+ ")");
		} catch (IOException e) {
			System.err.println("\n# WARNING! " + url + " (" + e.getMessage()
					+ ")");
		}
		return null;
	}

	/**
	 * Flushes both streams, then prints the report if keepC_on is set, or a Ctrl-C notice followed
	 * by a one-second wait.
	 */
	public static class RunWhenShuttingDown extends Thread {

		@Override
		public void run() {

			System.out.flush();
			System.err.flush();

			if (!keepC_on) {
				System.err.println("\n\n## Ctrl-C caught by user! Shutting down...\n");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				printReport();
			}
		}

	}

}
