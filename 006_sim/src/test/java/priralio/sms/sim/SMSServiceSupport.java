package priralio.sms.sim;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import priralio.sms.main.SMSMain;
import priralio.test.Home;
import priralio.test.ServiceSupport;
import stubs.lgusms.LGUSMSSecureRelay;

/**
 * What the SMS service tests share: a home of their own and its tables, the simulator or the
 * secure stand-in, the service started.
 */
public abstract class SMSServiceSupport extends ServiceSupport {

	/** A copy of the shipped home: SMS only, its session at the given port, tables of its own. */
	static Home home(int port) throws Exception {
		Home home = new Home();
		return home.config("sms", "SEND_TABLE", "SC_TRAN_" + home.id).config("sms", "LOG_TABLE", "SC_LOG_" + home.id)
				.config("mms", "USE", "N").session("SMS", "PORT", String.valueOf(port));
	}

	/** The LGU SMS simulator on the port, in this JVM. */
	static void relay(int port) {
		Home.daemon(() -> {
			SimSMSRelay.main(new String[] { "-port:" + port });
			return null;
		});
	}

	/**
	 * Secure mode (ENCRYPT_PROTOCOL 1) against the stand-in relay, started here: a new key pair
	 * whose private half becomes the session's conf/sms/pem/sms01.pem and whose public half the
	 * stand-in holds.
	 */
	static LGUSMSSecureRelay secureRelay(Home home) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		File pem = new File(home.dir, "conf/sms/pem/sms01.pem");
		pem.getParentFile().mkdirs();
		Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes());
		LGUSMSSecureRelay relay = new LGUSMSSecureRelay(0, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()), "sms01", "sms01pw");
		relay.start();
		home.config("sms", "ENCRYPT_PROTOCOL", "1").session("SMS", "PORT", String.valueOf(relay.getPort()));
		return relay;
	}

	/** Inserts a row due now, once the service has made the table. */
	void insert(String table, String phone, String msg) throws Exception {
		waitTable(table);
		mDB.createStatement().executeUpdate("INSERT INTO " + table + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG)"
				+ " VALUES (DATE_FORMAT(NOW() - INTERVAL 1 SECOND,'%Y%m%d%H%i%s'), '" + phone + "', '0212345678', '" + msg + "')");
	}

	static SMSMain start() {
		SMSMain main = new SMSMain("test");
		new Thread(main).start();
		return main;
	}
}
