package fbk.hlt.utility.encoding;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the charset of a byte array: a byte order mark first, then valid UTF-8 (pure ASCII
 * gives US-ASCII), else the default charset given to the constructor (which may be null).
 */
public class CharsetToolkit {
	private byte[] buffer;
	private Charset defaultCharset;

	public CharsetToolkit(byte[] buffer, Charset defaultCharset) {
		this.buffer = buffer;
		this.defaultCharset = defaultCharset;
	}

	public Charset guessEncoding() {
		if (startsWith(new int[] {0xEF, 0xBB, 0xBF}))
			return Charset.forName("UTF-8");
		if (startsWith(new int[] {0xFE, 0xFF}))
			return Charset.forName("UTF-16BE");
		if (startsWith(new int[] {0xFF, 0xFE}))
			return Charset.forName("UTF-16LE");
		boolean ascii = true;
		for (byte b : buffer)
			ascii &= b >= 0;
		if (ascii)
			return Charset.forName("US-ASCII");
		try {
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(buffer));
			return Charset.forName("UTF-8");
		} catch (CharacterCodingException e) {
			return defaultCharset;
		}
	}

	private boolean startsWith(int[] bom) {
		if (buffer.length < bom.length)
			return false;
		for (int i = 0; i < bom.length; i++)
			if ((buffer[i] & 0xFF) != bom[i])
				return false;
		return true;
	}
}
