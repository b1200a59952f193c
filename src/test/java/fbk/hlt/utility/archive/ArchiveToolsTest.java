/*
 * Runs the archive tools as separate programs through Program and checks what they print or the
 * files they leave, and also calls AssociationSetCounter, ZBIndex, ValFile, ReverseFileReader and
 * XMLDocument directly. Every program runs with the test's temporary root as its working
 * directory, so any relative paths it uses land inside that root.
 */
package fbk.hlt.utility.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fbk.hlt.Program;
import fbk.hlt.utility.xml.XMLDocument;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive tools' programs and library calls.
 */
public class ArchiveToolsTest {
	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so no store or index
	 * carries over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void associationSetCounterDumpsAStore() throws Exception {
		String path = new File(tmp.getRoot(), "store").getPath();
		AssociationSetCounter asc = new AssociationSetCounter(path, true);
		asc.add(new String[] { "sport", "football" });
		asc.add("sport", "tennis", 3);
		// The store is closed before the dump program opens the same path in another JVM.
		asc.close();
		String out = Program.run(tmp.getRoot(), "fbk.hlt.utility.archive.AssociationSetCounter", path);
		// The dump gives each value with its count, so the size is the sum 1 + 3 = 4; tennis also
		// appears as a key of its own, with no set.
		assertTrue(out, out.contains("\tsport: # SIZE: 4> [1, football, 3, tennis]"));
		assertTrue(out, out.contains("\ttennis: > null"));
	}

	@Test
	public void associationSetCounterRemoveLowersTheCount() throws Exception {
		AssociationSetCounter asc = new AssociationSetCounter(new File(tmp.getRoot(), "store").getPath(), true);
		asc.add("sport");
		asc.add("sport");
		asc.remove("sport");
		// Removing a key that was never added returns -1 and does not create it; sport was added
		// twice and removed once, so its count is 2 - 1 = 1.
		assertEquals(-1, asc.remove("news"));
		assertEquals(1, asc.getCounter("sport"));
		assertFalse(asc.contains("news"));
		asc.close();
	}

	@Test
	public void gzipObjectFileSelfCheckReadsBackTheSecondBitSet() throws Exception {
		// The self-check runs with the temporary root as its working directory, so this folder is
		// made there before it starts.
		new File(tmp.getRoot(), "c:/tmp").mkdirs();
		String out = Program.run(tmp.getRoot(), "fbk.hlt.utility.archive.RandomAccessGZIPObjectFile");
		assertTrue(out, out.contains("readObject (pos 118): {13, 23}"));
		assertTrue(out, out.contains("(true)"));
	}

	@Test
	public void zbIndexMergesKeyFilesAndMapsKeysToValues() throws Exception {
		// Each line of a key file is key@ids. Merging joins the ids of each key in order, so
		// apple@1 2 and apple@5 give apple@1 2 5, and the keys come out sorted.
		Files.write(new File(tmp.getRoot(), "c:\\tmp\\prova1.tmp").toPath(), "apple@1 2\nkiwi@3\n".getBytes());
		Files.write(new File(tmp.getRoot(), "c:\\tmp\\prova2.tmp").toPath(), "apple@5\nbanana@4\n".getBytes());
		Program.run(tmp.getRoot(), "fbk.hlt.utility.archive.ZBIndex");
		assertEquals("apple@1 2 5\nbanana@4\nkiwi@3\n", read(new File(tmp.getRoot(), "c:\\tmp\\zb1.mrg")));

		File index = new File(tmp.getRoot(), "words");
		ZBIndex zb = new ZBIndex(index);
		for (String doc : new String[] { "d1", "d2", "d3", "d4" })
			zb.add("apple", doc);
		zb.add("kiwi", "d2");
		zb.optimize();
		// Reopening the index and optimizing again appends kiwi's new value after its stored one,
		// giving d2 and then d5. A key that was never added gives null, not an empty list.
		zb = new ZBIndex(index);
		zb.add("kiwi", "d5");
		zb.optimize();
		assertEquals(Arrays.asList("d1", "d2", "d3", "d4"), zb.values("apple"));
		assertEquals(Arrays.asList("d2", "d5"), zb.values("kiwi"));
		assertNull(zb.values("pear"));
	}

	@Test
	public void zbIndexKeepsItsKeysWhenOpenedWithLeftoverKeyFiles() throws Exception {
		File index = new File(tmp.getRoot(), "words");
		ZBIndex zb = new ZBIndex(index);
		zb.add("apple", "d1");
		zb.add("kiwi", "d2");
		zb.optimize();
		// two sorted key files left by an interrupted run, with the ids of d1 and d2
		Files.write(new File(tmp.getRoot(), "words0_1.tmp").toPath(), "kiwi@0\n".getBytes());
		Files.write(new File(tmp.getRoot(), "words1_1.tmp").toPath(), "pear@1\n".getBytes());
		// Opening the index takes in the leftover files: kiwi gains the id of d1, which sorts
		// before its stored d2, and pear becomes a new key with the id of d2.
		zb = new ZBIndex(index);
		assertEquals(Arrays.asList("d1"), zb.values("apple"));
		assertEquals(Arrays.asList("d1", "d2"), zb.values("kiwi"));
		assertEquals(Arrays.asList("d2"), zb.values("pear"));
	}

	@Test
	public void zbIndexOptimizeFailsOnAKeyItCannotStore() throws Exception {
		ZBIndex zb = new ZBIndex(new File(tmp.getRoot(), "words"));
		zb.add("apple", "d1");
		// Optimize must throw StringIndexOutOfBoundsException on a key that contains a line break;
		// if it returns normally, the test fails.
		zb.add("two\nlines", "d1");
		zb.add("kiwi", "d1");
		try {
			zb.optimize();
			fail("kiwi was dropped, and optimize returned");
		} catch (StringIndexOutOfBoundsException e) {
		}
	}

	@Test
	public void valFileMapsValuesToIdsAcrossReopen() throws Exception {
		File file = new File(tmp.getRoot(), "values.val");
		ValFile vf = new ValFile(file);
		// Ids start at 0 and follow the order in which values are added, not the values
		// themselves; adding a value that is already present returns -1 and takes no id.
		assertEquals(0, vf.add("beta"));
		assertEquals(1, vf.add("alpha"));
		assertEquals(-1, vf.add("beta"));
		vf.close();
		// After reopening, the ids are read back from the file, and the next new value continues
		// at 2.
		vf = new ValFile(file);
		assertEquals(1, vf.get("alpha"));
		assertEquals("beta", vf.get(0));
		assertEquals(2, vf.add("gamma"));
		assertEquals(-1, vf.get("delta"));
	}

	@Test
	public void valFileFindsTheValueOnTheLastLine() throws Exception {
		File file = new File(tmp.getRoot(), "values.val");
		ValFile vf = new ValFile(file);
		vf.add("a");
		vf.add("b");
		vf.add("the longest value, on the last line");
		vf.close();
		vf = new ValFile(file);
		// The value on the last line, which is also the longest, is found both by get and by the
		// duplicate check in add.
		assertEquals(2, vf.get("the longest value, on the last line"));
		assertEquals(-1, vf.add("the longest value, on the last line"));
	}

	@Test
	public void valFileGetsValuesByIdWhileAdding() throws Exception {
		ValFile vf = new ValFile(new File(tmp.getRoot(), "values.val"));
		assertEquals(0, vf.add("beta"));
		assertEquals("beta", vf.get(0));
		assertEquals(1, vf.add("alpha"));
		assertEquals("beta", vf.get(0));
		assertEquals("alpha", vf.get(1));
		assertEquals(2, vf.add("città"));
		assertEquals("città", vf.get(2));
	}

	@Test
	public void valFileClearForgetsTheOldValues() throws Exception {
		ValFile vf = new ValFile(new File(tmp.getRoot(), "values.val"));
		vf.add("beta");
		vf.add("alpha");
		vf.clear();
		assertEquals(-1, vf.get("beta"));
		// After clear, the old values are unknown and numbering starts again from 0.
		assertEquals(0, vf.add("gamma"));
		assertEquals("gamma", vf.get(0));
	}

	@Test
	public void reverseFileReaderReadsLinesBackwards() throws Exception {
		File file = tmp.newFile("lines.txt");
		// The lines mix line ends, and the last one has no line break. Each line comes back
		// without its line end, last line first, and then null.
		Files.write(file.toPath(), "first\r\nsecond\nthird".getBytes("UTF-8"));
		ReverseFileReader reader = new ReverseFileReader(file.getPath());
		assertEquals("third", reader.readLine());
		assertEquals("second", reader.readLine());
		assertEquals("first", reader.readLine());
		assertNull(reader.readLine());
		reader.close();
	}

	@Test
	public void xmlDocumentWritesUniqueRootContent() throws Exception {
		XMLDocument xml = new XMLDocument();
		Element el = xml.createElement("item", null);
		xml.addContent(el, "città");
		// addRootContent returns 1 when it adds an element and 0 for an equal clone, so the
		// written root holds a single item, indented by two spaces, with CR LF line ends.
		assertEquals(1, xml.addRootContent(el));
		assertEquals(0, xml.addRootContent((Element) el.clone()));
		File file = new File(tmp.getRoot(), "out.xml");
		xml.writeFile(file.getPath(), "UTF-8");
		assertTrue(read(file).contains("<xml>\r\n  <item>città</item>\r\n</xml>"));
	}

	@Test
	public void dayPrintsDatesAndTwoWeekIntervals() throws Exception {
		String out = Program.run(tmp.getRoot(), "fbk.hlt.utility.time.Day");
		assertTrue(out, out.contains("dal 20080114 al 20080127"));
	}
}
