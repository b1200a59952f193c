package fbk.hlt.utility.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Disk-backed counter of items and directed links between them. The keyfile maps each item to the
 * decimal offset of its record in the data file.
 */
public class AssociationSetCounter { 
	private SetFile keyfile;
	private Map tmpkeys=new HashMap();
	private String datapath=null;
	/**
	 * Header: two ints (item count, numcounter). Item record: int count, long head of link chain,
	 * UTF name. Link record: int count, long target item offset, long next link offset (20 bytes).
	 */
	private RandomAccessFile datafile; // datafile contains: <COUNT (int),NEXTPOS (long),KEY (ITEM)> 

	private int itemcounter=0, numcounter=1;

	private boolean useram=false;
	private boolean dataIsWriteable=false;
	private long startingPoint=0;

	public AssociationSetCounter(String path) throws Exception{
		this(path,false);
	}

	public AssociationSetCounter(String path,boolean createNew) throws Exception{
		String keypath;

		// ".set" and ".asc" always come in pairs: "x" opens x.set and x.asc, and "x.set" opens
		// x.set with x.asc.
		if(path.endsWith(".set")){
			keypath=path;
			path=path.replaceAll("\\.set$",".asc");
		}else{
			if(path.endsWith(".asc")){
				keypath=path.replaceAll("\\.asc$",".set");
			}else{
				keypath=path+".set";
				path+=".asc";
			}	
		}
		
		File ascfile=new File(path);
		if(createNew){
			if(ascfile.exists()){
				ascfile.delete();
			}
			File kfile=new File(keypath);
			if(kfile.exists()){
				kfile.delete();
			}
		}

		keyfile=new SetFile(keypath);
		datafile=new RandomAccessFile(path,"rw");
		dataIsWriteable=true;
		
		datapath=path;
		
		// A new file gets the 8-byte header, so the first record starts at offset 8.
		if(datafile.length()>0){
			itemcounter=datafile.readInt();
			numcounter=datafile.readInt();
		}else{
			datafile.writeInt(itemcounter);
			datafile.writeInt(numcounter);
		}
		
		startingPoint=datafile.getFilePointer();
	}
	
	public void useRAM(boolean use){
		useram=use;
	}
	
	/**
	 * Always returns false. It changes numcounter only while no item is stored; the readInt moves
	 * past the item count field.
	 */
	private synchronized boolean setCounter(int num) throws IOException {
		if(itemcounter==0){
			datafile.seek(0);
			datafile.readInt();
			datafile.writeInt(num);
			numcounter=num;
		}else{
			System.err.println("WARNING! The association file counter is not empty. Changing number of counter is not valid.");
		}
		return false;
	}
	
	public boolean contains(String item) throws Exception {
		return keyfile.contains(item);
	}

	/**
	 * A new item is appended with count num and no links; an existing item gets num added. Returns
	 * the record offset.
	 */
	public synchronized long add(String item,int num) throws Exception {
		long pos;
		if(keyfile.get(item)==null){
			pos=addItem(item,num,-1);
			keyfile.put(item,String.valueOf(pos));
		}else{
			pos=Long.parseLong(keyfile.get(item));
			updateItem(pos,num);
		}
		return pos;
	}

	public synchronized long add(String item) throws Exception {
		long pos;
		if(keyfile.get(item)==null){
			pos=addItem(item,1,-1);
			keyfile.put(item,String.valueOf(pos));
		}else{
			pos=Long.parseLong(keyfile.get(item));
			updateItem(pos,1);
		}
		return pos;
	}

	public long remove(String item) throws Exception {
		long pos;
		if(keyfile.get(item)==null){
			pos=-1;
		}else{
			pos=Long.parseLong(keyfile.get(item));
			updateItem(pos,-1);
		}
		return pos;
	}


	/**
	 * Adds one directed link, item1 to item2, only. add(String[]) links in both directions.
	 */
	public synchronized boolean add(String item1,String item2) throws Exception {
		long pos1=add(item1);
		long pos2=add(item2);
		addLink(pos1,pos2,1);
		return true;
	}

	public synchronized boolean add(String item1,String item2,int num) throws Exception {
		long pos1=add(item1,num);
		long pos2=add(item2,num);
		addLink(pos1,pos2,num);
		return true;
	}

	/**
	 * A value repeated in the array is counted and linked once per occurrence.
	 */
	public synchronized void add(String[] items) throws Exception {
		String keypos;
		for(int i=0; i<items.length; i++){
			if((keypos=keyfile.get(items[i]))==null){ // it tries to insert every item that is not already stored
				keyfile.put(items[i],String.valueOf(addItem(items[i],1,-1)));
			}else{
				updateItem(Long.parseLong(keypos),1); // if the item is already there it just update score
			}
		}

		addLink(items); // now it adds a link between every element (bidirectional)
	}

	/**
	 * The record offset is the file length before writing. Afterwards the header item count is
	 * rewritten.
	 */
	private synchronized long addItem(String item,int num, long nextpos) throws Exception {
		long pos=datafile.length();
		datafile.seek(pos); // moving to the end of the file
		datafile.writeInt(num);
		datafile.writeLong(nextpos);
		datafile.writeUTF(item);

		itemcounter++;
		datafile.seek(0);
		datafile.writeInt(itemcounter);

		return pos;
	}

	private synchronized void updateItem(long pos, int num) throws Exception {
		datafile.seek(pos);
		pos=datafile.getFilePointer();
		int counter=datafile.readInt();

		datafile.seek(pos);
		// int addition, so a count past Integer.MAX_VALUE wraps to negative.
		datafile.writeInt(counter+num);
	}

	/**
	 * n distinct items give n*(n-1) directed link updates.
	 */
	public synchronized void addLink(String[] items) throws Exception { // bidirectional
		String pos1,pos2;
		for(int i=0; i<items.length; i++){
			for(int j=0; j<items.length; j++){
				if(!items[i].equals(items[j])){
					pos1=keyfile.get(items[i]);
					pos2=keyfile.get(items[j]);

					if(pos1==null){ // ..should it ever happen?
						pos1=String.valueOf(addItem(items[i],1,-1));
					}

					if(pos2==null){ // ..should it ever happen?
						pos2=String.valueOf(addItem(items[j],1,-1));
					}

					addLink(Long.parseLong(pos1),Long.parseLong(pos2),1);
				}
			}
		}
	}

	private synchronized int addLink(long pos1,long pos2,int num) throws IOException {
		int counter=0;
		datafile.seek(pos1);
		datafile.readInt();
		// pos1 now points at the item's chain-head field, so an empty chain gets patched here.
		pos1=datafile.getFilePointer();
		long nextpos=datafile.readLong();

		if(nextpos!=-1){ // if NEXTPOS is -1 then it is the last item of the linked list 
			datafile.seek(nextpos);
			while(true){
				counter=datafile.readInt();
				if(pos2==datafile.readLong()){ break;}
				// pos1 tracks the NEXT field of the last link visited, which is the field to patch
				// when appending.
				pos1=datafile.getFilePointer(); // the comparison was false, it prepairs the next cycle (if exists)
				nextpos=datafile.readLong();
				if(nextpos==-1){ // if NEXTPOS is -1 then it is the last item of the linked list
					datafile.seek(pos1);
					datafile.writeLong(datafile.length()); // it updates the previous directed NEXTPOS pointer to the current item
					datafile.seek(datafile.length()); // heads to the end of file 

					counter=num;
					datafile.writeInt(counter); // creating item counter with num
					datafile.writeLong(pos2); // writes a pointer to the linked item
					datafile.writeLong(-1); // last line so it is not linked to anything (for now)

					return counter;
				}else{
					datafile.seek(nextpos);
				}
			}

			// This steps back to the start of the matching link record, so the writeInt below
			// overwrites its count.
			datafile.seek(nextpos);
		}else{
			datafile.seek(pos1);
			datafile.writeLong(datafile.length()); // it updates the previous directed NEXTPOS pointer to the current item
			datafile.seek(datafile.length()); // heads to the end of file 

			datafile.writeInt(num); // creating item counter with num
			datafile.writeLong(pos2); // writes a pointer to the linked item
			datafile.writeLong(-1); // last line so it is not linked to anything (for now)
			return counter;
		}

		counter+=num;
		datafile.writeInt(counter); // updating current item counter

		return counter;
	}

	/**
	 * Leaves the file pointer at the item's chain-head field. getItems, getLinkedItems, contains
	 * and info read it next. Returns 0 for unknown items.
	 */
	public synchronized int getCounter(String item) throws IOException {
		String pos;
		if((pos=keyfile.get(item))!=null && pos.length()>0){
			datafile.seek(Long.parseLong(pos));
			return datafile.readInt(); // reading item counter
		}

		return 0;
	}

	/**
	 * Returns null, not an empty list, when the item is unknown, its count is not positive, or it
	 * has no links.
	 */
	public synchronized List<String> getItems(String item) throws IOException {
		List<String> result;
		long nextpos;

		if(getCounter(item)>0){
			nextpos=datafile.readLong();
			if(nextpos!=-1){ // if NEXTPOS is -1 then it is the last item of the linked list 
				result=new ArrayList<String>();
				followLinkedItems(nextpos,result,false);
				return result;
			}
		}

		return null;
	}

	/**
	 * The list alternates Integer count and String item.
	 */
	public synchronized List getLinkedItems(String item){ // results are "counter item [...] counter item"
		List result;
		long nextpos;

		try{
			if(getCounter(item)>0){
				nextpos=datafile.readLong();
				if(nextpos!=-1){ // if NEXTPOS is -1 then it is the last item of the linked list 
					result=new ArrayList();
					followLinkedItems(nextpos,result,true);
					return result;
				}
			}
		}catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public synchronized String getBestSetItem(String item){ // best: highest counter
		return getBestSetItem(item,0);
	}

	/**
	 * Only counts strictly above minlimit qualify, and on ties the first item seen wins.
	 */
	public synchronized String getBestSetItem(String item,int minlimit){ // best: highest counter
		List filelist=getLinkedItems(item);
		String result=null;
		int counter=minlimit;

		if(filelist!=null){
			for(int i=0; i<filelist.size();i+=2){
				if(((Integer)filelist.get(i)).intValue()>counter){
					result=(String)filelist.get(i+1);
					counter=((Integer)filelist.get(i)).intValue();
				}
			}
		}

		return result;
	}

	private synchronized void followLinkedItems(long next, List array, boolean get_counter) throws IOException {
		int counter;
		long itempos;
		String nextitem;

		datafile.seek(next);
		while(true){
			counter=datafile.readInt(); // reading the item counter of the linked item
			itempos=datafile.readLong(); // position of the linked item
			next=datafile.readLong(); // pointer of the next linked item	

			// Jumps to the linked item's record, past its count and chain head, to read its name.
			// The seek at the loop end resumes the chain.
			datafile.seek(itempos);
			datafile.readInt();
			datafile.readLong();
			nextitem=datafile.readUTF();

			// When a name repeats along the chain, the first link's counter is kept.
			if(array.contains(nextitem)==false){ // skipping items already added
				if(get_counter){
					array.add(Integer.valueOf(counter));
				}
				array.add(nextitem);
			}

			if(next==-1){
				break; // last NEXT on the chain
			}
			datafile.seek(next);
		}
	}

	public synchronized boolean contains(String item, String val) throws IOException {
		long next,itempos;

		if(getCounter(item)>0){
			next=datafile.readLong();
			if(next!=-1){
				datafile.seek(next);
				while(true){
					datafile.readInt();
					itempos=datafile.readLong(); // position of the linked item
					next=datafile.readLong(); // pointer of the next linked item	

					datafile.seek(itempos);
					datafile.readInt();
					datafile.readLong();
					if(val.equals(datafile.readUTF())){
						return true;
					}

					if(next==-1){
						break; // last NEXT on the chain	
					}

					datafile.seek(next);
				}
			}
		}

		return false;
	}

	public Iterator iterator(){
		return keyfile.iterator();
	}

	/**
	 * Number of item records appended to the data file.
	 */
	public int size(){
		return itemcounter;
	}

	public synchronized void close(){
		try {
			if(useram){
			}
			keyfile.close();
			datafile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString(){
		String result;
		try{
			datafile.seek(0);
			result="# ASC path: "+datapath+"\n";
			result+="# ItemCounter: "+datafile.readInt()+"\n";
			result+="# NumCounter: "+datafile.readInt()+"\n";
		}catch (IOException e) {
			e.printStackTrace();
			result="# ASC File:"+datapath;
		}

		return result;
	}
	
	public synchronized String info(String item) throws IOException {
		int c=getCounter(item);
		// Format: count, chain head offset and item name, separated by tabs.
		return c>0?(c+"\t"+datafile.readLong()+"\t"+datafile.readUTF()):null;
	}

	/**
	 * If fileout is missing, the paired .set and .asc files are copied; other names copy one file
	 * only. Otherwise each link is re-added with its count, which also raises both items' counts
	 * by that amount.
	 */
	public static void fileMerge(File filein, File fileout) {
		AssociationSetCounter ascin, ascout;
		
		try{
			if(!fileout.exists()){ // if it is the first time (no previous file)
				copy(filein,fileout);
				if(filein.getName().endsWith(".set")){
					filein=new File(filein.getParent(),filein.getName().replaceFirst("\\.set$","\\.asc"));
					fileout=new File(fileout.getParent(),fileout.getName().replaceFirst("\\.set$","\\.asc"));
					copy(filein,fileout);
				}else{
					if(filein.getName().endsWith(".asc")){
						filein=new File(filein.getParent(),filein.getName().replaceFirst("\\.asc$","\\.set"));
						fileout=new File(fileout.getParent(),fileout.getName().replaceFirst("\\.asc$","\\.set"));
						copy(filein,fileout);
					}	
				}
			}else{
				ascin=new AssociationSetCounter(filein.getCanonicalPath());
				ascout=new AssociationSetCounter(fileout.getCanonicalPath());
				List items;	
				int countit=0;
				String key=null;
				
				System.err.println("Adding... "+filein);
				for (Iterator it=ascin.iterator(); it.hasNext();) {
					key=(String)it.next();
					items=ascin.getLinkedItems(key);
					countit++;

					if(items!=null){
						for(int i=0; i<items.size(); i+=2){
							try {
								ascout.add(key,(String)items.get(i+1),((Integer)items.get(i)).intValue());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				ascin.close();
				ascout.close();
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) { 
			e.printStackTrace();
		}catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	public static void copy(File in, File out) throws IOException {
		FileChannel inChannel = new FileInputStream(in).getChannel();
		FileChannel outChannel = new FileOutputStream(out).getChannel();
		try{
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}catch (IOException e) {
			throw e;
		}finally{
			if (inChannel != null){
				inChannel.close();
			}
			if (outChannel != null){
				outChannel.close();
			}
		}
	}

	public static void main(String[] args) {
		try {
			AssociationSetCounter asc=new AssociationSetCounter(args[0]);
			
			Iterator it=asc.iterator();
			String item,info;
			List links;
			while(it.hasNext()){ // reading the information stored
				item=(String)it.next();
				if((info=asc.info(item))!=null){
					links=asc.getLinkedItems(item);
					System.out.print("## "+info+": ");
					if(links!=null){ System.out.print("# SIZE: "+links.size());}
					System.out.println("> "+links);
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
