/*
 * Holds one index field's name with its Lucene store, index and term-vector settings; a field
 * built from a name alone is stored, tokenized and has no term vectors.
 */
package fbk.hlt.web.indexing;

import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.Field.TermVector;

/**
 * Representation of an index field and its attributes.
 */
public class IndexField {
	
	String fieldname;
	Store store = Store.YES;
	Index index = Index.TOKENIZED;
	TermVector termvector = TermVector.NO;
	
	/**
	 * The store, index and term-vector settings keep their defaults.
	 */
	public IndexField(String field) {
		fieldname = field;
	}
	
	public IndexField(String field,Store store,Index index,TermVector termvector) {
		this.fieldname = field;
		this.store = store;
		this.index = index;
		this.termvector = termvector;
	}

}
