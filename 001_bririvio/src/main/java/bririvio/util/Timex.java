package bririvio.util;

/**
 * Static shortcuts of Time. Parsing never throws: a value that does not parse gives -1, which
 * callers read as "no date" (below 1000, or not positive).
 */
public class Timex {

	/**
	 * Fourteen digits with no separators: year, month, day, hour, minute, second.
	 */
	static final String FORMAT14 = "yyyyMMddHHmmss";

	/** The current time as yyyyMMddHHmmss. */
	public static String toFormat14() {
		return toFormat(FORMAT14);
	}

	public static String toFormat14(long millis) {
		return toFormat(millis, FORMAT14);
	}

	public static String toFormat(String pattern) {
		// A new Time per call, so no formatter is shared between threads.
		return new Time(pattern).toFormat();
	}

	public static String toFormat(long millis, String pattern) {
		return new Time(pattern).toFormat(millis);
	}

	public static long toMillis14(String yyyyMMddHHmmss) {
		return toMillis(yyyyMMddHHmmss, FORMAT14);
	}

	public static long toMillis(String value, String pattern) {
		// -1 is also a valid time, one millisecond before the epoch, yet it reads as "no date".
		return new Time(pattern).toMillis(value);
	}
}
