package bririvio.util;

/**
 * Base64 on top of java.util.Base64. Decoding skips characters outside the alphabet (line
 * breaks of MIME bodies) and gives null instead of throwing.
 */
public class Base64 {

	/** lineSep true breaks the text into 76-character CRLF lines. */
	public static String encodeToString(byte[] b, boolean lineSep) {
		// The MIME encoder puts CRLF between 76-character lines, but none after the last.
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(b);
	}

	public static byte[] decode(String s) {
		if (s == null) return null;
		// The bytes are in the platform charset; only Base64 characters matter to the decoder.
		return decode(s.getBytes());
	}

	public static byte[] decode(byte[] b) {
		try {
			// The MIME decoder skips characters outside the alphabet, but bad padding still
			// throws, which gives null here.
			return java.util.Base64.getMimeDecoder().decode(b);
		} catch (Exception e) {
			return null;
		}
	}

	/** Base64 of the string's platform-charset bytes, on one line. */
	public static String encode2String(String s) {
		return encodeToString(s.getBytes(), false);
	}

	/** The string whose Base64 is given; null when it does not decode. */
	public static String decode2String(String s) {
		byte[] b = decode(s);
		// Decoded with the platform charset, matching encode2String on the same JVM.
		return b == null ? null : new String(b);
	}
}
