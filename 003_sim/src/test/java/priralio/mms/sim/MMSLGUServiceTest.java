package priralio.mms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import priralio.mms.main.MMSMain;
import priralio.test.Home;

/**
 * The MMS service through the LGU+ relay simulator: submits on the send line, reports on the
 * report line (MMSLGUReceiver), written back to the table.
 */
public class MMSLGUServiceTest extends MMSServiceSupport {

	@Test
	public void rowsAreSubmittedAndReported() throws Exception {
		int port = Home.freePort();
		Home.daemon(() -> {
			SimMMSRelay.main(new String[] { "-port:" + port });
			return null;
		});
		final byte[] image = { (byte) 0x89, 'P', 'N', 'G' };
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/img.png", ex -> {
			ex.sendResponseHeaders(200, image.length);
			ex.getResponseBody().write(image);
			ex.close();
		});
		http.start();

		MMSMain main = start("LGU", port);
		StringBuilder text = new StringBuilder();
		while (text.length() <= 2000)
			text.append("long text ");
		insert("text", "01011112222", "hello");
		insert("files", "01011113333", "two files", file("a.jpg", image), file("a_name_longer_than_twenty.png", image));
		insert("url", "01011114444", "from url", "http://127.0.0.1:" + http.getAddress().getPort() + "/img.png");
		insert("long", "01011115555", text.toString());
		insert("unknown", "01011116666", "odd file", file("a.xyz", image));

		List<String> rows = results(5);
		stop(main);
		http.stop(0);

		assertEquals(rows.toString(), 5, rows.size());
		String report = " (1000|2002|3006|2000|3000) \\d{14} (SKT|KTF|LGT)";
		assertTrue(rows.get(0), rows.get(0).matches("text 2 0" + report));
		assertTrue(rows.get(1), rows.get(1).matches("files 2 2" + report));
		assertTrue(rows.get(2), rows.get(2).matches("url 2 1" + report));
		// the text over 2000 bytes goes as an attachment, which is not counted as a file
		assertTrue(rows.get(3), rows.get(3).matches("long 2 0" + report));
		assertTrue(rows.get(4), rows.get(4).matches("unknown 2 0 9007 \\d{14} NUL"));
	}
}
