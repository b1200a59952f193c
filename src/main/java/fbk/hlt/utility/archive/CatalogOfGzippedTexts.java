package fbk.hlt.utility.archive;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Archive of gzipped pages (NAME.cgt). Each record is the page key, the time it was stored, its
 * header fields and its bytes, appended with RandomAccessGZIPObjectFile; the sibling NAME.set
 * (SetFile) maps each key to the position of its newest record.
 */
public class CatalogOfGzippedTexts {
	private static final int KEY = 0, TIME = 1, HEADER = 2, DATA = 3;

	private String filepath;
	private RandomAccessGZIPObjectFile data;
	private SetFile index;
	private int records = 0;
	private long lastPos = -1;

	public CatalogOfGzippedTexts(String path, String mode) throws IOException {
		filepath = path;
		data = new RandomAccessGZIPObjectFile(path, mode);
		index = new SetFile(path.replaceAll("\\.cgt$", "") + ".set");
		// counts the records and finds the last one
		long pos = 0;
		while (pos < data.length()) {
			data.seek(pos);
			lastPos = pos;
			pos += 4 + data.readInt();
			records++;
		}
	}

	public void add(String key, byte[] text) {
		add(key, text, null);
	}

	public void add(String key, byte[] text, Map headerFields) {
		HashMap<String, String> header = new HashMap<String, String>();
		if (headerFields != null) {
			for (Object field : headerFields.keySet()) {
				if (headerFields.get(field) != null)
					header.put(field.toString(), headerFields.get(field).toString());
			}
		}
		long pos = data.appendObject(new Object[] { key, new Date(), header, text });
		if (pos >= 0) {
			index.put(key, String.valueOf(pos));
			lastPos = pos;
			records++;
		}
	}

	private Object[] getRecord(String key) {
		String pos = index.get(key);
		if (pos == null)
			return null;
		return (Object[]) data.readObject(Long.parseLong(pos));
	}

	/**
	 * Iterates over the keys of the archive, each once, in the order they were stored (so pages
	 * added later come last).
	 */
	public Iterator iterator() {
		List<String> keys = new ArrayList<String>();
		for (Iterator it = index.iterator(); it.hasNext();)
			keys.add((String) it.next());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				return Long.compare(Long.parseLong(index.get(a)), Long.parseLong(index.get(b)));
			}
		});
		return keys.iterator();
	}

	public boolean contains(String key) {
		return index.contains(key);
	}

	public byte[] getBytes(String key) {
		Object[] record = getRecord(key);
		return record == null ? null : (byte[]) record[DATA];
	}

	/**
	 * The page decoded with its stored encoding (UTF-8 when none or an unknown one is stored); ""
	 * for a missing key.
	 */
	public String getEncodedText(String key) {
		byte[] text = getBytes(key);
		if (text == null)
			return "";
		String encoding = getEncoding(key);
		try {
			return new String(text, encoding == null ? "UTF-8" : encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				return new String(text, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				return new String(text);
			}
		}
	}

	public String getEncoding(String key) {
		return getHeader(key, "encoding");
	}

	public String getHeader(String key, String field) {
		Object[] record = getRecord(key);
		return record == null ? null : ((Map<String, String>) record[HEADER]).get(field);
	}

	/**
	 * The date the entry was stored.
	 */
	public Date getTime(String key) {
		Object[] record = getRecord(key);
		return record == null ? null : (Date) record[TIME];
	}

	public String lastKey() {
		if (lastPos < 0)
			return null;
		Object[] record = (Object[]) data.readObject(lastPos);
		return record == null ? null : (String) record[KEY];
	}

	/**
	 * Number of records stored, a page stored twice counted twice.
	 */
	public int size() {
		return records;
	}

	/**
	 * Number of distinct keys in the index.
	 */
	public int getIndexedDocSize() {
		return index.size();
	}

	public String getFilepath() {
		return filepath;
	}

	public void close() {
		index.close();
		try {
			data.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
