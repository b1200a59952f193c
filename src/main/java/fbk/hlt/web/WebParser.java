package fbk.hlt.web;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Parses the pages of a web archive (.cgt) with a parser class and writes them as an XML
 * collection, one element per line:
 *
 * <pre>
 * &lt;xml archive="PATH.cgt"&gt;
 * &lt;file id="N"&gt;
 * &lt;url&gt;URL&lt;/url&gt;
 * &lt;dtime&gt;yyyy-MM-dd HH:mm:ss&lt;/dtime&gt;       the time the page was stored
 * &lt;NAME&gt;value&lt;/NAME&gt;                     one line per header field
 * &lt;content&gt;body&lt;/content&gt;
 * &lt;/file&gt;
 * &lt;/xml&gt;
 * </pre>
 *
 * The parser is any class with a public constructor without arguments and the methods
 * getHeader(String url, String page) (a Map, or null for no header) and getBody(String url, String
 * page), as WebPageInterface declares them. A new parser is made for each page, because parsers keep
 * the state of a page between the two calls.
 */
public class WebParser {

	/**
	 * Form of the dtime element.
	 */
	static SimpleDateFormat dtimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Parse arguments and call parse.
	 *
	 * @param args arguments
	 */
	public static void main(String[] args) {
		String inpath = null, classParser = null, outPath = null, outEncoding = "UTF-8";

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-e") && i + 1 < args.length) {
				outEncoding = args[++i];
			} else if (args[i].equals("-O") && i + 1 < args.length) {
				outPath = args[++i];
			} else if (args[i].equals("-cl") && i + 1 < args.length) {
				classParser = args[++i];
			} else if (inpath == null && !args[i].startsWith("-")) {
				inpath = args[i];
			} else {
				System.err.println("WebParser: illegal option " + args[i]);
				inpath = null;
				break;
			}
		}

		if (inpath == null || classParser == null) {
			System.err.println("\n\nUsage:\n\n"
					+ "\tjava -cp \"lib/*\" fbk.hlt.web.WebParser -cl PARSER_CLASS [-O OUTPUT_FILE] [-e ENCODING] <file.cgt>\n\n"
					+ " -cl CLASS\t parser class (e.g. TestParser, fbk.hlt.web.parser.JSONPageParser)\n"
					+ " -O FILE\t write the XML collection to FILE (the default is the standard output)\n"
					+ " -e ENCODING\t encoding of the XML collection (the default is UTF-8)\n");
		} else if (!new File(inpath).exists()) {
			System.err.println("WebParser: File " + inpath + " doesn't exist");
		} else {
			try {
				parse(classParser, inpath, outPath, outEncoding);
			} catch (Exception e) {
				System.err.println("WebParser: " + e);
			}
		}
	}

	/**
	 * Writes the XML collection of the archive parsed with the given parser class.
	 *
	 * @param classParser name of the parser class
	 * @param archive path of the .cgt archive
	 * @param outputPath output file; if null the standard output is used
	 * @param encoding encoding of the output
	 * @throws Exception the parser class can't be used, or the archive can't be read or the output
	 *             written
	 */
	public static void parse(String classParser, String archive, String outputPath, String encoding) throws Exception {
		Class cl = Class.forName(classParser);
		Method getHeader = cl.getMethod("getHeader", String.class, String.class);
		Method getBody = cl.getMethod("getBody", String.class, String.class);

		OutputStream os = System.out;
		if (outputPath != null) {
			File outFile = new File(outputPath);
			if (outFile.getParentFile() != null)
				outFile.getParentFile().mkdirs();
			os = new FileOutputStream(outFile);
		}
		Writer out = new BufferedWriter(new OutputStreamWriter(os, encoding));
		CatalogOfGzippedTexts cgt = new CatalogOfGzippedTexts(archive, "r");
		int id = 0, failed = 0;
		try {
			out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
			out.write("<xml archive=\"" + escape(new File(archive).getAbsolutePath()).replace("\"", "&quot;") + "\">\n");
			for (Iterator keys = cgt.iterator(); keys.hasNext();) {
				String key = (String) keys.next(), url = key;
				// images and other files stored by WebDown -img/-all are no pages (WebDown's own test
				// before it follows links)
				String contentType = cgt.getHeader(key, "content-type");
				if (contentType != null && contentType.trim().length() != 0 && !contentType.contains("xml")
						&& !contentType.contains("text"))
					continue;
				String page = cgt.getEncodedText(key);
				Map header;
				String body;
				try {
					Object parser = cl.newInstance();
					header = (Map) getHeader.invoke(parser, url, page);
					body = (String) getBody.invoke(parser, url, page);
				} catch (InvocationTargetException e) {
					System.err.println("# ERROR! " + url + " ...NOT PARSED (" + e.getCause() + ")");
					failed++;
					continue;
				}
				out.write("<file id=\"" + (++id) + "\">\n");
				// a url field of the header (the page's own address) takes the place of the key
				if (header != null && header.get("url") != null)
					url = header.get("url").toString();
				out.write("<url>" + escape(url) + "</url>\n");
				out.write("<dtime>" + dtimeFormatter.format(cgt.getTime(key)) + "</dtime>\n");
				if (header != null) {
					for (Object field : header.keySet()) {
						Object value = header.get(field);
						if (value == null || field.equals("url"))
							continue;
						String name = field.toString().replaceAll("[^\\w.:-]", "_");
						out.write("<" + name + ">" + escape(value.toString().replaceAll("\\s*[\\r\\n]+\\s*", " ")) + "</" + name + ">\n");
					}
				}
				out.write("<content>" + escape(body == null ? "" : body) + "</content>\n");
				out.write("</file>\n");
			}
			out.write("</xml>\n");
		} finally {
			cgt.close();
			out.flush();
			if (outputPath != null)
				out.close();
		}
		System.err.println("# WebParser: " + id + " pages of " + archive + " parsed with " + classParser
				+ (failed > 0 ? " (" + failed + " failed)" : "") + (outputPath != null ? " -> " + outputPath : ""));
	}

	/**
	 * Escapes the XML markup characters and drops the control characters that XML does not allow.
	 */
	private static String escape(String text) {
		return text.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Reads the time of a dtime element.
	 *
	 * @param time time as yyyy-MM-dd HH:mm:ss
	 * @return the time as yyyyMMddHHmmss, or null when it can't be read
	 */
	public static String getTime(String time) {
		Date date = dtimeFormatter.parse(time.trim(), new ParsePosition(0));
		return date == null ? null : new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date);
	}
}
