package priralio.common.util;

/**
 * The agent's name and version as sent to the relays when it binds.
 */
public class AppVersion {
	/** e.g. "PriraLio 1.0/Linux/Mysql"; short, since bind packets give it a fixed width. */
	public static String version(String db_vendor) {
		return "PriraLio 1.0/" + os() + "/" + db_vendor;
	}

	public static String os() {
		// This is the JVM's OS name, so the version string's length varies by platform.
		return System.getProperty("os.name");
	}
}
