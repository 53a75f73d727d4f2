package priralio.mms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import priralio.mms.main.MMSMain;
import priralio.test.Home;

/**
 * The MMS service through the ARREO relay simulator: submits and reports on one line.
 */
public class MMSARREOServiceTest extends MMSServiceSupport {

	@Test
	public void rowsAreSubmittedAndReportedOnOneLine() throws Exception {
		int port = Home.freePort();
		Home.daemon(() -> {
			SimMMSARREORelay.main(new String[] { "-port:" + port });
			return null;
		});

		MMSMain main = start("ARREO", port);
		insert("text", "01022221111", "hello");
		insert("file", "01022223333", "a picture", file("a.jpg", new byte[] { 1, 2, 3 }));

		List<String> rows = results(2);
		stop(main);

		assertEquals(rows.toString(), 2, rows.size());
		String report = " (1000|2002|3006|2000|3000) \\d{14} (SKT|KTF|LGT)";
		assertTrue(rows.get(0), rows.get(0).matches("text 2 0" + report));
		assertTrue(rows.get(1), rows.get(1).matches("file 2 1" + report));
	}
}
