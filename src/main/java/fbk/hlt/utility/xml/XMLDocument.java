/*
 * Builds a JDOM document in memory and writes it to disk. Elements are made from a name and an
 * attribute table and appended under the root, while addRootContent skips any element whose text
 * value was already added. The root defaults to an element named xml when none was set, and
 * writeFile serialises the whole tree pretty-printed.
 */
package fbk.hlt.utility.xml;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLDocument {
	Document doc;
	/**
	 * Hash codes of the text values of elements added through addRootContent, stored as boxed
	 * Integers; entries are only ever added.
	 */
	ArrayList uniqueElementId = new ArrayList();

	public void setRoot(Element el) {
		doc = new Document(el);
	}

	public Element createElement(String elname, Hashtable attrs) {
		Enumeration e;
		Element el1 = new Element(elname);
		// A null table yields an element with no attributes; keys and values must be Strings, or
		// the casts throw.
		if (attrs != null) {

			for (e = attrs.keys(); e.hasMoreElements();) {
				String s = (String) e.nextElement();

				el1.setAttribute(s, (String) attrs.get(s));
			}
		}
		return el1;
	}

	public void addContent(Element el, String content) {
		el.addContent(content);
	}

	public void addContent(Element el, Element el2) {
		el.addContent(el2);
	}

	/**
	 * Adds the element to the root unless an element with the same text value
	 * was already added.
	 * 
	 * @return 1 if the element was added, 0 otherwise
	 */
	public int addRootContent(Element el) {

		if (doc == null || doc.getRootElement() == null) {
			setRoot(new Element("xml"));
		}

		// Elements whose full text content (getValue) has the same hash code count as duplicates,
		// whatever their names or attributes.
		if (!uniqueElementId.contains(el.getValue().hashCode())) {
			addContent(doc.getRootElement(), el);
			uniqueElementId.add(el.getValue().hashCode());
			return 1;
		} else
			return 0;
	}

	public void writeISOFile(String filepath) {
		writeFile(filepath, "ISO-8859-1");
	}

	public void writeFile(String filepath, String encoding) {
		XMLOutputter outputter = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		// With a null encoding the declaration keeps the Format default, and the writer below uses
		// the platform charset.
		if (encoding != null)
			format.setEncoding(encoding);
		outputter.setFormat(format);
		BufferedWriter out;
		FileOutputStream file = null;
		try {
			file = new FileOutputStream(filepath);
			if (encoding != null) {
				out = new BufferedWriter(new OutputStreamWriter(
						file, encoding));
			} else {
				out = new BufferedWriter(new OutputStreamWriter(
						file));
			}

			outputter.output(doc, out);

			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// the file is released on the error paths too
			try { if (file != null) file.close(); } catch (IOException e) { e.printStackTrace(); }
		}

	}
}
