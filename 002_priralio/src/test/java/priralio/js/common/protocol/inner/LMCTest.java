package priralio.js.common.protocol.inner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LMCTest {

	@Test
	public void smsResultsBecomePastCodesAndMmsResultsStay() {
		// SMS: success, success (18) and out of count (19) as the SMS sender switches on them
		assertEquals(0, LMC.convertResultToPast(0, "1000"));
		// With 0 (SMS), 1000 becomes 0, 5201 becomes 18 and 4900 becomes 19; other codes pass
		// through.
		assertEquals(18, LMC.convertResultToPast(0, "5201"));
		assertEquals(19, LMC.convertResultToPast(0, "4900"));
		assertEquals(2000, LMC.convertResultToPast(0, "2000"));
		// MMS: the sender and receiver compare the codes as sent
		assertEquals(1000, LMC.convertResultToPast(1, "1000"));
		assertEquals(4900, LMC.convertResultToPast(1, "4900"));
	}
}
