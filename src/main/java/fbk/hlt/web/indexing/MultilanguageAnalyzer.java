/*
 * Builds a Lucene token stream that splits text into runs of letters, passes them through the
 * standard filter, and then drops every token shorter than two characters.
 */
package fbk.hlt.web.indexing;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LetterTokenizer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;

public class MultilanguageAnalyzer extends Analyzer {

    public TokenStream tokenStream(String field, Reader reader) {
        LetterTokenizer tokenizer = new LetterTokenizer(reader);
        TokenStream stream = new StandardFilter(tokenizer);
        stream = new LengthTokenFilter(stream, 2);

        return stream;
    }

    public class LengthTokenFilter extends TokenFilter {
        private int minLength = 2;

        protected LengthTokenFilter(TokenStream input, int minLength) {
            super(input);
            this.minLength = minLength;
        }

        /**
         * Pulls tokens from the wrapped stream until one has at least minLength characters, so
         * shorter tokens are skipped rather than returned; returns null once the input is
         * exhausted.
         */
        public Token next() throws IOException {
            Token result;

            while ((result = input.next()) != null) {
                if (result.termText().length() >= minLength)
                    return result;
            }

            return null;
        }
    }
}
