package fbk.hlt.utility.archive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Persistent map of strings kept in a text file, one "key@value" line per put (the value follows
 * the last separator). A later line for the same key overrides an earlier one; merge() rewrites
 * the file with one line per key, sorted by key as ZBIndex expects.
 */
public class SetFile {
	public final static String SEPARATOR = ZBIndex.SEPARATOR;

	private File file;
	private Map<String, String> map = new TreeMap<String, String>();
	private BufferedWriter writer = null;

	public SetFile(String path) throws IOException {
		file = new File(path);
		if (file.exists()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			int pos;
			while ((line = in.readLine()) != null) {
				if ((pos = line.lastIndexOf(SEPARATOR)) >= 0)
					map.put(line.substring(0, pos), line.substring(pos + SEPARATOR.length()));
			}
			in.close();
		}
	}

	public String get(String key) {
		return map.get(key);
	}

	public boolean contains(String key) {
		return map.containsKey(key);
	}

	public int size() {
		return map.size();
	}

	/**
	 * Iterates over a copy of the keys, in key order.
	 */
	public Iterator iterator() {
		return new ArrayList<String>(map.keySet()).iterator();
	}

	public void put(String key, String value) {
		map.put(key, value);
		try {
			if (writer == null)
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			writer.write(key + SEPARATOR + value + "\n");
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clear() throws IOException {
		close();
		map.clear();
		new FileOutputStream(file).close();
	}

	/**
	 * Compacts the file to one line per key.
	 */
	public void merge() throws IOException {
		close();
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		for (Map.Entry<String, String> entry : map.entrySet())
			out.write(entry.getKey() + SEPARATOR + entry.getValue() + "\n");
		out.close();
	}

	public void close() {
		try {
			if (writer != null)
				writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writer = null;
	}
}
