package fbk.hlt.utility.archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ValFile {
	
	private BitSet usedval = new BitSet();
	Hashtable<String,String> addedvalhash = new Hashtable<String,String>();
	private long[] valpositions;
	private List valpositionsIdx = null;
	private File valfile;
	private RandomAccessFile rafile = null;
	private OutputStreamWriter addedbwfile = null;
	
	private static final String SEPARATOR = "@";
	
	private int lastgetint;
	private String lastgetval;
	private boolean foundlastval = false;
	
    long heapMaxSize = 0;
    long countHeapUse = 0;
    
	/**
	 * define the Val file for storing the mapping between val and ids
	 * @param file the file holding the mapping
	 */
	public ValFile(File file){
		valfile = file;
		try {
			//crea file per mapping
			if(!file.exists()){
				file.createNewFile();
			}
			merge();
			if(rafile==null) rafile = new RandomAccessFile(file, "rw");
			rafile.seek(0);
			String line;
			while( (line = rafile.readLine()) != null){
				// Every id already in the file is marked used, so add never hands it out again.
				usedval.set(Integer.parseInt(line.substring(0, line.indexOf(SEPARATOR))));
			}
		    heapMaxSize    = Runtime.getRuntime().maxMemory();
		    // Example: a 1024 MB maximum with 256 MB free gives a ratio of 4, which has 2 trailing
		    // zeros, so countHeapUse = 8. heapMaxSize then becomes one tenth of the maximum heap
		    // and is the merge threshold.
		    countHeapUse = 10 - Long.numberOfTrailingZeros(heapMaxSize/Runtime.getRuntime().freeMemory());
		    heapMaxSize = heapMaxSize/10;
							
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Returns the id mapped to the value, or -1 if the value is not mapped
	 * @param val the value to look up
	 */
	public int get(String val) {
		String result;
		// Cache of the last lookup or addition.
		if(lastgetval != null && lastgetval.equals(val))
			return lastgetint;
		// Values added since the last merge are only in this table, and merge does not remove them
		// from it.
		if((result = addedvalhash.get(val))!=null)
			return Integer.parseInt(result);
		else if((result = binarySearch(val)) != null){
			lastgetval = val;
			lastgetint = Integer.parseInt(result);
			return lastgetint;
		}else{
			return -1;
		}			
	}

	
	protected String get(int i) {
		// An id that is not in the table triggers a merge of the added values and a full rescan of
		// the file on every call.
		if(valpositionsIdx==null || !valpositionsIdx.contains(new Integer(i))){
			merge();
			keepValuePositions();
		}
		try{
			int idx = valpositionsIdx.indexOf(new Integer(i));
			if( idx<0)
				return null;
			// The offset points just past the '@'. Example: "12@abc\n" at offset 0 gives fp 7 -
			// length 6 + index 2 = 3, so readLine returns "abc" as raw bytes, one per char, which
			// are decoded back from UTF-8.
			rafile.seek( valpositions[idx]);
			return new String(rafile.readLine().getBytes("Latin1"), "UTF8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
			
	}
	
	/**
	 * Maps the value to the first free id, or returns -1 if the value is already mapped
	 * @param val the value to add
	 */
	public synchronized int add(String val) {
		if(get(val) == -1){
			lastgetval = val;
			// Lowest free id; for example, used {0,1,3} gives 2.
			lastgetint = usedval.nextClearBit(0);	
			usedval.set(lastgetint);
			try {
				addedvalhash.put(val, String.valueOf(lastgetint));
				if(addedbwfile==null)
					addedbwfile = new OutputStreamWriter(new FileOutputStream(valfile.getCanonicalPath()+".add", true), "UTF8");
				addedbwfile.write(String.valueOf(lastgetint) + SEPARATOR + val + "\n");
			    long freemem = Runtime.getRuntime().freeMemory();
			    // merge the added values into the main file when free heap runs low
			    if(freemem < heapMaxSize) {  
					merge();
					// Reset the warning countdown using the free memory measured before the merge.
					countHeapUse = 10 - Long.numberOfTrailingZeros(heapMaxSize*10/freemem);
		        }else if(freemem < heapMaxSize*countHeapUse) {  
		        	System.err.print(".v"+countHeapUse+". ");
					countHeapUse--;
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
			return lastgetint;	
		}else{
			// the value has already a mapped id
			return -1;
		}
	}

	public int size() {
		return usedval.cardinality();
	}

	private int maxId() {
		return usedval.length();
	}
	
	private void keepValuePositions(){
		try {
			valpositionsIdx = new ArrayList();
			// The main file must not hold more lines than size() ids.
			valpositions = new long[size()];
			rafile.seek(0);
			String line;
			int idxcount = 0;
			int closeDelim;
			while( (line = rafile.readLine()) != null){
				closeDelim = line.indexOf(SEPARATOR);
				valpositions[idxcount] = rafile.getFilePointer()-line.length()+line.indexOf(SEPARATOR);
				valpositionsIdx.add( Integer.parseInt(line.substring(0, closeDelim)));
                idxcount++;
			}
			if(line != null)
				System.err.println("keepValuePositions() "+line.substring(0, line.indexOf(SEPARATOR)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String binarySearch( String str) {
		String result = null;
		try{
			byte[] bb = str.getBytes("UTF8");
			// Matches RandomAccessFile.readLine, which yields one char per file byte, so the
			// comparisons below run on the UTF-8 bytes.
			str = new String(bb, "Latin1");
			long min = 0;
			long max = rafile.length();
			long mid = (min + max)/2;
			if(max > 0){
	            foundlastval = false;
	            rafile.seek(0);
		    	String line; 
		    	line = rafile.readLine();
		    	// control first 
		    	if(line.endsWith(SEPARATOR+str)) {
		    	    return line.substring(0, line.indexOf(SEPARATOR));
		    	} 
		    	int compare;
		    	// Search for id
		    	String lastline = "";
		    	while(min <= max && mid < max-1) {
		    		rafile.seek(mid);
		    		// call readline to avoid midpoint situation on line 
		    		lastline = rafile.readLine();
		    		line  = rafile.readLine();
		    		if(line == null){// end of file;
		    			while(!(lastline.length() == 0 || mid <= 0)) {
		    				rafile.seek(--mid);
		    				lastline = rafile.readLine();
		    			}
		    			// an empty read was the newline before the last line: read the whole last line
		    			if(lastline.length() == 0) lastline = rafile.readLine();
		    			foundlastval = true;
			    		compare = (lastline.substring(
			    								lastline.indexOf(SEPARATOR)+SEPARATOR.length()
			    				)
								).compareTo(str);
			        	if( compare == 0){
			        		result = lastline.substring(0, lastline.indexOf(SEPARATOR));
			        		break;
			        	}else{
			        		return null;
			        	}
		    		}
		    		compare = (line.substring(
										line.indexOf(SEPARATOR)+SEPARATOR.length()
									)
							).compareTo(str);
		    		if( compare==0 ){
		        		result = line.substring(0, line.indexOf(SEPARATOR));
		        		break;
		        	}else if  (compare < 0){
		        		// min and max move to mid, not past it; the loop relies on mid < max-1 to
		        		// stop.
		        		min = mid;
		        	}else{
		        		max = mid ;
		        	}
		    		mid = (min + max)/2;	    	
			    }
	        }else{
	        	foundlastval = true;
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void clear(){
		try {
			if(addedbwfile!=null) addedbwfile.close();
			addedbwfile = null;
			new File(valfile.getCanonicalPath()+".add").delete();
			if(rafile!=null) rafile.close();
			valfile.delete();
			valfile.createNewFile();
			rafile = new RandomAccessFile(valfile, "rw");
			usedval.clear();		
			addedvalhash.clear();
			lastgetval = null;
			valpositionsIdx = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	
	private synchronized void merge(){
		try {
			// Nothing has been added since the last merge.
			if(null==addedbwfile) return;
			addedbwfile.flush();
			// The writer is closed so that all added lines are on disk before they are read back.
			addedbwfile.close();
			addedbwfile = null;
			if(rafile!=null) {
				// The main file must be released before it is deleted and replaced below.
				rafile.close();
				rafile = null;
			}
	    	Hashtable hash = new Hashtable();
	    	
	   		// load the added values in a hashtable
	    	File addfile = new File(valfile.getCanonicalPath()+".add");
	    	BufferedReader addbrfile = new BufferedReader(
										new InputStreamReader( new FileInputStream(addfile) , "UTF8")
								);
	    	String line;
	   		while((line = addbrfile.readLine()) != null){
	   			// Keyed by value; if a value appears twice, its last id wins.
	   			hash.put(line.substring(line.indexOf(SEPARATOR)+SEPARATOR.length()), line.substring(0, line.indexOf(SEPARATOR)));
	    	}
	   		addbrfile.close();

	    	if(hash.size()>0) {
	    		// retrieve the hashvalue ordered by Key (auto-sort)

	    		List listaddedkeys = Collections.list(hash.keys());
	   			Collections.sort(listaddedkeys);
	   			
	    		BufferedReader br = new BufferedReader(
	    								new InputStreamReader( new FileInputStream(valfile) , "UTF8")
	    							);
	    		File output = new File(valfile.getCanonicalPath()+".mrg");
				OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(output, true), "UTF8");
		   		String a, newline = ""; // a due stringhe da scorrere, una lettura dal file e l'altra lettura dall'hash
		   		int hashpos=0;
	    	
		   		// Read first strings from Array and file sor to do merge of the two files: map.file and map.file.add
		   		// Write all the merged file
		   		a =  br.readLine();
		   		// Two-way merge of the sorted main file with the sorted added values. When both
		   		// hold the same value, the id from the added entry is written.
		   		do{
		   			if(a!=null && a.length()>0 && hashpos < listaddedkeys.size()){

		   				int compareCondition = (a.substring(a.indexOf(SEPARATOR)+SEPARATOR.length())).compareTo((String)listaddedkeys.get(hashpos));
		   				
		   				if(compareCondition < 0){
		   					newline = a;
		   					a =  br.readLine();
		   				}else if (compareCondition > 0){
		   					newline = hash.get(listaddedkeys.get(hashpos))+SEPARATOR+listaddedkeys.get(hashpos);
		   					hashpos++;
		   				}else{
		   					// Always the added terms
		   					newline = hash.get(listaddedkeys.get(hashpos))+SEPARATOR+a.substring(a.indexOf(SEPARATOR)+SEPARATOR.length());
		   					hashpos++;
		   					a = br.readLine();
		   				}
		   			}else if(a==null && hashpos < listaddedkeys.size()){
		   				newline = hash.get(listaddedkeys.get(hashpos))+SEPARATOR+listaddedkeys.get(hashpos);
		   				hashpos++;
		   			}else if(hashpos >= listaddedkeys.size() && a!=null){
		   				newline = a;
		   				a = br.readLine();
		   			}
		   			os.write(newline+"\n");
		   		}while(!(a==null && hashpos >= listaddedkeys.size()));

		   		os.flush();
		   		os.close();
		   		br.close();
		   		valfile.delete();
		   		output.renameTo(valfile);
		   		// the byte offsets of the ids are those of the old file
		   		valpositionsIdx = null;
		   		if(!addfile.delete()) System.err.println("ERROR! The file addfile is not eraseble.");
	    	}
    		// Reopened on the merged file, or on the original file if the .add file was empty.
    		if(rafile==null) rafile = new RandomAccessFile(valfile, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	public void close(){
		// Chiude i due file aperti e li unisce
		merge();		
		try {
			if(rafile!= null) rafile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
