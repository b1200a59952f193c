package fbk.hlt.utility.archive;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ReverseFileReader {
	private RandomAccessFile randomfile = null;
	
	private long position;
	
	/**
	 * @param filepath filepath for reading the file
	 * @throws Exception 
	 */
	public ReverseFileReader(String filepath) throws Exception {
		// The constructor leaves position on the last byte (length-1). On an empty file the loop
		// runs down to -1, and readLine then returns null.
		randomfile = new RandomAccessFile(filepath, "rw");
		position = randomfile.length();
		randomfile.seek(position);
		String thisLine = randomfile.readLine();
		while (thisLine == null) {
			position--;
			if (position < 0) break;
			randomfile.seek(position);
			thisLine = randomfile.readLine();
			randomfile.seek(position);
		}	
	}

	/**
	 * Read a line from the buffer in reverse order. It read lines of files inverted read
	 * from bottom to top (it starts from the last line to the first one).
	 * 
	 * @return The String of an inverted read line or null if no more lines to read
	 * @throws Exception 
	 */
	public String readLine() throws Exception {
		String finalLine = "";
		if (position < 0) {
			return null;
		}
		while (position >= 0) {
			randomfile.seek(position);
			int thisCode = randomfile.readByte();
		    char thisChar = (char) (thisCode & 0xFF);
		    // A line ends at CR or LF. The bytes are collected in reverse, each one prepended to
		    // the line.
		    if(thisCode==13 || thisCode==10) {
		    	// A CRLF or LFCR pair counts as one break. If the file ends with a line break, the
		    	// first call returns "".
		    	if (position > 0) {
		    		randomfile.seek(position-1);
			    	int nextCode = randomfile.readByte();
		        	if( (thisCode == 10 && nextCode == 13) || (thisCode == 13 && nextCode == 10) ) {
			        	position--;
		        	}
		    	}
		        position--;
		        break;
		    }else {
			    finalLine = thisChar + finalLine;
			    position--;
		    }
		}
		// Each byte was kept as one char in the range 0..255, so Latin1 recovers the exact bytes.
		// For example, C3 A9 read as "Ã©" becomes "é".
		return new String(finalLine.getBytes("Latin1"), "UTF8");
	}
    
    public void close() throws IOException { 
        if(randomfile!=null) {
            randomfile.close();
            randomfile = null;
        }
    }

    /**
     * The next byte to read going backwards; -1 once the start has been passed.
     */
    public long getFilePointer() {
        return position;
    }

    /**
     * position is not adjusted to the new length.
     */
    public void setLength(long length) throws IOException {
        randomfile.setLength(length);
    }
}
