package bririvio.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses times in one fixed pattern, in the JVM's time zone. A new SimpleDateFormat
 * is made for each call because it is not thread-safe.
 */
public class Time {

	String mPattern;

	public Time(String pattern) {
		mPattern = pattern;
	}

	/** The current time in the pattern. */
	public String toFormat() {
		return toFormat(System.currentTimeMillis());
	}

	public String toFormat(long millis) {
		return new SimpleDateFormat(mPattern).format(new Date(millis));
	}

	/** Parses the value; null or text that does not parse gives -1. */
	public long toMillis(String value) {
		try {
			// A null value throws in trim and gives -1. SimpleDateFormat is lenient and parse
			// reads only a prefix, so trailing text is ignored and month 13 rolls into the next
			// year.
			return new SimpleDateFormat(mPattern).parse(value.trim()).getTime();
		} catch (Exception e) {
			return -1;
		}
	}
}
