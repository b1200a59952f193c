/*
 * Crawls web pages, or reads local files, and stores what it gets in a CatalogOfGzippedTexts
 * archive keyed by URL or file path. Every setting lives in the static optionValues map. main
 * fills it from the command line, opens the archive and a temporary SetFile that remembers queued
 * URLs, then passes each argument to download for http/https or to readfile for local paths, and
 * finally reads an optional URL list. download seeds a FIFO queue that mirror drains: mirror
 * fetches a page or reuses the archived copy, saves it through addToArchive, and queues its links
 * through putIntoQueue, which filters them with URLtoBeFollowed. All state is static, so every
 * instance shares one queue, one archive and one set of counters.
 */
package fbk.hlt.web;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;
import fbk.hlt.utility.archive.SetFile;
import fbk.hlt.web.parser.JSONPageParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebDown {
	/**
	 * URLs already queued or reached through a redirect, stored in the file named by tmpFile;
	 * putIntoQueue consults it so a URL is not queued again during the run.
	 */
	private static SetFile visitedPages;
	/**
	 * FIFO of URLs still to mirror; putIntoQueue appends at the tail and the drain loops remove
	 * index 0, which gives breadth-first order.
	 */
	private static ArrayList<String> queuePages = new ArrayList<String>();
	/**
	 * Depth of the URL at the same index of queuePages; seeds are level 1.
	 */
	private static ArrayList<Integer> queuePagesLevel = new ArrayList<Integer>();
	/**
	 * Null until main or the path constructor opens it; every archive getter and printReport
	 * dereference it.
	 */
	private static CatalogOfGzippedTexts cgt = null;
	private static WebCrawler webcrawler = new WebCrawler();
	/**
	 * Page most recently fetched by mirror; readfile also reads it to pick the content-type
	 * header.
	 */
	private static WebPage webpage = null;
	/**
	 * Parent of each queued URL, filled only under -vp so that mirror can print where a link came
	 * from.
	 */
	private static HashMap parentUrl = new HashMap();
	/**
	 * Reference URL for the foreign-host and no-parent checks in URLtoBeFollowed; download sets it
	 * per seed, and main and readfile set it for local files.
	 */
	private static URL startingAddress;
	private static boolean DEBUG = false;
	/**
	 * Set in main's finally block so the shutdown hook can tell a finished run from an interrupted
	 * one.
	 */
	private static boolean keepC_on = false;
	/**
	 * Keys get defaults in init; values are Boolean, Integer, String, String[] or Pattern, and
	 * each reader casts by key.
	 */
	private static Map<String, Object> optionValues = new HashMap<String, Object>();
	private static Random generator = new Random();

	/**
	 * The counters are static and never reset, so the -Q quota counts every page saved in the
	 * process, across all seeds.
	 */
	private static int savedURLs = 0;
	private static int notfoundURLs = 0;
	private static int skippedURLs = 0;
	private static int followedURLs = 0;
	/**
	 * errorURLs counts consecutive connection failures, and mirror resets it on each successful
	 * fetch. Once it exceeds this limit, mirror clears the queue and main stops reading the URL
	 * list.
	 */
	private static int errorURLs_limit = 10;
	private static int errorURLs = 0;
	/**
	 * Raw command line, echoed by printReport.
	 */
	private static String cmdparameters = "";
	/**
	 * Path of the temporary visited-URL file: the archive path without .cgt, plus an sdf timestamp
	 * and .tmp.
	 */
	private static String tmpFile = null;
	/**
	 * Formats the temporary file suffix and the key suffix added by -pt; -cpt replaces it.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss-SSS");

	/**
	 * Used only by main, which builds the instance before parsing options because init would
	 * overwrite any option already set.
	 */
	private WebDown() {
		init();
	}

	/**
	 * Appends .cgt when missing, so "out/site" becomes "out/site.cgt", and records its directory
	 * and name as options unless the path is an existing directory. It creates missing parent
	 * directories, opens the archive for appending and opens a fresh timestamped visited-URL file.
	 * This constructor opens the archive itself, so setOutputDir or setOutputFile called
	 * afterwards no longer changes where pages go.
	 */
	public WebDown(String path) throws Exception {
		init();
		if (!path.endsWith(".cgt"))
			path += ".cgt";
		File cgtfile = new File(path);
		if (!cgtfile.exists() || cgtfile.isFile()) {
			optionValues.put("OUTPUT_DIRECTORY", cgtfile.getParent());
			optionValues.put("OUTPUT_FILE", cgtfile.getName());
		}
		if (cgtfile.getParentFile() != null && !cgtfile.getParentFile().exists()) {
			if (!cgtfile.getParentFile().mkdirs()) {
				throw new IOException("ERROR! mkdir " + cgtfile.getParent() + " failed.");
			}
		}
		cgt = new CatalogOfGzippedTexts(cgtfile.getCanonicalPath(), "rw");
		// Strips the trailing .cgt, so "site.cgt" plus "_", the sdf time and ".tmp" names the set
		// file next to the archive.
		tmpFile = cgtfile.getCanonicalPath().replaceAll("\\.cgt$", "");
		tmpFile += "_" + sdf.format(new Date()) + ".tmp";
		visitedPages = new SetFile(tmpFile);
		// A positive -t value is passed on; the default 0 leaves the crawler's own retry count.
		if (((Integer) optionValues.get("MAXATTEMPT")) > 0) {
			webcrawler.setMaxAttempts((Integer) optionValues.get("MAXATTEMPT"));
		}
	}

	/**
	 * Looks for conf/webdownload.properties beside the lib or classes directory that holds this
	 * class. For a jar path "file:/opt/app/lib/x.jar!/fbk/..." the "file:" prefix goes, everything
	 * from "/lib/" on is cut, and "/conf/" is appended, giving "/opt/app/conf/". A missing file
	 * only skips the userAgent setting. It then resets every option to its default.
	 */
	private static void init() {
		Properties properties = new Properties();
		try {
			String homeDir = WebDown.class.getResource("WebDown.class").getPath();
			homeDir = homeDir.replaceFirst("file:", "");
			if (homeDir.contains(File.separator + "lib" + File.separator)) {
				homeDir = homeDir.replaceFirst(File.separator + "lib" + File.separator + ".+", "") + File.separator + "conf"
						+ File.separator;
			}
			if (homeDir.contains(File.separator + "classes" + File.separator)) {
				homeDir = homeDir.replaceFirst(File.separator + "classes" + File.separator + ".+", "") + File.separator + "conf"
						+ File.separator;
			}
			// Any IOException here, including a missing file, is swallowed, and the defaults below
			// still apply.
			properties.load(new FileInputStream(homeDir + "webdownload.properties"));
			String userAgent = properties.getProperty("userAgent");
			if (userAgent != null) {
				webcrawler.setUserAgent(userAgent);
			}

		} catch (IOException e) {
		}
		// Later code unboxes several of these values directly, for example (Integer)
		// RETRIEVALQUOTA > 0 and (Boolean) NEW_ARCHIVE in an if, so these keys need non-null
		// defaults. Keys compared with == Boolean.TRUE, such as VERBOSEP, read as false when
		// absent.
		optionValues.put("FOREIGN_HOST", Boolean.FALSE);
		optionValues.put("RECURSIVE", Boolean.FALSE);
		optionValues.put("NO_PARENT", Boolean.FALSE);
		optionValues.put("PROXY_HOST", null);
		optionValues.put("PROXY_PORT", null);
		optionValues.put("USER", null);
		optionValues.put("PASSWORD", null);
		optionValues.put("GET_IMAGES", Boolean.FALSE);
		optionValues.put("GET_ALL_TYPES", Boolean.FALSE);
		optionValues.put("LEVEL", 0);
		optionValues.put("RETRIEVALQUOTA", 0);
		optionValues.put("REGEXPFROM", null);
		optionValues.put("REGEXPTO", null);
		optionValues.put("REGEXPID", null);
		optionValues.put("ENCODING", "UTF8");
		optionValues.put("VERBOSE", Boolean.FALSE); // verbose mode
		optionValues.put("VERBOSE2", Boolean.FALSE); // verbose mode 2 (DEBUG)
		optionValues.put("URLFILE", null);
		optionValues.put("SAVEHEADERS", Boolean.FALSE);
		optionValues.put("SAVEPAGEWITHLINK", null);
		optionValues.put("REGEXP", null);
		optionValues.put("NOTREGEXP", null);
		optionValues.put("IREGEXP", null); // follow regexp
		optionValues.put("XREGEXP", null); // do not follow
		optionValues.put("LABEL_REGEXP", null);
		optionValues.put("OUTPUT_DIRECTORY", ".");
		optionValues.put("OUTPUT_FILE", null);
		optionValues.put("NEW_ARCHIVE", Boolean.FALSE);
		optionValues.put("RANDOM_WAIT", 0);
		optionValues.put("ADDTIMESTAMP", Boolean.FALSE);
		optionValues.put("URLREPLACE", null);
		optionValues.put("MAXATTEMPT", 0);
	}

	/**
	 * The setters write the shared static map, so they affect every instance and take effect only
	 * for downloads started afterwards.
	 */
	public void setFollowForeignHost(boolean bool) {
		optionValues.put("FOREIGN_HOST", bool);
	}

	public void setRecursive(boolean bool) {
		optionValues.put("RECURSIVE", bool);
	}

	public void setNoParent(boolean bool) {
		optionValues.put("NO_PARENT", bool);
	}

	public void setProxyHost(String host) {
		optionValues.put("PROXY_HOST", host);
	}

	public void setProxyPort(String port) {
		optionValues.put("PROXY_PORT", port);
	}

	public void setUser(String user) {
		optionValues.put("USER", user);
	}

	public void setPassword(String password) {
		optionValues.put("PASSWD", password);
	}

	public void setOutputDir(String path) {
		optionValues.put("OUTPUT_DIRECTORY", path);
	}

	public void setOutputFile(String filename) {
		optionValues.put("OUTPUT_FILE", filename);
	}

	public void setEncoding(String encoding) {
		optionValues.put("ENCODING", encoding);
	}

	public int getFollowedURLs() {
		return followedURLs;
	}

	public int getDownloadedURLs() {
		return savedURLs;
	}

	public int getNotFoundURLs() {
		return notfoundURLs;
	}

	/**
	 * Needs an open archive; it reports the archive's size, not the pages saved in this run (see
	 * getDownloadedURLs).
	 */
	public int getStoredURLs() {
		return cgt.size();
	}

	public String getArchivePath() {
		return cgt.getFilepath();
	}

	public boolean contains(String url) {
		return cgt.contains(url);
	}

	/**
	 * Uses the encoding stored in the entry's header; otherwise it guesses from the stored bytes
	 * with HtmlFile.guessEncoding.
	 */
	public String getEncoding(String url) {
		String encoding = cgt.getEncoding(url);
		if (encoding == null) {
			byte[] bb = cgt.getBytes(url);
			encoding = HtmlFile.guessEncoding(bb);
		}
		return encoding;
	}

	/**
	 * Add links to the mirror list.
	 */
	public void download(String url) {
		// Spaces become %20, so "a b.html" is fetched as "a%20b.html".
		try {
			url = url.replaceAll(" ", "%20");
			// Every seed replaces startingAddress, so host and no-parent checks for its links
			// refer to this URL.
			startingAddress = new URL(url);
			// put into the queue the starting url
			putIntoQueue(startingAddress.toString(), null, 1);
			// for each link, try to download the file
			while (!queuePages.isEmpty()) {
				// A quota of 0 disables the check; otherwise the loop stops once savedURLs,
				// counted over the whole run, reaches it.
				if (((Integer) optionValues.get("RETRIEVALQUOTA")) > 0 && savedURLs >= ((Integer) optionValues.get("RETRIEVALQUOTA"))) {
					System.err.println("The download quota is reached!");
					break;
				}
				mirror(queuePages.remove(0), queuePagesLevel.remove(0));
			}
		} catch (MalformedURLException e) {
			System.err.println("# WARNING! Url malformed: " + url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * guess the character encoding of the file <filename>
	 */
	public static String guess(String filename) throws IOException {
		// Builds a count per byte value over the whole file; read returns 0..255 or -1, so the
		// index always fits.
		int[] freq = new int[256];
		InputStream is = new FileInputStream(filename);
		int c;
		while ((c = is.read()) >= 0)
			freq[c]++;
		is.close();
		// Returns ISO-8859-1 only when the sum of counts for the first group of 12 byte values is
		// strictly greater than the sum for the second group of 13; ties and empty files give
		// UTF-8.
		if (freq[197] + freq[198] + freq[200] + freq[201] + freq[203] + freq[216] + freq[229] + freq[230] + freq[232]
				+ freq[233] + freq[235] + freq[248] > freq[133] + freq[134] + freq[136] + freq[137] + freq[139] + freq[152]
				+ freq[165] + freq[166] + freq[168] + freq[169] + freq[171] + freq[184] + freq[195])
			return "ISO-8859-1";
		return "UTF-8";
	}

	public static void main(String[] args) throws Exception {
		// Construction runs init, which must come before option parsing, or init would reset the
		// parsed options.
		WebDown webdown = new WebDown();
		args = getCommandLineOptions(args);
		// The hook runs on every JVM exit; keepC_on decides whether it does any cleanup.
		Runtime.getRuntime().addShutdownHook(new RunWhenShuttingDown());
		Date start = new Date();
		try {
			String cgtname = (String) optionValues.get("OUTPUT_FILE");
			File path = null;
			if (args.length > 0) {
				path = new File(args[0]);
				// Without -a, a first argument that is not an existing local path names the
				// archive: everything from the first '?', '=' or '|' is cut, and the URI's host
				// plus .cgt becomes the file name.
				if (cgtname == null && !path.exists()) {
					URI url = new URI(args[0].replaceAll("[\\?|=].*", ""));
					cgtname = url.getHost();
				}
			}
			if (cgtname == null) {
				System.err.println("ERROR! The archive name is not specified (use the option -a).");
				return;
			}
			if (!cgtname.endsWith(".cgt"))
				cgtname += ".cgt";
			File cgtfile = new File((String) optionValues.get("OUTPUT_DIRECTORY"), cgtname);
			// OUTPUT_DIRECTORY defaults to ".", so this parent is normally not null.
			if (!cgtfile.getParentFile().exists()) {
				if (!cgtfile.getParentFile().mkdirs()) {
					throw new IOException("ERROR! mkdir failed.");
				}
			}
			// With -n, the existing archive and its sibling .set file are deleted so the run
			// starts empty; otherwise new pages are appended to the archive.
			if ((Boolean) optionValues.get("NEW_ARCHIVE")) {
				if (cgtfile.exists()) {
					cgtfile.delete();
				}
				File setfile = new File(cgtfile.getCanonicalPath().replaceAll("\\.cgt$", "\\.set"));
				if (setfile.exists()) {
					setfile.delete();
				}
			}
			cgt = new CatalogOfGzippedTexts(cgtfile.getCanonicalPath(), "rw");
			tmpFile = cgtfile.getCanonicalPath().replaceAll("\\.cgt$", "");
			tmpFile += "_" + sdf.format(new Date()) + ".tmp";
			visitedPages = new SetFile(tmpFile);
			if (DEBUG)
				showOptions();
			// Remaining positional arguments run in order; each http/https one is crawled as a
			// seed, and anything else is read as a local file or directory.
			if (args.length > 0)
				for (String arg : args) {
					if (arg.length() == 0)
						continue;
					if (arg.startsWith("http://") || arg.startsWith("https://")) {
						webdown.download(arg);
					} else {
						// read urls from local file
						path = new File(arg);
						// A file: URL gives the host and no-parent checks a reference for links
						// found inside local files.
						startingAddress = new URL("file:///" + path);
						readfile(path);
						// with -r the links found in the local files are mirrored too
						while (!queuePages.isEmpty())
							mirror(queuePages.remove(0), queuePagesLevel.remove(0));
					}
				}
			// Each line of the -i file is one seed, and the file's charset comes from guess. Text
			// from the first "#:" on is dropped, so "U#:note" downloads U.
			if (optionValues.get("URLFILE") != null) {
				// reads the URLs from the input file
				File infile = new File((String) optionValues.get("URLFILE"));
				if (infile.exists()) {
					BufferedReader inbuff = new BufferedReader(new InputStreamReader(new FileInputStream(infile),
							guess((String) optionValues.get("URLFILE"))));
					String line;
					while ((line = inbuff.readLine()) != null) {
						String[] listitem = line.split("#:");
						if (listitem.length > 1)
							line = listitem[0];
						// The quota and the consecutive-error limit are both checked between
						// lines, so one bad host can stop the whole list.
						if (((Integer) optionValues.get("RETRIEVALQUOTA")) > 0 && savedURLs >= ((Integer) optionValues.get("RETRIEVALQUOTA"))) {
							System.err.println("The download quota is reached!");
							break;
						}
						webdown.download(line);
						if (errorURLs > errorURLs_limit) {
							break;
						}
					}
					inbuff.close();
				}
			}
			// Removes the temporary visited-URL file; the finally block then tells the shutdown
			// hook that the run ended normally.
			webdown.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			keepC_on = true;
		}
		printReport(start);
	}

	/**
	 * read a single file from local directory
	 */
	private static void readfile(File file) {
		// A quota of 0 means unlimited, as in download.
		if (((Integer) optionValues.get("RETRIEVALQUOTA")) != 0 && savedURLs >= ((Integer) optionValues.get("RETRIEVALQUOTA"))) {
			return;
		}
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile() || (list[i].isDirectory() && optionValues.get("RECURSIVE") == Boolean.TRUE)) {
					readfile(list[i]);
				}
			}
		} else if (file.exists() && file.length() > 0) {
			// get the links from the starting page
			boolean saveit = URLtoBeSaved(file.toString());
			if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
				System.out.print("> " + file.toString() + " ...");
			try {
				byte[] page = null;
				if (optionValues.get("REGEXPFROM") == null) {
					DataInputStream in = new DataInputStream(new FileInputStream(file));
					page = new byte[in.available()];
					in.readFully(page);
					in.close();
					// -----------------------------------------------------------------------------
					if (((Boolean) optionValues.get("RECURSIVE")) == Boolean.TRUE) {
						String pagestr = new String(page);
						if (((String) optionValues.get("ENCODING")).length() > 0) {
							pagestr = new String(page, (String) optionValues.get("ENCODING"));
						}
						String getbase = HtmlFile.getBase(pagestr);
						if (getbase != null && getbase.contains("://")) {
							startingAddress = new URL(getbase);
						}
						List<String> hrefs = HtmlFile.getLinks(pagestr);
						// With -sl, a file that failed the -s/-ns test is still saved if any of
						// its links matches one of the -sl patterns.
						if (!saveit && optionValues.get("SAVEPAGEWITHLINK") != null) {
							for (String reg : (String[]) optionValues.get("SAVEPAGEWITHLINK")) {
								if (reg.length() > 0) {
									Iterator hrefIterator = hrefs.iterator();
									while (hrefIterator.hasNext()) {
										String href = (String) hrefIterator.next();
										if (href.matches(reg)) {
											saveit = true;
											break;
										}
									}
								}
							}
						}
						putIntoQueue(hrefs, null, 1);
					}
					// put the file into the zip
					if (saveit) {
						if (!cgt.contains(file.toString())) {
							// add it only if it has not already been
							// added
							Map headerFields = new HashMap();
							headerFields.put("encoding", optionValues.get("ENCODING"));
							headerFields.put("content-type", "text");
							// webpage holds the page last fetched by mirror, so it stays null
							// until something has been fetched.
							if (webpage != null && webpage.isBinary())
								headerFields.put("content-type", "binary");
							// -rp rewrites the key, so "-rp 'data/||x/'" stores data/a.html under
							// x/a.html.
							if (optionValues.get("URLREPLACE") != null) {
								String url = file.toString().replaceAll(((String[]) optionValues.get("URLREPLACE"))[0],
										((String[]) optionValues.get("URLREPLACE"))[1]);
								addToArchive(url, page, headerFields);
							} else
								addToArchive(file.toString(), page, headerFields);
						} else if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE) {
							System.out.println("ALREADY SAVED");
						}
					} else {
						skippedURLs++;
						if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
							System.out.println("SKIPPED");
					}
				} else // get specific news/pages...
				{
					// Splits the file into records. A line matching -nfrom opens a record. With
					// -nto, a matching line is appended and the record is stored. Without -nto,
					// the next -nfrom line stores the previous record. For example, with -nfrom
					// 'S' and lines S, x, S, y, the records "S\nx\n" and "S\ny\n" are stored as 1
					// and 2.
					if (optionValues.get("ENCODING") == null) {
						System.err.println("WARNING! Have to choose the encoding of the input file (use option -e).");
						return;
					}
					Pattern idpattern = null;
					int newsCounter = 0;
					if (optionValues.get("REGEXPID") == null) {
						// Without -nid, ids come from the running counter set when a record opens.
						System.err.println("WARNING! Use the option -nid to get news ID.");
					} else {// define the pattern to get the id from the news
						// body
						idpattern = (Pattern) optionValues.get("REGEXPID");
					}
					String newsId = "";
					StringBuffer news = new StringBuffer();
					InputStreamReader in = new InputStreamReader(new FileInputStream(file),
							(String) optionValues.get("ENCODING"));
					BufferedReader filereader = new BufferedReader(in);
					boolean inNews = false;
					String line;
					while ((line = filereader.readLine()) != null) {
						// The closing line is appended here, before the store check below, so it
						// becomes part of the stored record (without a trailing newline).
						if (inNews && optionValues.get("REGEXPTO") != null
								&& line.matches((String) optionValues.get("REGEXPTO"))) {
							news.append(line);
							inNews = false;
						}
						// A -nto line outside any record reaches this branch with an empty id, and
						// addToArchive ignores it.
						if ((optionValues.get("REGEXPTO") != null && line.matches((String) optionValues.get("REGEXPTO")))
								|| ((optionValues.get("REGEXPTO") == null) && (line
										.matches((String) (optionValues.get("REGEXPFROM"))))
										&& news.length() > 0)) { // only for generic pages
							Map headerFields = new HashMap();
							headerFields.put("encoding", optionValues.get("ENCODING"));
							headerFields.put("content-type", "text");
							addToArchive(newsId, news.toString().getBytes((String) optionValues.get("ENCODING")),
									headerFields);
							newsId = "";
							news.setLength(0);
						}
						// This test comes after the store check, so a line that closes one record
						// (without -nto) also opens the next.
						if (line.matches((String) (optionValues.get("REGEXPFROM")))) {
							newsId = "";
							news.setLength(0);
							inNews = true;
							if (idpattern == null) {
								//id consists in a progressive number
								newsCounter++;
								newsId = String.valueOf(newsCounter);
							}
						}
						if (inNews)
							news.append(line).append("\n");
						// The id pattern runs on every line, and its group 1 from the last
						// matching line of a record wins; the pattern must have a capturing group.
						if (idpattern != null) {
							Matcher idmatcher = idpattern.matcher(line);
							if (idmatcher.find()) {
								newsId = idmatcher.group(1);
							}
						}
					}
					// in the case the news id is in the last page
					if (newsId.length() > 0 && news.length() > 0) {
						if (!cgt.contains(newsId)) {
							Map headerFields = new HashMap();
							headerFields.put("encoding", optionValues.get("ENCODING"));
							headerFields.put("content-type", "text");
							addToArchive(newsId, news.toString().getBytes((String) optionValues.get("ENCODING")),
									headerFields);
							newsId = "";
							news.setLength(0);
						} else if ((((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)) {
							System.out.println("ALREADY SAVED");
						}
					}
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * true if the URL <url> contains <regexp> and does not contains <notregexp>
	 */
	private static boolean URLtoBeSaved(String url) {
		if (optionValues.get("NOTREGEXP") != null) {
			String[] regs = (String[]) optionValues.get("NOTREGEXP");
			for (int i = 0; i < regs.length; i++) {
				if (regs[i].length() > 0) {
					// Logs each tested -ns pattern to stderr on every call.
					System.err.println(" (" + regs[i] + ") .. >NOTREGEXP");
					if (url.toLowerCase().matches(regs[i])) {
						if (DEBUG)
							System.err.println(url + " .. NOTREGEXP!");
						return false;
					}
				}
			}
		}
		if (optionValues.get("REGEXP") != null) {
			String[] regs = (String[]) optionValues.get("REGEXP");
			for (int i = 0; i < regs.length; i++) {
				if (regs[i].length() > 0) {
					if (url.toLowerCase().matches(regs[i])) {
						if (DEBUG)
							System.err.println(url + " .. REGEXP");
						return true;
					}
				}
			}
			return false;
		}
		return true; // if -s was not specified then mirror by default
	}

	/**
	 * Links queued while the first page is being mirrored pass unchecked because the counter is
	 * still 1. mirror checks the filters again before fetching.
	 */
	private static boolean URLtoBeFollowed(String url, String urlParent, int level) {
		if (followedURLs <= 1)
			return true;
		// Any -X match rejects the URL.
		if (optionValues.get("XREGEXP") != null) {
			String[] regs = (String[]) optionValues.get("XREGEXP");
			for (int i = 0; i < regs.length; i++) {
				if (regs[i].length() > 0 && url.toLowerCase().matches(regs[i])) {
					if (DEBUG) {
						System.err.println(url + " ...XREGEXP");
					}
					if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
						System.out.println("> " + url + " ...SKIPPED (regexp not match!)");
					return false;
				}
			}
		}
		boolean imatched = false;
		// With -I, an unmatched URL is rejected only when its level is above 1, so seeds always
		// pass this test. A match also disables the no-parent test below.
		if (optionValues.get("IREGEXP") != null) {
			String[] regs = (String[]) optionValues.get("IREGEXP");
			for (String reg : regs) {
				if (reg.length() > 0 && url.toLowerCase().matches(reg)) {
					if (DEBUG)
						System.err.println(url + " ...IREGEXP");
					imatched = true;
					break;
				}
			}
			if (!imatched && level > 1) {
				if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
					System.out.println("> " + url + " ...SKIPPED (regexp not match!)");
				return false;
			}
		}
		try {
			URI uri = new URI(url);
			// URIs without a host, such as relative ones, pass the foreign-host test.
			if (((Boolean) optionValues.get("FOREIGN_HOST")) == Boolean.FALSE && uri.getHost() != null
					&& !uri.getHost().equals(startingAddress.getHost())) {
				if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
					System.out.println("> " + url + " ...SKIPPED (foreign host)");
				return false;
			}
			if (!imatched && optionValues.get("NO_PARENT") == Boolean.TRUE) {
				// e.g. http://www.foo.bar/foo/url1.html => http://www.foo.bar/foo/ (directory path)
				// e.g. http://www.foo.bar/foo => http://www.foo.bar/ (resource path=directory)
				String startingAddressPath = startingAddress.toString();
				File file = new File(startingAddressPath);
				// The start address is kept whole only if a local directory exists at exactly that
				// string; otherwise it is cut after its last slash before the prefix test.
				if (!file.isDirectory()) {
					/*
					resource path is a resource, not a directory
					(http://www.foo.bar/foo), so cut it at latest 
					slash, (e.g. http://www.foo.bar/)
					*/
					startingAddressPath = startingAddressPath.substring(0, startingAddressPath.lastIndexOf("/") + 1);
				}
				if (!uri.toString().startsWith(startingAddressPath)) {
					if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
						System.out.println("> " + url + " ...SKIPPED (no parent)");
					return false;
				}
			}
			return true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Some HTTP conventions :<br>
	 * HTTP 200 OK Success - the default HTTP 301 Moved Permanently Redirect - the new URL is given in the response 'location' HTTP header<br>
	 * HTTP 302 Moved Tempor illy Redirect - the new URL is given in the response 'location' HTTP header<br>
	 * HTTP 304 Not Modified - an If-Modified-Since Date header was sent in the request and the document has not changed<br>
	 * HTTP 401 Not Authorized - the web site requires authentication (and your 'user-agent' didn't supply any)<br>
	 * HTTP 404 Not Found - Probably the most common error. ) The document wasn't found.
	 */
	private static void mirror(String url, int level) {
		// Counting first is what ends the unchecked window of URLtoBeFollowed: the first page runs
		// with the counter at 1.
		followedURLs++; // folow the link
		try {
			byte[] page = null;
			String contentType = null;
			String redirect = null;
			// An archived URL is not fetched again; its stored bytes and content type still feed
			// the link extraction below, so a re-run can walk an existing archive.
			if (cgt.contains(url)) {
				// get from archive
				if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
					System.out.print("> " + url + " ...");
				page = cgt.getBytes(url);
				contentType = cgt.getHeader(url, "content-type");
				if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
					System.out.println("ALREADY SAVED");
			} else {
				// get from webpage
				if (!URLtoBeFollowed(url, null, level)) {
					skippedURLs++;
					return;
				}
				if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
					System.out.print("> " + url + " ...");
				if (((Boolean) optionValues.get("VERBOSEP")) == Boolean.TRUE)
					System.out.print("(from: " + parentUrl.get(url) + ") ");
				Map<String, String> headerFields = new HashMap<String, String>();
				if (((Boolean) optionValues.get("SAVEHEADERS")) == Boolean.TRUE)
					webpage = webcrawler.getPage(new URL(url), true);
				else
					webpage = webcrawler.getPage(new URL(url));
				// A null page counts as a connection error. Past the limit the queue is emptied,
				// so download's loop ends.
				if (webpage == null) {
					if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
						System.out.println("CONNECTION ERROR!");
					errorURLs++;
					if (errorURLs > errorURLs_limit) {
						System.out.println("# WARNING! More than " + errorURLs_limit + " connection errors are reached.");
						queuePages.clear();
					}
					return;
				}
				// Sleeps a random 0 to RANDOM_WAIT*1000-1 ms after each fetch, so -w 3 waits up to
				// 2999 ms.
				if (((Integer) optionValues.get("RANDOM_WAIT")) > 0) {
					Thread.sleep(generator.nextInt(((Integer) optionValues.get("RANDOM_WAIT")) * 1000));
				}
				errorURLs = 0;
				page = webpage.getBytes();
				contentType = webpage.getContentType();
				// for special types of the downloaded pages
				if (contentType == null || (((Boolean) optionValues.get("GET_ALL_TYPES")) != Boolean.TRUE
						&& !contentType.contains("text") && !contentType.contains("image") && !contentType.contains("json")))
					webpage.setContentType("type " + contentType);
				// JSON or javascript responses are converted to HTML
				if (page != null && contentType != null && (contentType.contains("json") || contentType.contains("javascript"))) {
					// Strips a wrapper around the JSON before parsing. For example cb({"a":1});
					// loses "cb(" before its first "{" or "[" and the trailing ");", leaving
					// {"a":1}.
					String strpage = new String(page).replaceFirst("^[^{\\[]*", "").replaceFirst("\\)\\s*;?\\s*$", "");
					// Relabelling as text/json keeps the converted page eligible for link
					// extraction below, which needs "text" or "xml".
					contentType = "text/json";
					try {
						String pageHTML = JSONPageParser.toHTML(strpage);
						page = pageHTML.getBytes("UTF8");
					} catch (Exception e) {
						System.out.println("JAVASCRIPT/JSON PARSER ERROR!");
						// A page the JSON parser rejects is neither saved nor searched for links.
						return;
					}
				}
				// After a redirect the page is stored under the final URL, which is marked visited
				// so it is not queued again; the requested URL goes into the redirect-from header.
				if (!url.equals(webpage.getUrl())) {
					// there was a redirect
					if (webpage.getUrl() != null && ((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
						System.out.print("REDIRECT\n> " + webpage.getUrl() + " ...");
					redirect = url;
					url = webpage.getUrl();
					visitedPages(url); // save the redirect as visited
				}
				// With -S these checks are skipped, so a header-only result is stored even without
				// a body.
				if (((Boolean) optionValues.get("SAVEHEADERS")) == Boolean.FALSE) {
					if (page == null) {
						if (contentType != null && contentType.startsWith("type")) {
							skippedURLs++;
							if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
								System.out.println("SKIPPED (avoid content " + contentType + ")");
						} else {
							notfoundURLs++;
							if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
								System.out.println("NOT FOUND");
						}
						if (((Boolean) optionValues.get("VERBOSE2")) == Boolean.TRUE)
							System.out.println(webpage);
						return;
					} else if (page.length <= 0) {
						notfoundURLs++;
						if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
							System.out.println("EMPTY PAGE");
						if (((Boolean) optionValues.get("VERBOSE2")) == Boolean.TRUE)
							System.out.println(webpage);
						return;
					}
				}
				// With -sl, the page is saved only if one of its links matches a pattern, and the
				// -s/-ns test is not used. headerFields is still empty on this path. Later matches
				// for other patterns are harmless because addToArchive ignores keys already
				// stored.
				if (optionValues.get("SAVEPAGEWITHLINK") != null) {
					List<String> hrefs = HtmlFile.getLinks(new String(page));
					for (String reg : (String[]) optionValues.get("SAVEPAGEWITHLINK")) {
						if (reg.length() > 0) {
							Iterator hrefIterator = hrefs.iterator();
							while (hrefIterator.hasNext()) {
								String href = (String) hrefIterator.next();
								if (href.matches(reg)) {
									System.err.println("# " + url + " FOUND LINK: " + href);
									addToArchive(url, page, headerFields);
									break;
								}
							}
						}
					}
				} else if (URLtoBeSaved(url)) {
					// put the file into the archive
					if (((String) optionValues.get("ENCODING")).length() > 0) {
						headerFields.put("encoding", (String) optionValues.get("ENCODING"));
					} else {
						headerFields.put("encoding", webpage.getEncoding());
					}
					headerFields.put("content-type", contentType);
					if (redirect != null)
						headerFields.put("redirect-from", redirect); // save the redirected url before the real one
					//Save the http header info...
					String httpVal = webpage.getHTTPField("last-modified");
					if (httpVal != null)
						headerFields.put("http_last-modified", httpVal);
					httpVal = webpage.getHTTPField("location");
					if (httpVal != null)
						headerFields.put("http_location", httpVal);
					httpVal = webpage.getHTTPField("content-length");
					if (httpVal != null)
						headerFields.put("http_content-length", httpVal);
					addToArchive(url, page, headerFields);
				} else {
					skippedURLs++;
					if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE)
						System.out.println("SKIPPED (regexp not match)");
				}
			}
			// -------------------------------------------------------------------------------------
			if (contentType != null && contentType.trim().length() != 0 && !contentType.contains("xml")
					&& !contentType.contains("text"))
				return; //no links to follow
			if (page == null || page.length <= 0)
				return; // the contents of the page are necessary
			String pageStr = new String(page);
			String base = url;
			String getbase = HtmlFile.getBase(pageStr);
			// An absolute <base> href replaces the page URL as the parent for resolving relative
			// links.
			if (getbase != null && getbase.contains("://"))
				base = getbase;
			// get the images from the starting page
			if (((Boolean) optionValues.get("GET_IMAGES")) == Boolean.TRUE) {
				List<String> hrefs = HtmlFile.getLinks(HtmlFile.getElement(pageStr, "img"));
				// Image links are queued at the page's own level, so they do not count against -l.
				putIntoQueue(hrefs, base, level);
			}
			// recursive downloading
			if (((Boolean) optionValues.get("RECURSIVE")) != Boolean.TRUE) {
				return;
			}
			// LEVEL 0 means no limit. With -l 2, a level-2 page still queues its links at level 3,
			// and the level-3 pages are fetched but their links are not queued.
			if (((Integer) optionValues.get("LEVEL")) != 0 && level > ((Integer) optionValues.get("LEVEL")))
				return;
			List<String> hrefs = HtmlFile.getLinks(pageStr);
			putIntoQueue(hrefs, base, level + 1);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One exception aborts the rest of the list, because the catch surrounds the whole loop.
	 */
	private static void putIntoQueue(List<String> urls, String urlParent, int level) {
		try {
			if (urls != null && urls.size() > 0) {
				for (String url : urls) {
					putIntoQueue(url, urlParent, level);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the URL with -rp, resolves it against the parent, and queues it if it is new. The
	 * URL is marked visited before the follow test, so a link rejected once is not reconsidered
	 * when reached again from another page.
	 */
	private static void putIntoQueue(String url, String urlParent, int level) throws Exception {
		if (optionValues.get("URLREPLACE") != null) {
			url = url.replaceAll(((String[]) optionValues.get("URLREPLACE"))[0], ((String[]) optionValues.get("URLREPLACE"))[1]);
		}
		url = webcrawler.normalizeURL(url, urlParent);
		// normalizeURL returning null drops the link; the queue check also catches URLs that are
		// still waiting.
		if (url != null && !alreadyVisitedPages(url) && !queuePages.contains(url)) {
			visitedPages(url);
			if (((Boolean) optionValues.get("VERBOSE2")) == Boolean.TRUE)
				System.err.print("# L" + level + " " + url + " (parent: " + urlParent + ") ...");
			if (!URLtoBeFollowed(url, urlParent, level)) {
				if (DEBUG || ((Boolean) optionValues.get("VERBOSE2")) == Boolean.TRUE)
					System.out.println(url + " ...NOT FOLLOWED");
				return;
			}
			if (DEBUG || ((Boolean) optionValues.get("VERBOSE2")) == Boolean.TRUE)
				System.out.println(url + " ...ADD QUEUE");
			if (((Boolean) optionValues.get("VERBOSEP")) == Boolean.TRUE)
				parentUrl.put(url, urlParent);
			queuePages.add(url);
			queuePagesLevel.add(level);
		}
	}

	/**
	 * Empty keys, such as records without an id, and keys already present are not stored.
	 */
	private static void addToArchive(String url, byte[] text, Map headerFields) {
		if (url.length() > 0 && !cgt.contains(url)) {
			// add it only if it has not already been added
			if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE) {
				// Only the verbose path replaces a null text with an empty array.
				if (text != null)
					System.out.print("[" + text.length + " chars]");
				else
					text = "".getBytes();
				System.out.println(" (Q:" + queuePages.size() + " S:" + (savedURLs + 1) + ")");
			}
			// The -pt timestamp is added after the duplicate check, so fetching the same URL again
			// stores a new copy with "." and the sdf time appended to the key.
			if (((Boolean) optionValues.get("ADDTIMESTAMP"))) {
				url += "." + sdf.format(new Date());
			}
			cgt.add(url, text, headerFields);
			// The -Q quota is compared against this counter.
			savedURLs++;
		} else {
			if (((Boolean) optionValues.get("VERBOSE")) == Boolean.TRUE) {
				System.out.println("ALREADY SAVED");
			}
		}
	}

	private static void visitedPages(String url) {
		try {
			// Only the key matters; "0" is a placeholder value.
			visitedPages.put(url, "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean alreadyVisitedPages(String url) {
		try {
			if (visitedPages.contains(url)) {
				return true;
			}
		} catch (Exception e) {
			System.err.println("WARN " + e.getMessage());
			// A lookup failure counts as visited, so the URL is not queued.
			return true;
		}
		return false;
	}

	/**
	 * Applies each option to optionValues, or to DEBUG and sdf, and returns the positional
	 * arguments in their original order. With no arguments, or on -h, it prints usage and exits.
	 * Options that take a value consume the next argument; a missing value throws an index error,
	 * which the catch below turns into the usage text and exit.
	 */
	private static String[] getCommandLineOptions(String[] args) {
		Vector<String> arg = new Vector<String>();
		if (args.length <= 0) {
			Usage(true);
		} else {
			for (int i = 0; i < args.length; i++) {
				cmdparameters += args[i] + " ";
			}
			try {
				for (int i = 0; i < args.length; i++) {
					if (isOption(args[i])) {
						//check option
						if (args[i].equals("-h")) {
							Usage(true);
						}
						if (args[i].equals("-ho")) {
							Usage(false);
						} else if (args[i].equals("-v")) {
							optionValues.put("VERBOSE", Boolean.TRUE);
						} else if (args[i].equals("-v2")) {
							DEBUG = true;
							optionValues.put("VERBOSE2", Boolean.TRUE);
							optionValues.put("VERBOSE", Boolean.TRUE);
						} else if (args[i].equals("-vp")) { //-vp (verbose parent)
							optionValues.put("VERBOSEP", Boolean.TRUE);
							optionValues.put("VERBOSE", Boolean.TRUE);
						} else if (args[i].equals("-H")) {
							optionValues.put("FOREIGN_HOST", Boolean.TRUE);
						} else if (args[i].equals("-r")) {
							optionValues.put("RECURSIVE", Boolean.TRUE);
						} else if (args[i].equals("-np")) {
							optionValues.put("NO_PARENT", Boolean.TRUE);
						} else if (args[i].equals("-proxyhost")) {
							optionValues.put("PROXY_HOST", args[++i]);
						} else if (args[i].equals("-proxyport")) {
							optionValues.put("PROXY_PORT", args[++i]);
						} else if (args[i].equals("-user")) {
							optionValues.put("USER", args[++i]);
						} else if (args[i].equals("-password")) {
							optionValues.put("PASSWORD", args[++i]);
						} else if (args[i].equals("-img")) {
							optionValues.put("GET_IMAGES", Boolean.TRUE);
						} else if (args[i].equals("-all")) {
							optionValues.put("GET_ALL_TYPES", Boolean.TRUE);
						} else if (args[i].equals("-l")) {
							optionValues.put("LEVEL", new Integer(args[++i]));
						} else if (args[i].equals("-Q")) {
							optionValues.put("RETRIEVALQUOTA", new Integer(args[++i]));
						} else if (args[i].equals("-S")) {
							optionValues.put("SAVEHEADERS", Boolean.TRUE);
						} else if (args[i].equals("-nfrom")) {
							optionValues.put("REGEXPFROM", args[++i]);
						} else if (args[i].equals("-nto")) {
							optionValues.put("REGEXPTO", args[++i]);
						} else if (args[i].equals("-nid")) {
							optionValues.put("REGEXPID", Pattern.compile(args[++i]));
						} else if (args[i].equals("-e")) {
							// Matches the name against the JVM charsets ignoring case, with or
							// without hyphens, and stores the canonical name: "utf8" matches
							// "UTF-8" and stores "UTF-8".
							String myencname = args[++i].trim();
							SortedMap<String, Charset> charsets = Charset.availableCharsets();
							Set<String> names = charsets.keySet();
							ArrayList<String> encs = new ArrayList<String>();
							for (Iterator<String> e = names.iterator(); e.hasNext();) {
								String name = e.next();
								if (!encs.contains(name)) {
									encs.add(name);
								}
								String cname = name.replaceAll("-", "");
								if (myencname.equalsIgnoreCase(name) || myencname.equalsIgnoreCase(cname)) {
									optionValues.put("ENCODING", name);
									break;
								}
							}
							if (((String) optionValues.get("ENCODING")).equals("")) {
								System.err
										.println("Error! Unrecognized encoding. Please, use one of these labels:\n" + encs);
								System.exit(0);
							}
						} else if (args[i].equals("-s")) {
							// The value is lowercased and split on '|', so '.*\.html$|.*news.*'
							// yields two patterns; a single pattern cannot contain '|' itself.
							String regexp = args[++i].toLowerCase();
							String[] regexps = regexp.split("\\|");
							optionValues.put("REGEXP", regexps);
						} else if (args[i].equals("-sl")) {
							String regexp = args[++i].toLowerCase();
							String[] regexps = regexp.split("\\|");
							optionValues.put("SAVEPAGEWITHLINK", regexps);
						} else if (args[i].equals("-ns")) {
							String regexp = args[++i].toLowerCase();
							String[] regexps = regexp.split("\\|");
							optionValues.put("NOTREGEXP", regexps);
						} else if (args[i].equals("-I")) {
							String regexp = args[++i].toLowerCase();
							String[] regexps = regexp.split("\\|");
							optionValues.put("IREGEXP", regexps);
						} else if (args[i].equals("-X")) {
							String regexp = args[++i].toLowerCase();
							String[] regexps = regexp.split("\\|");
							optionValues.put("XREGEXP", regexps);
						} else if (args[i].equals("-i")) {
							optionValues.put("URLFILE", args[++i]);
						} else if (args[i].equals("-O")) {
							optionValues.put("OUTPUT_DIRECTORY", args[++i]);
						} else if (args[i].equals("-a")) {
							optionValues.put("OUTPUT_FILE", args[++i]);
						} else if (args[i].equals("-n")) {
							optionValues.put("NEW_ARCHIVE", Boolean.TRUE);
						} else if (args[i].equals("-w")) {
							optionValues.put("RANDOM_WAIT", new Integer(args[++i]));
						} else if (args[i].equals("-pt")) {
							optionValues.put("ADDTIMESTAMP", Boolean.TRUE);
						} else if (args[i].equals("-cpt")) {//cpt - change pt pattern
							try {
								sdf = new SimpleDateFormat(args[++i]);
							} catch (Exception e) {
								System.err
										.println(
												"ERROR! Data format is not compatible (see the allowed data and times patterns "
														+ "on http://docs.oracle.com/javase/1.4.2/docs/api/java/text/SimpleDateFormat.html). Now the used datetime will be: yyyy-MM-dd");
								sdf = new SimpleDateFormat("yyyy-MM-dd");
							}
							optionValues.put("ADDTIMESTAMP", Boolean.TRUE);
						} else if (args[i].equals("-t")) {
							optionValues.put("MAXATTEMPT", new Integer(args[++i]));
						} else if (args[i].equals("-rp")) {
							// The value is split on "||": "^http:||https:" gives pattern "^http:"
							// and replacement "https:". "a||" yields only "a", so the replacement
							// stays "". A value with two "||" separators gives three parts and is
							// ignored.
							String[] urlatt = { "", "" }; // [url||str_replace]
							String pattern = args[++i];
							if (pattern.contains("||")) {
								String[] strpatt = pattern.split("\\|\\|");
								if (strpatt != null && strpatt.length <= 2) {
									if (strpatt[0] != null)
										urlatt[0] = strpatt[0];
									if (strpatt.length > 1 && strpatt[1] != null)
										urlatt[1] = strpatt[1];
									optionValues.put("URLREPLACE", urlatt);
								}
							} else {
								System.err
										.println(
												"Error! The regexp substring '||' doesn't found. Remember that the -rp "
														+ "value must be the format '<PATTERN>||<STR_REPLACE>'.");
								System.exit(0);
							}
						} else {
							System.err.println(" illegal option: " + args[i]);
							Usage(false);
						}
					} else {
						arg.add(args[i]);
					}

				}
				// Proxy properties are set only when both a host and a port were given.
				if (optionValues.get("PROXY_HOST") != null && optionValues.get("PROXY_PORT") != null) {
					System.getProperties().put("http.proxyHost", optionValues.get("PROXY_HOST"));
					System.getProperties().put("http.proxyPort", optionValues.get("PROXY_PORT"));
					System.getProperties().put("proxySet", "true");
					System.getProperties().put("http.proxySet", "true");
				}
				// User and password are passed on even when null, which means none was given.
				webcrawler.setUser((String) optionValues.get("USER"));
				webcrawler.setPassword((String) optionValues.get("PASSWORD"));
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("illegal option:\nusage:");
				Usage(false);
			}
		}
		return arg.toArray(new String[0]);
	}

	private static boolean isOption(String opt) {
		// A lone "-" is a positional argument, not an option.
		return (opt != null && opt.length() > 1 && opt.charAt(0) == '-');
	}

	private static void showOptions() {
		Set keys = optionValues.keySet();
		Iterator<String> keysIter = keys.iterator();
		while (keysIter.hasNext()) {
			String key = keysIter.next();
			System.out.println(key + " -> " + optionValues.get(key));
		}
	}

	/**
	 * Always ends the process with status 0 after printing; showcmd adds the command-line
	 * synopsis.
	 */
	private static void Usage(boolean showcmd) {
		if (showcmd) {
			System.err
					.println(
							"Usage: java -cp \"./lib/webdownload.jar:./lib/jericho-html-2.2.jar\" fbk.hlt.web.WebDown [OPTION] <URL | FILE | DIR>");
		}
		System.err
				.println("\n -h\t\t show this help\n"
						+ " -v\t\t verbose mode\n"
						+ " -H \t\t go to the foreign hosts when recursive\n"
						+ " -r\t\t specify recursive download\n"
						+ " -np\t\t do not ascend to the parent directory\n"
						+ " -img\t\t get all images\n"
						+ " -all \t\t get all resource types except images (e.g. text, html, pdf, mov, ...)\n"
						+ " -l DEPTH\t in recursive mode, maximum recursion DEPTH (0 for infinite, the default)\n"
						+ " -Q NUMBER\t set retrieval quota to NUMBER (0 for infinite, the default)\n"
						+ " -O DIR\t\t write archive file in the directory DIR\n"
						+ " -a NAME\t append download pages to file NAME.cgt (the URL host is the default)\n"
						+ " -n\t\t create a new archive. By default the download pages are appended to the archive (if already exists)\n"
						+ " -i FILE\t read URLs from FILE (a URL per line)\n"
						+ " -e ENCODING\t force to read the page with encoding ENCODING (i.e. -e \"UTF8\"). The default is UTF8\n"
						+ " -S \t\t save the HTTP headers only\n"
						+ " -s REGEXP\t store links that match the regular expression REGEXP (i.e. -s '.*\\.html$').\n"
						+ "\t\t A comma-separated list is accepted using \"|\" as delimiter (i.e. -s '.*.html$|.*news*.')"
						+ "-proxyhost HOST     set HOST as proxy host\n"
						+ "-proxyport PORT     set PORT as proxy port\n"
						+ " -ns REGEXP\t do not store links that match the regular expression REGEXP (i.e. -ns '.*\\.asp\\?.*').\n"
						+ "\t\t A comma-separated list is accepted using \"|\" as delimiter (i.e. -ns '.*.asp\\?.*|.*index.html?')\n"
						+ " -I REGEXP\t follow links that match the regular expression REGEXP (i.e. -I '.*index.*').\n"
						+ "\t\t A comma-separated list is accepted using \"|\" as delimiter (i.e. -I '.*index.*|.*news.*').\n"
						+ "\t\t Option -np is not consider\n"
						+ " -X REGEXP\t do not follow links that match the regular expression REGEXP (i.e. -X '.*index.*').\n"
						+ "\t\t A comma-separated list is accepted using \"|\" as delimiter (i.e. -X '.*index.*|.*news.*').\n"
						+ "\t\t Option -np is not consider\n"
						+ " -pt\t\t append the time at the ending of the URL (useful in case of multiple downloading of the same URL"
						+ ", e.i. dinamic pages)\n"
						+ " -w WAIT\t wait from 0...WAIT secs between retrievals\n"
						+ " -t\t\t set the number of retries to NUMBER (the default is 1). This option can be used when the\n"
						+ "\t\t web server is busy in order to try the downloading NUMBER times\n"
						+ " -proxyhost HOST\t set HOST as proxy host\n"
						+ " -proxyport PORT\t set PORT as proxy port.");
		System.err.flush();
		System.exit(0);
	}

	/**
	 * Reads cgt, so it needs an open archive; elapsed time is whole seconds.
	 */
	private static void printReport(Date starttime) {
		System.out.println("\n## --- REPORT --- ##\n" + "# Used parameters:   " + cmdparameters + "\n" + "# Followed links:    "
				+ followedURLs + "\n" + "# Downloaded pages:  " + savedURLs);
		if (notfoundURLs > 0)
			System.out.println("# Not found pages:   " + notfoundURLs);
		if (skippedURLs > 0)
			System.out.println("# Skipped pages:     " + skippedURLs);
		System.out.println("# Elaboration time: " + ((System.currentTimeMillis() - starttime.getTime()) / 1000) + "s");
		System.out.println("# Stored documents:  " + cgt.size() + " (" + cgt.getFilepath() + ")");
	}

	/**
	 * Runs at JVM shutdown; only when main has not reached its finally block does it close the
	 * visited-URL set and delete its temporary file, pausing a second before and after.
	 */
	private static class RunWhenShuttingDown extends Thread {

		@Override
		public void run() {
			System.out.flush();
			System.err.flush();
			if (!keepC_on) {
				System.err.println("\n\n## Ctrl-C caught by user! Shutting down...\n");
				try {
					sleep(1000);
					if (tmpFile != null) {
						visitedPages.close();
						File setfile = new File(tmpFile);
						if (setfile.exists()) {
							setfile.delete();
						}
					}
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the temporary visited-URL file; the archive itself is left in place.
	 */
	public void close() throws IOException {
		if (tmpFile != null) {
			File setfile = new File(tmpFile);
			if (setfile.exists()) {
				setfile.delete();
			}
		}
	}
}
