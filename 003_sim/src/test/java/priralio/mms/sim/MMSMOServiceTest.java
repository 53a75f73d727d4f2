package priralio.mms.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import priralio.mms.main.MMSMain;
import priralio.test.Home;
import stubs.mm7.MM7Client;

/**
 * MMS MO: the MM7 client stand-in posts two DeliverReqs to the agent's MO port, and a third
 * without a Subject; the reducer saves the image, takes the text out of the plain and the HTML
 * part, decodes the subject and writes one MO row each.
 */
public class MMSMOServiceTest extends MMSServiceSupport {
	int mPort;
	String mMoTable;
	File mMoFiles;

	@Override
	void configure(Home home) throws Exception {
		mPort = Home.freePort();
		mMoTable = "MMS_MO_" + home.id;
		mMoFiles = mFiles.newFolder("mo");
		home.config("mms", "MO", "Y").config("mms", "MO_TABLE", mMoTable).config("mms", "FILE_PATH_MO", mMoFiles.getPath())
				.conf("MMSMO_PORT", String.valueOf(mPort));
	}

	@Test
	public void postsEndAsRowsAndFiles() throws Exception {
		MMSMain main = start("LGU", Home.freePort());
		byte[] image = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		List<String> codes = MM7Client.run(mPort, new File(mFiles.getRoot(), file("a.jpg", image)));
		codes.add(MM7Client.deliver(mPort, "mo-no-subject", "01055558888", "15880001", null, "text/plain", "no subject", null));
		List<String> rows = select("SELECT SENDER, MONUMBER, SUBJECT, MESSAGE, CONTENT_COUNT, CONTENT1_EXT, CONTENT1_PATH FROM " + mMoTable + " ORDER BY MO_KEY");
		stop(main);

		assertEquals(Arrays.asList("1000", "1000", "1000"), codes);
		assertEquals(rows.toString(), 3, rows.size());
		assertEquals("01055556666 15880001 hello hello from the phone 0 null null", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("01055557777 15880001 오늘의 사진 look at this 1 jpg " + mMoFiles.getPath()));
		assertEquals("01055558888 15880001 null no subject 0 null null", rows.get(2));
		assertArrayEquals(image, Files.readAllBytes(new File(rows.get(1).substring(rows.get(1).lastIndexOf(' ') + 1)).toPath()));
	}
}
