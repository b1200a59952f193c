package fbk.hlt.web.parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes an XML web archive as text. url gives a "# FILE:" line, content is printed under "#
 * FIELDS:", and any other non-blank element is printed as "# NAME: text".
 */
public class webXML2TxpHandler extends DefaultHandler implements ContentHandler {

  private String outencoding = "UTF8";
  private StringBuffer cdataBuffer = new StringBuffer();
  private String filename = "";
  private String currentField;
  private String outpath;
  private PrintStream out = null;
  private int countfile = 0;

  /**
   * Constructor
   * @param file file
   * @param outpath output file; if null the standard output is used
   * @param encoding encoding
   * @throws Exception error
   */
   public webXML2TxpHandler(File file, String outpath, String encoding) throws Exception {

       countfile=0;
       filename=file.getAbsolutePath();
       
       // With an output path, System.out is redirected for the whole process, with autoflush, so
       // every later println goes to the file.
       if(outpath!=null){
    	       if(encoding!=null)outencoding=encoding;
 	        	out = new PrintStream(new FileOutputStream(outpath), true, outencoding);
 	       	System.setOut(out);
       }
       this.outpath=outpath;
   }
   
   @Override
   public final void startElement (String namespace, String localname, String type, Attributes attributes) {
      // Cleared at each start tag, so at an end tag it holds only the text since the last start
      // tag. For an element with children, that is the text after its last child.
      cdataBuffer.setLength(0);
   }
   
   // Event handler for element ends
   @Override
   public final void endElement (String namespace, String localname, String type) {
      System.err.println("type: "+type+", cdataBuffer: "+cdataBuffer);
      // file elements are only counted, for toString().
      if(type.equalsIgnoreCase("file")){
        countfile++;
      }else if(type.equalsIgnoreCase("content")){
        System.out.println("# FIELDS:\n"+cdataBuffer);
      }else if(type.equalsIgnoreCase("xml")){
        // Closes the file stream that System.out was redirected to.
        if (out!=null)out.close();
      }else if(type.equalsIgnoreCase("url")){
        System.out.println("\n# FILE: "+cdataBuffer);
      }else{
        // Figure out what kind of tag this completes, and act accordingly
        if(cdataBuffer.toString().trim().length()>0)
          System.out.println("# "+type.toUpperCase()+": "+cdataBuffer);
      }
  }

   // Event handler for character data
   @Override
   public final void characters (char[] ch, int start, int len) {
      String text = new String(ch, start, len);
      
      // Buffer the character content for a moment, because SAX might report 
      // content characters in multiple separate chunks
      cdataBuffer.append(text);
   }


   // Return a String representation of the contents
   @Override
   public String toString () {
      return  filename+" contains "+countfile+" documents";
   }


}
