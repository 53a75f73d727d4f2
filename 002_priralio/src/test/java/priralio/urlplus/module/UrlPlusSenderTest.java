package priralio.urlplus.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;

import priralio.common.conf.ConfigInfo;
import priralio.common.util.SessionBean;
import priralio.common.util.XmlFileReader;
import priralio.test.Home;

import bririvio.security.AES;
import bririvio.security.AESKeyGenerator;

public class UrlPlusSenderTest {

	@Test
	public void onlyTheColumnsTheBindNamesAreEncrypted() throws Exception {
		new Home().load();
		SessionBean session = XmlFileReader.getSession(ConfigInfo.HOME_DIR + "/conf/session.xml", "URLPLUS").elements().nextElement();
		UrlPlusSender sender = new UrlPlusSender(session, 4);
		AESKeyGenerator gen = new AESKeyGenerator();
		// A fresh 128-bit key, shared by the sender and the checking AES below.
		gen.generateKey(128);
		sender.aes.setKey(gen.getEncodedKeyBase64());
		// Spaces around the names are tolerated; only names present in the data are encrypted, and
		// NO_SND is not added.
		sender.encColumnStr = " NO_RCV , NO_SND";
		sender.setEncColumnStr();

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("NO_RCV", "01012345678");
		data.put("MSG", "hello");
		sender.getEncParams(data);

		// A separate AES with only the key shows the value decrypts on its own.
		AES aes = new AES();
		aes.setKey(gen.getEncodedKeyBase64());
		assertEquals("01012345678", aes.decrypt(data.get("NO_RCV")));
		assertEquals("hello", data.get("MSG"));
		assertFalse(data.containsKey("NO_SND"));
	}
}
