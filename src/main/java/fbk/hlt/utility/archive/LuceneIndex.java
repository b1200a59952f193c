package fbk.hlt.utility.archive;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Common function useful for indexing information. It works with Lucene utilities.
 *
 * As example,
 * <pre>
 *   			// Create the index directory if does not exist
 * 				indexdir.mkdirs();
 * 				// try to remove lock if exists
 * 				if (indexdir.isDirectory() &&   LuceneIndex.isLocked(indexdir)) {
 * 					LuceneIndex.unLock(indexdir);
 * 				}
 * 				// create or open the index
 * 				IndexWriter writer = LuceneIndex.createIndex(indexdir, analyzer);
 * 				// create a list where values strored in Document objects have to be added
 * 				List<Document> documents = new Vector<Document>();
 * 				
 * 				Document doc = new Document();
 * 				doc.add(new Field("url", "aaa", Field.Store.YES, Field.Index.NOT_ANALYZED));
 * 				if (titlevec != null && titlevec.size() > 0) {
 * 					for (int i = 0; i < titlevec.size(); i++) {
 * 						doc.add(new Field("title", titlevec.elementAt(i), Field.Store.YES, Field.Index.ANALYZED));
 * 					}
 * 				}
 * 				if (namedvec != null && namedvec.size() > 0) {
 * 					for (int i = 0; i < namedvec.size(); i++) {
 * 						doc.add(new Field("namedentity", namedvec.elementAt(i), Field.Store.YES, Field.Index.ANALYZED));
 * 					}
 * 				}
 * 				if (bodyvec != null && bodyvec.size() > 0) {
 * 					for (int i = 0; i < bodyvec.size(); i++) {
 * 						doc.add(new Field("body", bodyvec.elementAt(i), Field.Store.YES, Field.Index.ANALYZED));
 *	 				}
 *	 			}
 *	 			if (metavec != null && metavec.size() > 0) {
 * 					for (int i = 0; i < metavec.size(); i++) {
 * 						doc.add(new Field("metadata", metavec.elementAt(i), Field.Store.YES, Field.Index.ANALYZED));
 *	 				}
 *	 			}
 *	 			// The fields added to doc have to be added to documents list
 * 				documents.add(doc);
 *				
 * 				// here create another doc as doc to add
 * 				// ... 
 * 				// documents.add(another_doc);
 *  
 * 				// At the end close the writer
 * 				// Effective indexing will be run here
 * 				writer.addDocuments(documents);
 * 				writer.close();
 * </pre>
 *
 */
public abstract class LuceneIndex {

	/**
	 * Create Lucene Index writer object in memory.
	 *
	 * @param indexdir Path to the directory
	 * @param analyzer Specific Lucene analyze (e.g. StandardAnalyzer)
	 * @return the indexwriter to update
	 */
	static public IndexWriter createIndexRAM(File indexdir, Analyzer analyzer) {
		// The writer works on an in-memory copy of indexdir. It is built with create=true, so it
		// starts from an empty index, and nothing it writes ever reaches the disk.
		try {
			if (!indexdir.exists())
				indexdir.mkdirs();
			// create a RAMDirectory for the created temporary index
			RAMDirectory ramDir = new RAMDirectory(indexdir);
			return new IndexWriter(ramDir, analyzer, true);
		} catch (IOException e) {
			System.err.println("Error! The index directory has not been created correctly. (" + indexdir + " "
					+ e.getMessage() + ")");
		}
		// Any IOException ends here, so callers must check for a null writer.
		return null;
	}

	/**
	 * Remove the lock for an index directory
	 *
	 * @param indexdir Path to the directory
	 * @throws IOException is disk file error
	 */
	static public void unLock(File indexdir) throws IOException {
		// Passing false to getDirectory opens the existing directory without erasing it; only the
		// lock is removed.
		IndexReader.unlock(FSDirectory.getDirectory(indexdir, false));
	}

	/**
	 * Create an Index
	 *
	 * @param indexdir Path to the directory
	 * @param analyzer Specific Lucene analyzer (e.g. StandardAnalyzer)
	 * @return the indexwriter to update
	 */
	static public IndexWriter createIndex(File indexdir, Analyzer analyzer) {
		if (!indexdir.exists())
			indexdir.mkdirs();

		IndexWriter writer;
		try {
			// isLocked already clears locks older than two minutes itself; a lock that is still
			// reported here is removed anyway before opening a writer.
			if (isLocked(indexdir))
				unLock(indexdir);
			String[] listfile = indexdir.list();
			Directory outdir = FSDirectory.getDirectory(indexdir);
			// A directory with fewer than three entries is treated as holding no index. The last
			// argument then creates a new index (true) instead of appending to the existing one
			// (false).
			if (listfile.length < 3) {
				writer = new IndexWriter(outdir, true, analyzer, true);
			} else {
				writer = new IndexWriter(outdir, true, analyzer, false);
			}
			return writer;
		} catch (IOException e) {
			System.err.println("Error! The index directory has not been created correctly. (" + indexdir + " "
					+ e.getMessage() + ")");
		}
		return null;
	}

	/**
	 * Loads the index into RAM in order to use it (return only an IndexReader)
	 *
	 * @param indexDir Path to the directory
	 * @return IndexReader object used for searching
	 * @throws IOException is disk file error
	 */
	static public IndexReader useIndexRAM(File indexDir) throws IOException {

		// The whole index is copied into memory, so the reader does not see later changes made on
		// disk.
		RAMDirectory ramDir = new RAMDirectory(indexDir);

		return IndexReader.open(ramDir);
	}

	/**
	 * Test if directory is locked for adding documents
	 *
	 * @param indexPath Path to the directory
	 * @return true if directory is locked
	 */
	static public boolean isLocked(File indexPath) {
		if (indexPath == null || !indexPath.exists())
			return false;
		try {
			// This test has a side effect: a lock on an index last modified more than 120000 ms
			// (two minutes) ago is removed, and false is returned. For example, a lock on an index
			// last written three minutes ago is cleared.
			if (IndexReader.isLocked(indexPath.getCanonicalPath())) {

				// a control of the last modified file has to be done in order to unlock the Index
				Date now = new Date();
				// A lastModified of 0 or less is never treated as stale, so such a lock is
				// reported as held.
				if (IndexReader.lastModified(indexPath) > 0
						&& IndexReader.lastModified(indexPath) < now.getTime() - 120000) {

					IndexReader.unlock(FSDirectory.getDirectory(indexPath, false));
					return false;
				}
				return true;
			}
		} catch (IOException e) {
			// An I/O error while checking is reported as "not locked".
			e.printStackTrace();
			return false;
		}
		return false;
	}
}
