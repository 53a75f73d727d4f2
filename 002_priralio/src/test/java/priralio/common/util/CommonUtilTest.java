/*
 * Unit tests for shared helpers: StatexManager's failure check and stop, TimeChecker's daily
 * window including one that crosses midnight, phone-number masking, AgentEncrypt's round trip, and
 * the extra query QueryMaker derives. Each test builds its own objects, so none depends on
 * another.
 */
package priralio.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import bririvio.template.Statex;

public class CommonUtilTest {

	@Test
	public void checkStatexFailsOnceAThreadHasStopped() throws Exception {
		StatexManager manager = new StatexManager();
		// doNormal sleeps 10 ms, so the thread loops without spinning while its status is NORMAL.
		Statex running = new Statex() {
			public void doNormal() {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		};
		Statex stopping = new Statex() {
		};
		running.setStatus(Statex.NORMAL);
		manager.put(StatexManager.SENDER + "-sms01", running, "sms");
		manager.put(StatexManager.CARER + "-20240101000000", stopping, "sms");
		// getStatex is keyed by the type prefix alone, while getStatexs(type) returns that type's
		// entries under their full "type-suffix" keys.
		assertSame(stopping, manager.getStatex().get(StatexManager.CARER));
		assertSame(running, manager.getStatexs(StatexManager.SENDER).get(StatexManager.SENDER + "-sms01"));
		assertEquals(0, manager.checkStatex());

		stopping.setStatus(Statex.REQUEST_STOP);
		// Polls up to 15 times at 100 ms, about 1.5 seconds, for the stopped thread to show up in
		// checkStatex.
		for (int i = 0; i < 15 && manager.checkStatex() == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(manager.checkStatex() < 0);
		manager.stopStatex();
		// stopStatex must bring the still-running thread to STOP within about 200 ms.
		for (int i = 0; i < 4 && running.getStatus() != Statex.STOP; i++) {
			Thread.sleep(50);
		}
		assertEquals(Statex.STOP, running.getStatus());
	}

	@Test
	public void timeWindowWrapsPastMidnight() {
		TimeChecker checker = new TimeChecker();
		assertTrue(checker.setTime("22:00", "06:00"));
		// Times are minutes since midnight: 1380 (23:00) and 359 (05:59) fall inside 22:00-06:00,
		// while 360 (06:00) does not, so the end of the window is excluded.
		assertTrue(checker.isAllowedTime(23 * 60));
		assertTrue(checker.isAllowedTime(5 * 60 + 59));
		assertFalse(checker.isAllowedTime(6 * 60));
		assertFalse(checker.isAllowedTime(12 * 60));
		// The single-string "from-to" form is accepted too, and 23:00 lies outside 09:00-18:00.
		assertTrue(checker.setTime("09:00-18:00"));
		assertFalse(checker.isAllowedTime(23 * 60));
		// Equal start and end allow the whole day; an empty start is rejected.
		assertTrue(checker.setTime("00:00", "00:00"));
		assertTrue(checker.isAllowedTime(12 * 60));
		assertFalse(checker.setTime("", "06:00"));
	}

	@Test
	public void phoneNumbersAreMaskedOnlyWhenHidden() {
		// The first three and last four digits are kept and the four between them become stars.
		assertEquals("010****5678", RegularExpression.convertPNFromNumToStar(true, "01012345678"));
		assertEquals("01012345678", RegularExpression.convertPNFromNumToStar(false, "01012345678"));
		assertNull(RegularExpression.convertPNFromNumToStar(true, null));
	}

	@Test
	public void passwordsRoundTripAndPlainOnesStay() throws Exception {
		AgentEncrypt encrypt = new AgentEncrypt();
		String secret = encrypt.encrypt("agentpw");
		assertNotEquals("agentpw", secret);
		assertEquals("agentpw", encrypt.getDecryptedString(secret));
		// A value that does not decrypt comes back unchanged, even one shaped like Base64.
		assertEquals("agentpw", encrypt.getDecryptedString("agentpw"));
		assertEquals("abcdefghijklmnopqrstuv==", encrypt.getDecryptedString("abcdefghijklmnopqrstuv=="));
	}

	@Test
	public void notToFinishQueryIsMadeWithStatusAsTheLastSetField() {
		Hashtable<String, String> queries = new Hashtable<String, String>();
		queries.put("update_on_submitres", "UPDATE #TNAME# SET STATUS='1' WHERE MSGKEY=#{MSGKEY}");
		queries.put("update_result", "UPDATE #TNAME# SET RSLT=#{RSLT}, STATUS='2' WHERE MSGKEY=#{MSGKEY}");
		// remake returns 0 and adds update_result_not_to_finish: update_result with its STATUS='2'
		// replaced by the STATUS='1' of update_on_submitres.
		assertEquals(0, new QueryMaker(queries, new Hashtable<String, String>()).remake());
		assertEquals("UPDATE #TNAME# SET RSLT=#{RSLT}, STATUS='1' WHERE MSGKEY=#{MSGKEY}",
				queries.get("update_result_not_to_finish"));
	}
}
