package priralio.common.util;

import java.io.File;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;

import bririvio.util.Filex;

/**
 * Checks, before the agent starts its services, that the home has what they need.
 */
public class AgentOperator {

	/** false, with the reason logged, when a setting file, the data folder or the driver is missing. */
	public boolean checkEnvironments() {
		String[] files = { ConfigInfo.HOME_DIR + "/conf/config.xml", ConfigInfo.HOME_DIR + "/conf/session.xml" };
		for (String file : files) {
			if (!Filex.isFile(file)) {
				Log.getLogx("sys").error("[X-3002]file=[{}] doesn't exist.", file);
				return false;
			}
		}
		File data = new File(ConfigInfo.HOME_DIR + "/data");
		// An existing folder passes without mkdirs. A missing one is created together with its
		// parents.
		if (!data.isDirectory() && !data.mkdirs()) {
			Log.getLogx("sys").error("[X-3003]can't make folder=[{}].", data);
			return false;
		}
		try {
			// This only loads the class, so a wrong DB_DRIVER fails here, before any service
			// connects.
			Class.forName(ConfigInfo.DB_DRIVER);
		} catch (Exception e) {
			Log.getLogx("sys").error("[X-3002]can't load DB driver=[{}]. err=[{}]", ConfigInfo.DB_DRIVER, e);
			return false;
		}
		return true;
	}
}
