/*
 * Checks three helpers: argument parsing, 14-digit time parsing and query-string filtering.
 */
package bririvio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class UtilTest {

	@Test
	public void parseArgumentsReadsKeyColonValue() {
		// Both -key:value and key=value are read, and the leading dash is dropped from the key.
		Hashtable<String, String> args = Util.parseArguments(new String[] { "-home:/x", "-process_id:a", "port=9512" });
		assertEquals("/x", args.get("home"));
		assertEquals("9512", args.get("port"));
		assertEquals("a", args.get("process_id"));
	}

	@Test
	public void toMillis14OnABadDateGivesNoDate() {
		// Text not in the 14-digit form gives a value below 1000, while the current time from
		// toFormat14 parses back above it.
		assertTrue(Timex.toMillis14("2024-01-01") < 1000);
		assertTrue(Timex.toMillis14(Timex.toFormat14()) > 1000);
	}

	@Test
	public void aKeptKeyThatTheQueryLacksIsLeftOut() {
		// The kept keys come as a comma list. c is not in the query, so only a=1 remains.
		assertEquals("a=1", WebUtil.makeQueryStringWithGivenKey("a=1&b=2", "a,c"));
	}
}
