package fbk.hlt.web;

import fbk.hlt.utility.archive.CatalogOfGzippedTexts;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores pages in a new archive, as WebDown does, and runs WebParser on it with a parser class.
 */
public class ParserRun {
	/**
	 * @param urlsAndPages the key (URL) of each page followed by its HTML
	 * @return the XML collection WebParser wrote
	 */
	public static String parse(String parserClass, String... urlsAndPages) throws Exception {
		File dir = Files.createTempDirectory("parserrun").toFile();
		File archive = new File(dir, "pages.cgt"), xml = new File(dir, "pages.xml");
		CatalogOfGzippedTexts cgt = new CatalogOfGzippedTexts(archive.getPath(), "rw");
		Map<String, String> header = new HashMap<String, String>();
		header.put("encoding", "UTF-8");
		header.put("content-type", "text/html");
		for (int i = 0; i + 1 < urlsAndPages.length; i += 2)
			cgt.add(urlsAndPages[i], urlsAndPages[i + 1].getBytes("UTF-8"), header);
		cgt.close();
		WebParser.main(new String[] { "-cl", parserClass, "-O", xml.getPath(), archive.getPath() });
		return new String(Files.readAllBytes(xml.toPath()), "UTF-8");
	}
}
