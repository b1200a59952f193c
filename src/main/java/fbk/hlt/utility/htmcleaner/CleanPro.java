package fbk.hlt.utility.htmcleaner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElements;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StartTagType;
import net.htmlparser.jericho.Tag;

/**
 * Cuts an HTML page into text spans (Sentence), one for each run of text between block-level tags,
 * and returns either the text of all of them or only the relevant part. A span is content when it
 * has enough words, enough stop words and few of its words inside links; the relevant text is the
 * content spans, the short spans that share their container with one, and the heading that opens
 * the run of short spans before one. Link lists, menus, boilerplate and the text of nav, aside and
 * footer elements fall out.
 * The language only chooses the stop words; with none, or one not listed, those of every listed
 * language count.
 */
public class CleanPro {

	private static final Map<String, String> STOPWORDS = new HashMap<String, String>();
	static {
		STOPWORDS.put("en", "the of and to a in is it that for on with as was by at from be are this an or not but have his her they which");
		STOPWORDS.put("it", "il lo la i gli le l di da in con su per tra un una e è che non si del della dei delle nel nella al alla ha sono come anche");
		STOPWORDS.put("fr", "le la les l de des du d un une et en est que qui dans pour pas sur au aux avec par il elle ce se ne sont");
		STOPWORDS.put("de", "der die das und in zu den von mit ist nicht ein eine sich des auf für im dem auch es als wird an");
		STOPWORDS.put("es", "el la los las de del y en que un una es por con para no se al lo su como más pero");
		STOPWORDS.put("ar", "في من على إلى أن عن مع هذا هذه التي الذي كان ما لا قد و ثم أو بين بعد");
	}
	/** Elements whose text is not shown on the page. */
	private static final Set<String> HIDDEN = new HashSet<String>(Arrays.asList("head", "title", "script", "style", "noscript"));
	private static final Set<String> INLINE = HTMLElements.getInlineLevelElementNames();
	private static final String BOILERPLATE = ".*/(nav|aside|footer)(/.*)?";

	private Set<String> stopwords = new HashSet<String>();

	public CleanPro() {
		setLanguage(null);
	}

	public CleanPro(String lang) {
		setLanguage(lang);
	}

	/**
	 * Takes a code such as "it" or "en-US".
	 */
	public void setLanguage(String lang) {
		stopwords.clear();
		String words = lang == null ? null : STOPWORDS.get(lang.toLowerCase().split("[-_]")[0]);
		if (words != null)
			stopwords.addAll(Arrays.asList(words.split(" ")));
		else
			for (String list : STOPWORDS.values())
				stopwords.addAll(Arrays.asList(list.split(" ")));
	}

	/**
	 * All the visible text of the page (no head, script or style), one span a line.
	 */
	public String getAllText(String html) {
		StringBuffer sb = new StringBuffer();
		for (Sentence s : cut(html))
			sb.append(s.getText()).append('\n');
		return sb.toString();
	}

	/**
	 * The main text of the page, one span a line, in page order.
	 */
	public StringBuffer getRelevantText(String html) {
		List<Sentence> spans = cut(html);
		Set<Sentence> kept = new HashSet<Sentence>();
		Set<Integer> containers = new HashSet<Integer>();
		for (Sentence s : spans) {
			if (isContent(s)) {
				kept.add(s);
				containers.add(container(s));
				for (Sentence prev = s.getPrev(); prev != null && !isBoilerplate(prev) && !isContent(prev); prev = prev.getPrev())
					if (prev.getCleantag().matches("h[1-6]")) {
						kept.add(prev);
						break;
					}
			}
		}
		StringBuffer sb = new StringBuffer();
		for (Sentence s : spans)
			if (kept.contains(s) || (!isBoilerplate(s) && containers.contains(container(s))))
				sb.append(s.getText()).append('\n');
		return sb;
	}

	private boolean isBoilerplate(Sentence s) {
		return s.getTextcount() == 0 || s.getAtextcount() * 2 > s.getTextcount()
				|| s.getPathtag().matches(BOILERPLATE);
	}

	private boolean isContent(Sentence s) {
		return !isBoilerplate(s) && s.getTextcount() >= 10 && s.getStopcount() * 7 >= s.getTextcount();
	}

	/**
	 * The element that holds the span's own block element, by its position in the page.
	 */
	private Integer container(Sentence s) {
		List ids = s.getPathids();
		return ids.size() < 2 ? Integer.valueOf(-1) : (Integer) ids.get(ids.size() - 2);
	}

	private List<Sentence> cut(String html) {
		Source source = new Source(html);
		source.setLogger(null); // the callers' own parse of the page already reports its faults
		source.fullSequentialParse();
		Cutter c = new Cutter(source);
		c.content(0, source.length(), source.getChildElements(), false);
		c.flush();
		return c.spans;
	}

	/**
	 * Walks the element tree, gathering the text of the current block element until the next
	 * block tag or line break.
	 */
	private class Cutter {
		Source source;
		List<Sentence> spans = new ArrayList<Sentence>();
		StringBuffer text = new StringBuffer();
		StringBuffer atext = new StringBuffer();
		int begin = -1;
		int end;
		String path = "";
		List<Integer> ids = new ArrayList<Integer>();
		StartTag tag;

		Cutter(Source source) {
			this.source = source;
		}

		void content(int from, int to, List<Element> children, boolean anchor) {
			for (Element child : children) {
				add(from, child.getBegin(), anchor);
				walk(child, anchor);
				from = child.getEnd();
			}
			add(from, to, anchor);
		}

		void walk(Element el, boolean anchor) {
			String name = el.getName();
			if (el.getStartTag().getStartTagType() != StartTagType.NORMAL || HIDDEN.contains(name))
				return;
			if (name.equals("br")) {
				flush();
				return;
			}
			boolean block = !INLINE.contains(name);
			String outerPath = path;
			StartTag outerTag = tag;
			if (block) {
				flush();
				path = path + "/" + name;
				ids.add(el.getBegin());
				tag = el.getStartTag();
			}
			int to = el.getEndTag() == null ? el.getEnd() : el.getEndTag().getBegin();
			content(el.getStartTag().getEnd(), to, el.getChildElements(), anchor || name.equals("a"));
			if (block) {
				flush();
				path = outerPath;
				ids.remove(ids.size() - 1);
				tag = outerTag;
			}
		}

		void add(int from, int to, boolean anchor) {
			if (from >= to)
				return;
			Tag stray = source.getNextTag(from); // an end tag that no element holds
			if (stray != null && stray.getBegin() < to) {
				add(from, stray.getBegin(), anchor);
				add(stray.getEnd(), to, anchor);
				return;
			}
			String piece = CharacterReference.decode(source.subSequence(from, to)).replaceAll("[\\s\\u00A0]+", " ");
			text.append(piece);
			if (anchor)
				atext.append(piece).append(' ');
			if (piece.trim().length() > 0) {
				if (begin < 0)
					begin = from;
				end = to;
			}
		}

		void flush() {
			String t = text.toString().replaceAll(" +", " ").trim();
			if (t.length() > 0) {
				Sentence s = new Sentence(begin, end);
				s.setText(t);
				s.setPathtag(path);
				s.setPathids(new ArrayList<Integer>(ids));
				s.setOrigtag(tag == null ? "" : tag.toString());
				s.setCleantag(tag == null ? "" : tag.getName());
				int stops = 0;
				List<String> words = words(t);
				for (String w : words)
					if (stopwords.contains(w))
						stops++;
				s.setTextcount(words.size());
				s.setAtextcount(words(atext.toString()).size());
				s.setStopcount(stops);
				if (!spans.isEmpty())
					s.setPrev(spans.get(spans.size() - 1));
				spans.add(s);
			}
			text.setLength(0);
			atext.setLength(0);
			begin = -1;
		}
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String w : text.toLowerCase().split("[^\\p{L}\\p{M}\\p{N}]+"))
			if (w.length() > 0)
				words.add(w);
		return words;
	}
}
