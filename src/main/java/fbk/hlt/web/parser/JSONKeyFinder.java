package fbk.hlt.web.parser;

import java.io.IOException;

import org.json.simple.parser.ContentHandler;

/**
 * Content handler for a resumable JSONParser.parse: after setMatchKey() it stops the parse at each
 * primitive value, so that the caller can read it and resume.
 */
public class JSONKeyFinder implements ContentHandler {
	private Object value;
	private boolean matchAll = false;
	private boolean found = false;
	private boolean end = false;

	/**
	 * Every key's primitive value matches.
	 */
	public void setMatchKey() {
		matchAll = true;
	}

	public Object getValue() {
		return value;
	}

	public boolean isEnd() {
		return end;
	}

	public boolean isFound() {
		return found;
	}

	public void setFound(boolean found) {
		this.found = found;
	}

	public void startJSON() {
		found = false;
		end = false;
	}

	public void endJSON() {
		end = true;
	}

	public boolean primitive(Object value) throws IOException {
		if (matchAll) {
			found = true;
			this.value = value;
			return false;
		}
		return true;
	}

	public boolean startArray() {
		return true;
	}

	public boolean startObject() {
		return true;
	}

	public boolean startObjectEntry(String key) {
		return true;
	}

	public boolean endArray() {
		return true;
	}

	public boolean endObject() {
		return true;
	}

	public boolean endObjectEntry() {
		return true;
	}
}
