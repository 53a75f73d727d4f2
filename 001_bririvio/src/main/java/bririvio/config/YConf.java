package bririvio.config;

/**
 * The process-wide configuration: one Conf file, read through static calls. Before setFile
 * every get gives null.
 */
public class YConf {

	/**
	 * Null until setFile; every static call checks it instead of throwing.
	 */
	static Conf mConf = null;

	public static void setFile(String file) {
		// Each call drops the previous Conf and its values.
		mConf = new Conf(file);
	}

	public static String getFile() {
		return mConf == null ? null : mConf.getFile();
	}

	/** A level above 0 lets the file's warnings go to standard output. */
	public static void exceptionLevel(int level) {
		if (mConf != null) mConf.enableWriteLog(level > 0);
	}

	public static boolean reload() {
		// Without setFile this is false.
		return mConf != null && mConf.reload();
	}

	/** The key in the current group, which is "ALL" after loading. */
	public static String get(String key) {
		return mConf == null ? null : mConf.get(key);
	}

	public static String get(String group, String key) {
		return mConf == null ? null : mConf.get(group, key);
	}
}
