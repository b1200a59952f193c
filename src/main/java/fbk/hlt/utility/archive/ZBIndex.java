/*
 * Keeps an on-disk inverted index from string keys to sets of integer value ids, with each value
 * string numbered through a separate value file. Calls to add collect key@id entries in memory
 * and, when free heap runs low, spill them as sorted temporary files that binaryMerge combines
 * level by level. optimize then folds those files and the existing index into one merge file,
 * which saveIntoIndex parses back into bitsets. Small bitsets are stored inline in the key file as
 * #-separated ids; larger ones are appended to the compressed object file and referenced by their
 * position.
 */
package fbk.hlt.utility.archive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ZBIndex {

	private String keyfile;
	private File valfile;
	/**
	 * Pending key@valueId entries not yet written to a temporary file; add replaces it with a
	 * fresh list after each spill.
	 */
	private ArrayList addedkeyslist = new ArrayList();

	/**
	 * Holds the appended BitSet objects of keys with more than three ids; the key file stores
	 * their positions.
	 */
	private RandomAccessGZIPObjectFile zbfile;
	
	private SetFile keyhashfile;
	private SetFile valhashfile;
	
	private String archivePath;
	private String indexName;
	
	/**
	 * Temporary sorted files waiting to be merged, named by merge level, e.g. <index>0_1.tmp at
	 * level 0.
	 */
	private ArrayList tmpMergeFiles = new ArrayList();
	/**
	 * Counter that gives each spill and merge output a distinct file name.
	 */
	private int countmergedfiles = 0;
	public final static String SEPARATOR ="@";
	
	/**
	 * Snapshot of key to stored form, filled by keepInMemory; when set, getValue reads it instead
	 * of the key file.
	 */
	private HashMap cache=null;

	/**
	 * After init this is one tenth of the maximum heap; add compares free memory against multiples
	 * of it.
	 */
	private long heapMaxSize;
	/**
	 * Static, so every ZBIndex in the JVM shares it: the number of tenths of the heap that must
	 * stay free before the next countdown step.
	 */
	private static int countHeapUse;

	/**
	 * Opens the index with its own value file, then runs optimize so temporary files left in the
	 * directory are folded into the key file; IOExceptions from optimize are only printed.
	 */
	public ZBIndex (File file) throws Exception {
		init(file.getName(), file.getParent());
		valhashfile = new SetFile(valfile.getCanonicalPath());
		try {
			optimize();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a value dictionary supplied by the caller, so several indexes can share value ids; this
	 * index's own .vlz file is deleted first.
	 */
	public ZBIndex (File file, SetFile vlfile) {
		init(file.getName(), file.getParent());
		valfile.delete();
		valhashfile = vlfile;
		try {
			optimize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init(String indexname, String dirpath){
		heapMaxSize = Runtime.getRuntime().maxMemory();
		// Example: with 1000 MB max and 500 MB free the ratio is 2, which has one trailing zero,
		// so the counter starts at 9 and heapMaxSize becomes 100 MB; a ratio of 3 has no trailing
		// zero and gives 10.
		countHeapUse = 10 - Long.numberOfTrailingZeros(heapMaxSize / Runtime.getRuntime().freeMemory());
		heapMaxSize /= 10;

		// Any of the three extensions is stripped, so the index can be opened from whichever of
		// its files is given.
		if(indexname.endsWith(".kyb")) { 
			indexname=indexname.replaceAll("\\.kyb$", "");
		} else if (indexname.endsWith(".vlz")) {
			indexname=indexname.replaceAll("\\.vlz$", "");
		} else if (indexname.endsWith(".zb")) {
			indexname=indexname.replaceAll("\\.zb$", "");
		}

		indexName = indexname;

		File tmp = new File(dirpath, indexname);
		archivePath = tmp.getPath();

		System.err.println("Opening index "+indexname+" ("+dirpath+")");
		
		keyfile = archivePath + ".kyb";
		valfile = new File(archivePath + ".vlz");
		File zb = null;
		
		try {
			zb = new File(archivePath + ".zb");
			// Creates an empty object file on first use so it can be opened for random access.
			if (! zb.exists()){
				zb.delete();
				zb.createNewFile();
			}			
			if(zb.canWrite()) zbfile = new RandomAccessGZIPObjectFile(archivePath + ".zb", "rw");
			else zbfile = new RandomAccessGZIPObjectFile(archivePath + ".zb", "r");
				
			keyhashfile = new SetFile(keyfile);
							
			File dirindex = new File(dirpath);	
			File listfiles[] = dirindex.listFiles();
					
			// Numbered .mrg files found here are loaded into the index at once, while
			// level-numbered .tmp files are queued for the next merge.
			for(int i=0; i<listfiles.length; i++){
				if (listfiles[i].getName().matches("^" + indexname + "[0-9]+\\.mrg$")){
					System.err.println("Parsing... (" + indexname + ") " + listfiles[i].getName());
					saveIntoIndex(listfiles[i]);
				}
				if (listfiles[i].getName().matches("^" + indexname + "[0-9]+\\_.+\\.tmp$")){
					System.err.println("Parsing... (" + indexname + ") " + listfiles[i].getName());
					tmpMergeFiles.add(listfiles[i]);
				}
			}
		} catch (Exception e) {
			// Errors while opening are only printed, so zbfile or keyhashfile can stay null.
			System.err.println("ZBIndex error: "+e.getMessage());
			
		}
	}

	public SetFile getValueFile(){
		return valhashfile;
	}
	
	public int occorrences(String key) throws IOException{
		
		BitSet val=(BitSet) getValue(key);
		if(val!=null)
			return val.cardinality();
		return 0;
	}

	/**
	 * Returns null for a null or empty bitset. Ids in the value file beyond its size are ignored,
	 * and the loop stops at the first set bit past the number of values.
	 */
	public Vector values(BitSet bs) throws IOException{
		if(bs!=null && bs.cardinality()>0){
			Vector values = new Vector();
			// the value file maps each value to its id: look the ids up the other way round
			String[] valueOfId = new String[valhashfile.size()];
			for (Iterator it = valhashfile.iterator(); it.hasNext();) {
				String value = (String) it.next();
				int id = Integer.parseInt(valhashfile.get(value));
				if (id < valueOfId.length) valueOfId[id] = value;
			}
			for (int i = bs.nextSetBit(0); i >= 0 && i < valueOfId.length; i = bs.nextSetBit(i + 1)) 
				values.addElement(valueOfId[i]);
			return values;
		}
		else return null;
	}

	/**
	 * A new value gets the current dictionary size as its id, so ids run 0, 1, 2 in first-seen
	 * order and serve as bit positions.
	 */
	private int getValueId(String value) throws Exception{
		String pos = valhashfile.get(value); 
		if (pos==null) {
			int size= valhashfile.size();
			valhashfile.put(value,String.valueOf(size));
			return size;
		} else {
			return Integer.parseInt(pos);
		}
	}

	public Vector values(String key) throws IOException{
		BitSet val=(BitSet)getValue(key);
		if(val!=null){
			return values(val);
		} 
		else return null; 
	}
	
	/**
	 * Empty keys are ignored. Each time free memory falls below countHeapUse tenths of the heap
	 * the counter drops by one; the first add after it reaches 1 spills the list and recomputes
	 * the counter from the max/free ratio.
	 */
	public void add(String key, String value) throws Exception{			
		if(key.length()>0) {
			addedkeyslist.add(key+ SEPARATOR + getValueId(value));
			
			if (countHeapUse == 1) {
				System.err.println(indexName + " appendValues keys=" + addedkeyslist.size());
				appendValues();
				// Dropping the list before gc lets its entries be collected before free memory is
				// measured again.
				addedkeyslist =null;
				Runtime.getRuntime().gc();

				addedkeyslist = new ArrayList();
				countHeapUse = 10 - Long.numberOfTrailingZeros(heapMaxSize * 10 / Runtime.getRuntime().freeMemory());
			} else 	if (Runtime.getRuntime().freeMemory() < heapMaxSize * countHeapUse) {
				System.err.print("."+countHeapUse+". ");
				countHeapUse--;
			}
		}
	}

	/**
	 * Writes one line per key: sorted entries a@0, a@0, a@2, b@1 give "a@0 2" and "b@1", since a
	 * key's first entry is written whole, later ids follow a space and an entry equal to the
	 * previous one is skipped. Returns false when nothing was pending or writing failed.
	 */
	private boolean appendValues() {
		if (addedkeyslist.size() > 0){
			countmergedfiles++;
			// Spills always start at merge level 0; the hex counter keeps their names distinct.
			File out = new File(archivePath + "0_"+Integer.toHexString(countmergedfiles)+".tmp");
			try {
				Collections.sort(addedkeyslist, new KeyComparator());
				BufferedWriter os = new BufferedWriter(new FileWriter(out));
				int separatorPosition;
				String currKey="";
				for(int i=0;i<addedkeyslist.size();i++){
					separatorPosition= ((String) addedkeyslist.get(i)).lastIndexOf(SEPARATOR); 
					// Sorting puts a key's entries next to each other, so a prefix match with the
					// current key means that key continues.
					if(((String)addedkeyslist.get(i)).indexOf(currKey+SEPARATOR)==0){
						if(i>0 && !addedkeyslist.get(i).equals(addedkeyslist.get(i-1))) /* check for an already written value*/
							os.write(" " + ((String)addedkeyslist.get(i)).substring(separatorPosition + SEPARATOR.length()));
					} else {
						currKey = ((String)addedkeyslist.get(i)).substring(0,separatorPosition);
						if(i!=0) os.write("\n");
						os.write((String)addedkeyslist.get(i));
					}
				}
				os.close();
				tmpMergeFiles.add(out);
				// Merges same-level temporary files right after each spill.
				binaryMerge(tmpMergeFiles);
			
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		else return false;
	}

	public int sizeKeys() {
		return keyhashfile.size();
	}

	public int sizeValues() {
		return valhashfile.size();
	}

	public Iterator keys(){
		return keyhashfile.iterator();
	}

	/**
	 * Later putValue calls write only to the key file, so this snapshot does not see them.
	 */
	public void keepInMemory(){
		Iterator it = keyhashfile.iterator();
		String key;
		cache = new HashMap(); 
		try{
		while(it.hasNext()) {
			key=(String)it.next();
			cache.put(key, keyhashfile.get(key));
			}
		}catch(Exception e){
		e.printStackTrace();
		}
	}
	
	public String toString() {
		return "ZBIndex "+indexName+"(keys: "+sizeKeys()+", values: "+sizeValues()+")";
	}
	
	public void clear() throws IOException {
		if (zbfile!=null) zbfile.setLength(0);
		else {
			File zb = new File(archivePath + ".zb");
			zb.delete();
			zb.createNewFile();
		}
		keyhashfile.clear();
		valhashfile.clear();

		tmpMergeFiles.clear();
		countmergedfiles = 0;
	}
	
	/**
	 * The stored form is either #-prefixed ids, where "#3#7" splits into "", "3", "7" and the loop
	 * starts at 1 to skip the empty part, or the decimal position of a BitSet in the object file.
	 */
	private Object getValue(String key){
		String pos;
		if (cache!=null) pos=(String) cache.get(key); /* data on memory*/
		else pos=keyhashfile.get(key); /* data on disk*/

		if ( pos!=null ) {
			if (pos.indexOf("#")==0) { /* BitSet in ascii format */
				BitSet obj = new BitSet();
				String allpos[] = pos.split("#");
				for(int n=1; n<allpos.length; n++) 
					obj.set(Integer.parseInt(allpos[n]));
				return obj;
			}else{ /* Bitset in blob format in a file*/
				return zbfile.readObject(Long.parseLong(pos));
			}
		}
		return null;
	}

	public BitSet getBitSet(String key) throws IOException{
		return (BitSet)getValue(key);
	}
	
	/* store the bitset for the key (according to the
	 * number of bit activate):
	 *  <=3 in ascii format in the key file, 
	 *  >3 in the zbfile, keeping its position*/
	private void putValue(String key, BitSet val) throws Exception {

		// Example: bits {2, 5} are stored as "#2#5"; a bitset with four or more bits goes to the
		// object file.
		if(val.cardinality()<=3){
			String pos = "";
			for (int i = val.nextSetBit(0); i >= 0; i = val.nextSetBit(i + 1)) 
				pos+= "#"+String.valueOf(i);
			keyhashfile.put(key, pos);
		}else{
		long fileposition = zbfile.appendObject(val);
		keyhashfile.put(key, String.valueOf(fileposition));
		}
	}
	
	/**
	 * Exports the current key file in merge format, "key@id id ...", so existing entries join the
	 * new temporary files before the object file is rewritten; on an IOException the output is
	 * deleted and null returned.
	 */
	private File zb2merge() {
		
		File output = new File(archivePath + ".mrg");
		String line;
		
		System.out.println("zb2merge() "+keyfile+" "+ archivePath + ".mrg");
		try {
			output.createNewFile();
			BufferedReader in = new BufferedReader(new FileReader(keyfile));
			if(keyfile.length()>0) {
				BufferedWriter os = new BufferedWriter(new FileWriter(output));
				while ( (line=in.readLine()) != null ){
					// Lines of exactly 16 characters are skipped without being exported.
					if(line.length()==16) continue;
					System.err.println(">> ["+line+"] (zbfile size="+zbfile.size()+")");
					// The key ends at the last SEPARATOR, so a key may itself contain one.
					os.write(line.substring(0, line.lastIndexOf(SEPARATOR)) + SEPARATOR);
					line = line.substring(line.lastIndexOf(SEPARATOR) + SEPARATOR.length());
					if (line.indexOf("#")==0) {
						// "#3#7" becomes "3 7"; bitsets read from the object file are written with
						// a trailing space, which saveIntoIndex tolerates.
						os.write(line.substring(1).replaceAll("#", " "));
					} else {
						BitSet bs = (BitSet) zbfile.readObject(Long.parseLong(line));
						for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i+1)) os.write(i+" ");
					}
					os.write("\n");
				}
				os.close();
			}
			in.close();
		} catch (IOException e) {
			output.delete();
			e.printStackTrace();
			return null;
		}
		
		return output;
	}
	
	/**
	 * Order: spill pending entries, export the current index with zb2merge, merge all files into
	 * one, then rebuild the key and object files from it. With no temporary file only
	 * keyhashfile.merge runs.
	 */
	public void optimize() throws Exception{

		appendValues();
		
		File mergeFile=null; 
		System.err.println("DEBUG: optimize() " + indexName + " tmpMergeFiles:" + tmpMergeFiles);
		if(tmpMergeFiles.size()>0) {
			File merge = zb2merge();
			if (merge != null) tmpMergeFiles.add(merge);
			mergeFile = linearMerge(tmpMergeFiles);
			tmpMergeFiles.clear(); 
			saveIntoIndex(mergeFile);
		}
		keyhashfile.merge();	
	}
	
	/**
	 * Parses each "key@id id ..." line into a BitSet, stores it with putValue and deletes the
	 * merge file once all lines are read; a missing file is only reported.
	 */
	private void saveIntoIndex(File mergeFile) throws Exception{
		if(mergeFile.exists()) {
			System.err.println("\nsaveIntoIndex " + mergeFile);
			String line="";
			BitSet bs = new BitSet();
			String key="";
			int prevpos;
			int pos;
			String item="";
			int i=0;
			try{
				BufferedReader mrg = new BufferedReader(new FileReader(mergeFile));
				// Truncating drops every bitset stored so far, so the merge file must hold all
				// keys; optimize ensures this through zb2merge.
				zbfile.setLength(0);
				while ((line=mrg.readLine()) != null){
					if(line.length() > 0) {
						bs.clear();
						key = line.substring(0, line.lastIndexOf(SEPARATOR));
						line = line.substring(line.lastIndexOf(SEPARATOR) + SEPARATOR.length());
						prevpos = 0;
						pos = line.indexOf(" ");			
						item = "";
						// Splits on single spaces; blank items from doubled or trailing spaces are
						// skipped, e.g. "1 5 " sets bits 1 and 5.
						while (pos>=0){
							item = line.substring(prevpos, pos);
							if (! item.matches("\\s*")) bs.set(Integer.parseInt(item));
							prevpos=pos+1;
							pos = line.indexOf(" ",prevpos);
						}
						if(!line.substring(prevpos).matches("\\s*")) bs.set(Integer.parseInt(line.substring(prevpos)));
						// A line with no ids leaves no entry.
						if(bs.cardinality()>0)
							putValue(key, bs);
					}
				}
				mrg.close();
				mergeFile.delete();
			} catch (NumberFormatException n){
				System.err.println("NumberFormatException: "+n+" "+i);
				throw n;
			} catch (Exception e) {
				System.err.println("Parse error on line: position"+i+"("+e+")");
				e.printStackTrace();
				throw e;
			}
		} else {
			System.err.println("mergeFile not found: " + mergeFile);
		}
		
	}
	
	/**
	 * Merges two files into a new numbered .mrg file; lines with the same key are joined, e.g.
	 * "a@1 2" and "a@3" give "a@1 2 3". Repeated ids stay, and the BitSet built later absorbs
	 * them.
	 */
	private File merge(File one,File two) throws IOException{
		BufferedReader fis1 = new BufferedReader(new FileReader(one));
		BufferedReader fis2 = new BufferedReader(new FileReader(two));

		countmergedfiles++;
		File output = new File(archivePath + countmergedfiles + ".mrg");
		BufferedWriter os = new BufferedWriter(new FileWriter(output));
		String lineA;
		String lineB;
		int compareCondition ;
		boolean finished=false;
		lineA = fis1.readLine();
		lineB = fis2.readLine();

	while(true){
		/*
		 string comparison
		*/
		if (lineA!=null && lineB!=null){
			// Only the key part before the last SEPARATOR is compared; the merge relies on both
			// inputs being ordered by this comparison.
			compareCondition = lineA.substring(0, lineA.lastIndexOf(SEPARATOR)).compareTo(lineB.substring(0, lineB.lastIndexOf(SEPARATOR)));

			if( compareCondition<0){
				os.write(lineA + "\n");
				lineA = fis1.readLine();
			}else if( compareCondition==0){
				os.write(lineA + " " + lineB.substring(lineB.lastIndexOf(SEPARATOR) + SEPARATOR.length()) + "\n");
				lineA = fis1.readLine();
				lineB = fis2.readLine();
			}else{
				os.write(lineB + "\n");
				lineB = fis2.readLine();
			}
		}

		if (lineA == null && lineB == null){
			os.close();
			fis1.close();
			fis2.close();
			return output;
		}
		// Once one input is exhausted, the rest of the other is copied one line per pass.
		if((lineA==null && lineB!=null)){
			os.write(lineB + "\n");
			lineB = fis2.readLine();
		}else if (lineB==null && (lineA!=null)){
			os.write(lineA + "\n");
			lineA = fis1.readLine();
		}

	}
	
	}
	
	/**
	 * Merges files pairwise in rounds, carrying an odd file over, until one remains: five files
	 * give three, then two, then one. Merged inputs are deleted; an empty list gives null.
	 */
	private File linearMerge(ArrayList list) throws IOException{
		File one,two;
		if(list!=null && list.size() >0 ){
		if(list.size()==1) return (File)list.get(0); /* if only one file give me that file */
		ArrayList listdelitem = new ArrayList();
		for(int i=0; i<list.size(); i+=2){
			one=(File)list.get(i);
			if(i+1<list.size()) {
				two=(File)list.get(i+1);
					listdelitem.add(merge(one,two));
					one.delete();
					two.delete();
				} else listdelitem.add(one); /* the unpaired file goes on to the next round */
			}
		return linearMerge(listdelitem);
		}
		return null;
	}
	
	/**
	 * Sorting by path puts files of one level side by side; neighbours of the same level, e.g.
	 * idx0_1.tmp and idx0_2.tmp, merge into idx1_2.tmp, taking the level from the text between the
	 * index name and "_". Recursion continues while a round merges any pair.
	 */
	private void binaryMerge(ArrayList list) throws IOException{
		File one,two ;

		if (list.size()==1) return; /* if finished */
		Collections.sort(list);
		int mergednumberfile = 0;
		ArrayList listdelitem = new ArrayList();
	
		for(int i=0; i<list.size(); i++){ /* for all the list is supposed to merge tmp files */
			one = (File)list.get(i);
			if(i+1<list.size()) {
				two = (File)list.get(i+1);
				String filename = two.getName().substring(indexName.length());
				String num = filename.substring(0,filename.indexOf("_"));
				if((one.getName()).indexOf(indexName+num+"_")==0){ /* are there two files in the list with the same merge level? */
					File out = merge(one, two);
					one.delete();
					two.delete();
					listdelitem.add(one); /* file deleted */
					listdelitem.add(two); /* file deleted */
					int newnum = Integer.parseInt(num)+1;
					File merge = new File(archivePath + String.valueOf(newnum)+"_"+filename.substring(num.length()+1));
					// Renaming the .mrg output into the .tmp scheme queues it at the next level.
					out.renameTo(merge);
					list.add(merge);
					mergednumberfile++;
				}
			}
		}
		
		// Inputs are removed only after the loop, so indexes stay valid while the list is walked.
		for(int i=0; i<listdelitem.size(); i++){
			list.remove(listdelitem.get(i));
		}
		if (mergednumberfile>0)	binaryMerge(list);	
	}
	
	/**
	 * Opens an index at a fixed path and merges two fixed files into a numbered .mrg file beside
	 * it.
	 */
	public static void main(String[] args) {
		try {
			ZBIndex zb = new ZBIndex(new File("c:\\tmp\\zb"));
			zb.merge(new File("c:\\tmp\\prova1.tmp"), new File("c:\\tmp\\prova2.tmp"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
