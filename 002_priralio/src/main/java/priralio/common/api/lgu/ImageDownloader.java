package priralio.common.api.lgu;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import priralio.common.conf.ConfigInfo;
import priralio.common.resource.ResourceManager;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.Timex;

/**
 * Fetches the images of URL attachments into HOME_DIR/urlimg/yyyyMMdd/&lt;key&gt;_&lt;index&gt;.&lt;ext&gt;.
 * A URL already fetched is served from the shared cache (ResourceManager.getUrlImgHashMap).
 */
public class ImageDownloader extends InnerMsg {
	static final int TIMEOUT = 10000;

	/**
	 * Shared with the other users of this cache, so every access holds its lock.
	 */
	HashMap<URL, String> mCache = ResourceManager.getUrlImgHashMap("urlimg", "lgu");

	/** The local file of the image, or null with the reason in getErrMsg. */
	public String downloadFromUrl(URL url, String key, String index) {
		// The lock also covers the download, so fetches run one at a time and a URL fetched by
		// another thread is found in the cache.
		synchronized (mCache) {
			String path = mCache.get(url);
			// A cached path whose file is gone, such as after deleteImageFiles, is fetched again.
			if (path != null && Filex.isFile(path)) {
				return path;
			}
			String ext = Filex.getExtension(url.getPath());
			File dir = new File(ConfigInfo.HOME_DIR + "/urlimg/" + Timex.toFormat("yyyyMMdd"));
			// Key 123, index 2 and URL path /a/b.png give urlimg/<yyyyMMdd>/123_2.png. A path with
			// no extension gives a file with none.
			path = dir + "/" + key + "_" + index + (ext.length() > 0 ? "." + ext : "");
			try {
				dir.mkdirs();
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				InputStream in = conn.getInputStream();
				try {
					// Overwrites a file of the same name left by an earlier fetch.
					Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				setErrMsg("can't download url=[{}] err=[{}]", url, e);
				return null;
			}
			// Cached only after the copy completes, so a failed fetch is tried again next time.
			mCache.put(url, path);
			return path;
		}
	}

	/** Empties the URL cache once it holds more than max_count entries: 0 then, else -1. */
	public int clearHtUrlImg(int max_count) {
		synchronized (mCache) {
			// -1 means nothing was cleared.
			if (mCache.size() <= max_count) {
				return -1;
			}
			mCache.clear();
			return 0;
		}
	}

	/** Deletes the images fetched on that day; the number deleted, or -1. */
	public int deleteImageFiles(String yyyyMMdd) {
		File dir = new File(ConfigInfo.HOME_DIR + "/urlimg/" + yyyyMMdd);
		File[] files = dir.listFiles();
		// A missing folder means nothing was fetched that day, which counts as 0 deleted.
		if (files == null) {
			return 0;
		}
		int count = 0;
		for (File f : files) {
			if (!f.delete()) {
				setErrMsg("can't delete file=[{}]", f);
				// Stops at the first failure, and files already deleted are not reported.
				return -1;
			}
			count++;
		}
		// Removes the folder only when it is empty; the result is not checked.
		dir.delete();
		return count;
	}
}
