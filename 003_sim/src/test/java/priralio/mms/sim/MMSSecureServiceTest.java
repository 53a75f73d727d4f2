package priralio.mms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import priralio.mms.main.MMSMain;
import priralio.test.Home;
import stubs.lgumms.LGUMMSSecureRelay;

/**
 * LGU+ MMS secure mode (ENCRYPT_PROTOCOL 1) against the secure relay stand-in: salt, bind with the
 * hashed password, the session key opened with the account's pem, encrypted submits and reports.
 */
public class MMSSecureServiceTest extends MMSServiceSupport {
	KeyPair mKeys;

	@Override
	void configure(Home home) throws Exception {
		File pem = new File(home.dir, "conf/mms/pem/mms01.pem");
		pem.getParentFile().mkdirs();
		Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(mKeys.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes("US-ASCII"));
		home.config("mms", "ENCRYPT_PROTOCOL", "1");
	}

	@Test
	public void secureSessionSendsAndGetsReports() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		mKeys = generator.generateKeyPair();
		LGUMMSSecureRelay relay = new LGUMMSSecureRelay(0, Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded()), "mms01", "mms01pw");
		relay.start();

		MMSMain main = start("LGU", relay.getPort());
		insert("text", "01011112222", "hello");
		insert("file", "01011113333", "a picture", file("a.jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9 }));
		insert("landline", "0212345678", "hello");
		List<String> rows = results(3);
		stop(main);
		relay.close();

		assertEquals(rows.toString(), 3, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("text 2 0 1000 \\d{14} LGT"));
		assertTrue(rows.get(1), rows.get(1).matches("file 2 1 1000 \\d{14} LGT"));
		assertTrue(rows.get(2), rows.get(2).matches("landline 2 0 2000 \\d{14} LGT"));
	}
}
