package fbk.hlt.web.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Read a web archive in XML format.
 *
 */
public class ManageXml {

  /**
   * Any handler named here or with -cl must implement ContentHandler and have a public constructor
   * taking File, String, String.
   */
  static String classHandler = "fbk.hlt.web.parser.webXML2TxpHandler";

  static String outPath = null;

  static String outEncoding = "UTF8";

  /**
   * Parse arguments and call analyze.
   *
   * @param args arguments
   */
  public static void main( String[] args) {

    String inpath = null;

    // Arguments are read only when there are at least two, so a lone file path prints the usage
    // text.
    if (args.length > 1) {
         for (int i=0; i<args.length; i++) {
           if (args[i].equals("-e")) {
              // Each option takes the next argument as its value, so it must not be last.
              outEncoding = args[++i];
           } else if (args[i].equals("-O")) {
              outPath = args[++i];

              //make sure that the output's directory exists
              File outDir = new File(outPath);
	            // Creates missing parent directories of the output file before the handler opens
	            // it.
	            if(outDir.getParentFile()!=null && !(new File(outPath).getParentFile().isDirectory())){
	              new File(outPath).getParentFile().mkdirs();
	            }
           } else if (args[i].equals("-cl")) {
             classHandler = args[++i];
           } else if (inpath == null) inpath = args[i];
         }
     }

    if (inpath != null) {
      File file = new File(inpath);
      if(file.exists())
        try{analyze(classHandler,file,outPath);} catch(Exception e){System.err.println("ManageXml: " + e.getMessage());}
      else
        System.err.println("ManageXml: File " + file + " doesn't exist");
    } else {
      System.err.println("\n\nUsage:\n\n"+
        "\tjava ManageXml [-O OUTPUT_FILE] [-e ENCODING] -cl [XML handler class] <file.xml>\n");
    }
  }


  /**
   * Parse the file with the given content handler class.
   *
   * @param className name of the content handler class
   * @param file file to analyze
   * @param outputPath output: if not null it is put on the file otherwise is printed on the standard output
   * @throws Exception error
   */
  public static final void analyze(String className, File file, String outputPath) throws Exception{

    // The file is read as UTF-8 through a Reader, so an encoding named in the XML declaration is
    // not used. Exceptions are printed here and never reach main's catch.
    try {
	      // Obtain the XML parser
	    XMLReader reader = makeXMLReader();
	    Class cl = Class.forName(className);
	    Constructor cnst = cl.getConstructor(new Class[] { File.class, String.class, String.class });

	    // Arguments are passed in constructor order: input file, output path, then the static
	    // outEncoding, which -e may have set.
	    ContentHandler handler = (ContentHandler) cnst.newInstance(new Object[] { file, outputPath, outEncoding });
	      // Register the ContentHandler with the parser
	    reader.setContentHandler(handler);
	      // Start parsing
	      reader.parse(new InputSource(new InputStreamReader (new FileInputStream(file.getAbsolutePath()),"UTF8")));
      
      

    } catch(Exception e) {
      System.err.println("ManageXml.analyze: "+e+" (file:) "+file);
      e.printStackTrace();
    }
  }

  /**
   * Get an XML reader.
   * @return an XML reader.
   */
  private final static XMLReader makeXMLReader() throws ParserConfigurationException, SAXException {

    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
    // do not resolve external entities or load external DTDs
    saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // This feature name belongs to Xerces-based parsers. A parser that does not recognize it makes
    // setFeature throw, and the caller reports that.
    saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxParser = saxParserFactory.newSAXParser();

    return saxParser.getXMLReader();
  }

}
