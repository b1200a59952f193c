/*
 * Turns a string into the terms a shared StandardAnalyzer (with an empty stop-word list) produces,
 * skipping one-character terms and prefixing each kept term with a space. For example, "a cat"
 * gives " cat", and text with no qualifying term gives "".
 */
package fbk.hlt.web.indexing;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public abstract class MultilanguageTokenizer {
     static Analyzer analyzer = new StandardAnalyzer(new String[0]);

     public static String tokenize(String text) throws IOException {
        TokenStream stream = analyzer.tokenStream("token", new StringReader(text));

        StringBuffer sb = new StringBuffer();
        Token token = new Token();
        while( (token = stream.next(token)) != null) {
          if(token.term().length() > 1)
              sb.append(" ").append(token.term());
        }
        return sb.toString();
     }
}
