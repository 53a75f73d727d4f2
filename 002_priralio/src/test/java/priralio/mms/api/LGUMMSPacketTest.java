/*
 * Connects two LGUMMSPacket ends over a loopback socket. The client sends a submit with two files
 * and a long text attachment; the relay end reads it with waitMessage, checks the fields and the
 * raw read buffer, and answers; the client then reads that answer. The raw buffer is decoded as
 * ISO-8859-1, which maps each byte to one char, so the binary file content can be searched as
 * text.
 */
package priralio.mms.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

public class LGUMMSPacketTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A submit with two files and a long text attachment arrives whole; the ack goes back. */
	@Test
	public void submitWithAttachmentsRoundTrip() throws Exception
	{
		File jpg = tmp.newFile("a.jpg");
		Files.write(jpg.toPath(), new byte[] { 1, 2, 3, (byte) 0xff });
		File gif = tmp.newFile("b.gif");
		Files.write(gif.toPath(), "GIF89a-bytes".getBytes());
		StringBuilder text = new StringBuilder();
		// Grows in 10-character steps until the length exceeds 2000, so the text ends at 2010
		// characters.
		while (text.length() <= 2000)
			text.append("long text ");

		ArrayList<Attach> attach = new ArrayList<Attach>();
		for (File f : new File[] { jpg, gif })
		{
			Attach a = new Attach();
			a.setAttachFileName(f.getPath());
			attach.add(a);
		}
		// The text goes in as a byte stream of type "T" rather than as a file.
		Attach t = new Attach();
		t.setAttachStream(text.toString().getBytes());
		t.setAttachType("T");
		attach.add(t);
		ArrayList<MMSRcv> rcv = new ArrayList<MMSRcv>();
		rcv.add(new MMSRcv("01012345678", "0212345678"));

		try (ServerSocket server = new ServerSocket(0))
		{
			LGUMMSPacket client = new LGUMMSPacket("127.0.0.1", server.getLocalPort());
			// The client connects before accept is called; the pending connection waits on the
			// server socket until accept returns it.
			assertTrue(client.makeSocket());
			LGUMMSPacket relay = new LGUMMSPacket(server.accept());

			// Msg is empty; FileCnt counts both files and the text attachment, 3 in all.
			assertEquals(0, client.SubmitReq("77", "1", "e", "ct", "sub", "subject", "", "0212345678", rcv, attach));
			assertEquals("c", relay.waitMessage());
			assertEquals("77", relay.getString(LGUMMSField.MsgSeq));
			assertEquals("e", relay.getString(LGUMMSField.TextType));
			assertEquals("subject", relay.getString(LGUMMSField.Subject));
			assertEquals("", relay.getString(LGUMMSField.Msg));
			assertEquals(3, relay.getInt(LGUMMSField.FileCnt));
			String stream = new String(relay.getReadStream(), "ISO-8859-1");
			assertTrue(stream.contains("01012345678"));
			assertTrue(stream.contains("a.jpg") && stream.contains(new String(new byte[] { 1, 2, 3, (byte) 0xff }, "ISO-8859-1")));
			assertTrue(stream.contains("b.gif") && stream.contains("GIF89a-bytes"));
			// The text attachment, added last, ends the stream.
			assertTrue(stream.endsWith(text.toString()));

			relay.SubmitRes("77", "1000");
			assertEquals("d", client.waitMessage());
			assertEquals("77", client.getString(LGUMMSField.MsgSeq));
			assertEquals(1000, client.getInt(LGUMMSField.Code));
			client.close();
			relay.close();
		}
	}
}
