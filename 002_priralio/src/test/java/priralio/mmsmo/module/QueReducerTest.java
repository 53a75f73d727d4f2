/*
 * Writes a raw HTTP POST to a loopback socket, pushes the accepted server-side socket onto the
 * mo/mms queue and runs a single doNormal pass of QueReducer directly, without a thread. It then
 * reads the reply until the connection closes and expects an HTTP 200 whose body holds StatusCode
 * 2001.
 */
package priralio.mmsmo.module;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import priralio.common.resource.ResourceManager;
import priralio.test.Home;

/**
 * The MO reducer on a post whose parts don't carry the boundary its header names: it answers
 * with an error status.
 */
public class QueReducerTest {

	@Test
	public void badBoundaryIsAnsweredWithAnError() throws Exception {
		new Home().load();
		QueReducer reducer = new QueReducer("0");
		// The parts are delimited by "other", while the Content-Type header names "outer".
		String body = "--other\r\nContent-Type: text/xml\r\n\r\n<env:Envelope/>\r\n--other--\r\n";
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
			client.getOutputStream().write(("POST /mm7 HTTP/1.1\r\nContent-Type: multipart/related; boundary=\"outer\"; type=\"text/xml\"\r\n"
					+ "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes("US-ASCII"));
			ResourceManager.getMOQue("mo", "mms").push(server.accept());
			reducer.doNormal();

			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = client.getInputStream();
			// Reading to the end only finishes if the reducer has closed the socket; otherwise it
			// blocks.
			for (int b; (b = in.read()) >= 0;) {
				answer.write(b);
			}
			assertTrue(answer.toString(), answer.toString().matches("(?s)HTTP/1.1 200.*<StatusCode>2001</StatusCode>.*"));
		}
	}
}
