package fbk.hlt.utility.archive;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.BitSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Abstraction of a Random Access File for Object persistance with GZIP compression.
 * It uses method to read/write object in serializable mode.
 * 
 * 
 */
public class RandomAccessGZIPObjectFile extends RandomAccessFile{
	
	/**
	 * Each record is a 4-byte length written by writeInt, followed by that many bytes of
	 * GZIP-compressed serialized object. Positions returned by appendObject point at the length.
	 */
	public RandomAccessGZIPObjectFile(String name, String mode) throws FileNotFoundException{
		super(name, mode);
	}
	

	
	/**
	 * Read an object from a random access GZIP file. It removes the compression and return the object 
	 * at position specified
	 * 
	 * @param pos Where start the read of the object from file
	 * @return The object stored in the location at pos compressed.
	 */
	public Serializable readObject(long pos) {
		
		byte data[] = null;
        boolean corrupted = false;
		
		try{
			// Seek and the reads that follow must not interleave with another thread moving the
			// shared file pointer.
			synchronized (this) {
                // pos equal to length() passes this test; readInt then throws EOFException, and
                // the method returns null.
                if (pos > this.length() ) {
                    corrupted = true;
                } else {
                    if( this.length() == 0 ) {
                        return null;
                    } else {
                        seek(pos);
                        int datalen = readInt();
                        // The length is only checked against the whole file size. A negative
                        // length throws NegativeArraySizeException, which is caught below and
                        // gives null.
                        if (datalen > this.length() ) {
                            corrupted = true;
                        } else {
                            data = new byte[datalen];
                            this.readFully(data);
                        }
                    }
                }
            }
            if (corrupted) {
                throw new IOException("ERROR! The index file is corrupted.");
            }
            // data is local to this call, so decompression runs outside the lock.
            return (Serializable) deserialize(data);
		}catch(Exception e){
			// Every failure, including a bad cast or a corrupted stream, returns null; only
			// IOExceptions are printed.
			if( e instanceof IOException) System.err.println(e);
			return null;
		}
		
	}

    public long size() {
        try {
            return length();
        } catch (IOException ex) {
            ex.printStackTrace(); 
            // -1 means the length could not be read.
            return -1;
        }
    }
	
	/**
	 * Write an object as GZIP at the end of the file.
	 * 
	 * @param obj Object to be written
     * @return the position where the object has been written, or -1 if it could not be written
	 */
	public long appendObject(Serializable obj){
        long pos = -1;
		try{
			// Compression happens before taking the lock, to keep the locked section short.
			byte[] data = serialize(obj);

            synchronized (this) {
                // Reading the length and writing under one lock stops two appenders from choosing
                // the same position.
                pos = length();
                if (!write(data, pos)) pos = -1;
            }
            return pos;
		} catch (IOException ex) {
			ex.printStackTrace(); 
            // pos is still -1 if serialize failed.
            return pos;
		}
	}
	
	/**
	 * Append the byte array at the end of the file.
	 * 
	 * @param data A Byte[] to be written
	 */
	boolean append(byte [] data){
		try{
            synchronized(this) {
                return write(data, length() );
            }
		}catch (IOException ex) {
			ex.printStackTrace(); 
            return false;
		}
	}

	
	/**
	 * Update an object at a specific pos.
	 * The method assume it has been already written in the position specified.
	 * 
	 * @param data Bytes to be written
	 * @param pos Location in the file where write the object
	 */
	boolean write(byte[] data, long pos){
		// The record takes data.length + 4 bytes. Rewriting in place is only correct when the new
		// data is no longer than the old, or when the record is the last one.
		try{
            synchronized (this) {
                seek(pos);
                writeInt(data.length);
                write(data);
            }
            return true;
		}catch (IOException ex) {
			ex.printStackTrace(); 
            return false;
		}
	}
	
	/**
	 * Update an object at a specific pos compressing it.
	 * The method assume it has been already written in the position specified.
	 * 
	 * @param obj Object to be written
	 * @param pos Location in the file where write the object
	 */
	boolean writeObject(Serializable obj, long pos){
        try{
            // Compressed size depends on the content, so a changed object can be longer than the
            // record it replaces (see write).
            return write(serialize(obj), pos);
        }catch (IOException ex) {
            ex.printStackTrace(); 
            return false;
        }
	}
	
	protected static byte[] serialize(Serializable obj) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(baos));
	    try {
	        oos.writeObject(obj);
	    } finally {
	        // Closing finishes the GZIP trailer, so the bytes are complete only after this.
	        oos.close();
	    }
	    return baos.toByteArray();
	}
	
	protected static Object deserialize(byte[] data) throws IOException {
	    ObjectInputStream ois = new ObjectInputStream(
	                                            new BufferedInputStream(
	                                                        new GZIPInputStream(
	                                                                new ByteArrayInputStream(data)
	                                                        )
	                                            )
	    );
	    try {
	        // A class missing at read time also yields null, so it looks the same as a missing
	        // record.
	        return (Serializable) ois.readObject();
	    } catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
	        ois.close();
	    }
	}	
	

	/***************************************************************************************************
	 * Main method used for testing reading, writing and appending of Objects as serializable data.
	 ***************************************************************************************************/
	public static void main(String[] args) {
		
		long startTime = System.currentTimeMillis();
		
		String filename = "c:/tmp/testObject.gz";

		BitSet bits = new BitSet();
		RandomAccessGZIPObjectFile raf = null;
        File f = new File(filename);
		
		try{ 	
			// Delete if exists
            f.delete();
			f.createNewFile();
			raf = new RandomAccessGZIPObjectFile(filename,"rw");

			// Sets every tenth bit from 0 to 990: 100 bits.
			for(int q = 0; q < 1000; q++){
				if(q % 10 == 0) bits.set(q);
			}
			
			long gzipPosStart = 0;
			
	    
			// WRITING file 
        	System.out.println("Writing file GZIP " + filename);

        	gzipPosStart = raf.appendObject(bits);
    	    System.out.println("writeObject:  " + bits);

    	    bits.clear();
	    	bits.set(13);
	    	bits.set(23);
    	    // gzipPosStart now points at this second record, so the read below returns {13, 23}.
    	    gzipPosStart = raf.appendObject(bits);
    	    System.out.println("writeObject:  " + bits);
    	    
    	    raf.close();
            System.err.println("... done in " + (System.currentTimeMillis() - startTime) + " milliseconds.\n");
		
			startTime = System.currentTimeMillis();
        	
	 	    // READING file 
        	System.out.println("Reading file GZIP " + filename);
			raf = new RandomAccessGZIPObjectFile(filename,"rw");
    	    bits = (BitSet)raf.readObject(gzipPosStart);
	    	System.out.print("readObject (pos " + gzipPosStart + "): ");
    	    System.out.println(bits.toString());

    	    
		} catch (Exception e) {
            System.err.println("Error while RandomAccessGZIPObjectFile: ");
			e.printStackTrace();
		} finally 
		{
            // The test file is closed and removed in every case, even after an error.
            try { if (raf != null) raf.close(); } catch (IOException e) { e.printStackTrace(); }
            System.err.println("\nDelete file " + filename + " (" + f.delete() + ")");
		}
        System.err.println("... done in " + (System.currentTimeMillis() - startTime) + " milliseconds.\n");

	}
}
