package bririvio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import bririvio.log.Logx;

/**
 * Static helpers used all over the code: console logging, C-style number parsing, argument
 * parsing and small string utilities. None of them throws, except convertStreamToString.
 */
public class Util {

	/** Prints the value as one line on standard output. */
	public static void llog(Object o) {
		// String.valueOf prints a null as "null".
		System.out.println(String.valueOf(o));
	}

	/** Fills each "{}" with the next argument, as Logx does, and prints the line. */
	public static void llog(String fmt, Object... args) {
		llog(Logx.format(fmt, args));
	}

	/** Prints the value with a [MM/dd HH:mm:ss:SSS] time prefix. */
	public static void log(Object o) {
		// No space is put between the time prefix and the value.
		System.out.println(Timex.toFormat("[MM/dd HH:mm:ss:SSS]") + o);
	}

	public static void log(String fmt, Object... args) {
		log(Logx.format(fmt, args));
	}

	/** Trims and parses; null, empty or non-numeric text gives 0. */
	public static int atoi(String s) {
		// " 42 " gives 42; null, "4x" or an overflow such as "3000000000" give 0.
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
	}

	public static long atol(String s) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
	}

	public static double atod(String s) {
		// Java's parser also takes "NaN", "Infinity" and "1e3".
		try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
	}

	public static float atof(String s) {
		try { return Float.parseFloat(s.trim()); } catch (Exception e) { return 0; }
	}

	/** Thread.sleep without the InterruptedException, which no caller handles. */
	public static void sleep(long millis) {
		// The interrupt flag is set again so the caller can still see it; the sleep ends early.
		try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * Reads "-key:value" and "key=value" arguments. The key is split at the first ':' or '=',
	 * whichever comes first, so Windows paths survive, and a bare "-flag" maps to "".
	 */
	public static Hashtable<String, String> parseArguments(String[] args) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		if (args == null) return ht;
		for (String arg : args) {
			// Only one leading '-' is removed: "--x" gives the key "-x".
			if (arg.startsWith("-")) arg = arg.substring(1);
			int pos = arg.indexOf(':');
			int eq = arg.indexOf('=');
			// "-path:C:\a" gives key "path" and value "C:\a"; "a=b:c" gives key "a" and value
			// "b:c".
			if (eq >= 0 && (pos < 0 || eq < pos)) pos = eq;
			// A repeated key keeps its last value.
			if (pos < 0) ht.put(arg, "");
			else ht.put(arg.substring(0, pos), arg.substring(pos + 1));
		}
		return ht;
	}

	/** Splits on the literal delimiter, keeping empty tokens; null gives an empty array. */
	public static String[] explode(String s, String delim) {
		if (s == null) return new String[0];
		ArrayList<String> list = new ArrayList<String>();
		int from = 0;
		int pos;
		while ((pos = s.indexOf(delim, from)) >= 0) {
			list.add(s.substring(from, pos));
			from = pos + delim.length();
		}
		// The tail is always added: "a,,b" gives three tokens, and "" gives one empty token.
		list.add(s.substring(from));
		return list.toArray(new String[list.size()]);
	}

	/** "Class.method" of the caller; the argument is only a hint and is not used. */
	public static String getMethodName(Object hint) {
		// Frame 1 is the method that called getMethodName; called through a helper, it names the
		// helper.
		StackTraceElement e = new Throwable().getStackTrace()[1];
		String cls = e.getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
	}

	/** Keeps the digits only; null gives "". */
	public static String getNumbers(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Only ASCII digits are kept.
			if (c >= '0' && c <= '9') sb.append(c);
		}
		return sb.toString();
	}

	/** Strips trailing whitespace; null gives "". */
	public static String rtrim(String s) {
		if (s == null) return "";
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
		return s.substring(0, end);
	}

	/** Cuts to at most max bytes of the platform charset without splitting a character. */
	public static String cutString(String s, int max) {
		if (s == null) return "";
		int bytes = 0;
		for (int i = 0; i < s.length(); i++) {
			// Bytes are counted per character in the platform charset. The string ends before the
			// character that would pass max, and a negative max gives "".
			bytes += s.substring(i, i + 1).getBytes().length;
			if (bytes > max) return s.substring(0, i);
		}
		return s;
	}

	/** One line: the exception and its top stack frame. */
	public static String getExceptionHint(Throwable e) {
		StackTraceElement[] st = e.getStackTrace();
		// An exception with no stack frames gives only its toString.
		return e.toString() + (st.length > 0 ? " at " + st[0] : "");
	}

	public static String getExceptionHintAll(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Reads the whole stream and decodes it with the platform charset. */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int n;
		while ((n = is.read(buff)) > 0) baos.write(buff, 0, n);
		// Decoded with the platform charset.
		return baos.toString();
	}
}
