/*
 * Checks three library pieces of the indexing, each on its own: the text the tokenizer returns,
 * LuceneIndex's writer that creates or appends together with its lock helpers and RAM loading, and
 * MentionsManager's store of mention occurrences, which is read back through AssociationSetCounter
 * once the manager is closed.
 */
package fbk.hlt.web.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotation.MentionsManager;
import annotation.ReferenceType;

import fbk.hlt.utility.archive.AssociationSetCounter;
import fbk.hlt.utility.archive.LuceneIndex;

import java.io.File;
import java.util.Arrays;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Library calls of the indexing: MultilanguageTokenizer, LuceneIndex and the mentions store.
 */
public class IndexingLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tokenizeKeepsLowercasedTermsOfTwoCharactersOrMore() throws Exception {
		// "A" and "2" are dropped as one-character terms and punctuation goes. The rest is
		// lowercased, and each kept term is preceded by a space, so the result starts with one.
		assertEquals(" new day for dogs", MultilanguageTokenizer.tokenize("A new Day, 2 for dogs!"));
		assertEquals("", MultilanguageTokenizer.tokenize(""));
	}

	@Test
	public void luceneIndexCreatesAppendsUnlocksAndLoadsIntoRam() throws Exception {
		File dir = new File(tmp.getRoot(), "idx");
		for (int i = 0; i < 2; i++) {
			// The second pass opens the same folder again. The count of 2 at the end therefore
			// shows that createIndex appends to an existing index instead of replacing it.
			IndexWriter writer = LuceneIndex.createIndex(dir, new StandardAnalyzer(new String[0]));
			Document doc = new Document();
			doc.add(new Field("url", "u" + i, Field.Store.YES, Field.Index.NOT_ANALYZED));
			writer.addDocument(doc);
			if (i == 1)
				assertTrue(LuceneIndex.isLocked(dir));
			writer.close();
		}
		assertFalse(LuceneIndex.isLocked(dir));
		assertEquals(2, LuceneIndex.useIndexRAM(dir).numDocs());
		IndexWriter open = LuceneIndex.createIndex(dir, new StandardAnalyzer(new String[0]));
		// unLock removes the lock of a writer that is still open. The writer is closed only
		// afterwards.
		LuceneIndex.unLock(dir);
		assertFalse(LuceneIndex.isLocked(dir));
		open.close();
	}

	@Test
	public void mentionsManagerGivesEqualMentionsOneReference() throws Exception {
		MentionsManager mentions = new MentionsManager(tmp.getRoot());
		assertEquals("per#Mario_Rossi", mentions.addMention("1", "4", "Mario Rossi", new ReferenceType("per"), " "));
		// Extra spaces around and inside the words still give the same reference. Each call adds
		// one item: the document id, the start and the context. Here that is "2 9 30 said", while
		// the first call, whose context is a single space, is stored as just "1 4".
		assertEquals("per#Mario_Rossi", mentions.addMention("2", "9 30", " Mario  Rossi", new ReferenceType("per"), "said"));
		// A different type gives a separate reference, even for the same words.
		assertEquals("loc#Mario_Rossi", mentions.addMention("2", "12", "Mario Rossi", new ReferenceType("loc"), ""));
		mentions.close();
		AssociationSetCounter store = new AssociationSetCounter(new File(tmp.getRoot(), "mentions.asc").getPath());
		assertEquals(2, store.getCounter("per#Mario_Rossi"));
		assertEquals(Arrays.asList("1 4", "2 9 30 said"), store.getItems("per#Mario_Rossi"));
		assertEquals(1, store.getCounter("loc#Mario_Rossi"));
		store.close();
	}
}
