package bririvio.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import bririvio.util.Util;

/**
 * The "key = value" lines of one [group] of a Conf file. A key may repeat: get gives the last
 * value and getArrayList all of them in file order.
 */
public class Config {

	/**
	 * Keys keep first-seen order, so getContent writes every value of a key together, not in the
	 * file's line order.
	 */
	LinkedHashMap<String, ArrayList<String>> mValues = new LinkedHashMap<String, ArrayList<String>>();
	boolean bWriteLog = true;

	public void enableWriteLog(boolean b) {
		bWriteLog = b;
	}

	/**
	 * Parses the group's lines; first_line_no is the file line of the first one, for warnings.
	 * A line without '=' or with an empty key fails the whole group.
	 */
	public boolean reload(String content, int first_line_no) {
		String[] lines = Util.explode(content, "\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Blank lines are skipped but still counted by i, so warning line numbers stay right.
			if (line.length() == 0) continue;
			int pos = line.indexOf('=');
			// The line is trimmed first, so a pos above 0 always leaves a non-empty key.
			if (pos <= 0) {
				if (bWriteLog) Util.llog("Warning : line {} is not key=value. [{}]", first_line_no + i, line);
				// Values parsed before the bad line stay in mValues. Reload never clears earlier
				// values, so a second call appends.
				return false;
			}
			String key = line.substring(0, pos).trim();
			if (!mValues.containsKey(key)) mValues.put(key, new ArrayList<String>());
			// The value is kept untrimmed: "a = b " stores " b ", and get(key) trims it unless
			// trim is false.
			mValues.get(key).add(line.substring(pos + 1));
		}
		return true;
	}

	public String get(String key) {
		return get(key, true);
	}

	/** The last value of the key, or null when it is absent. */
	public String get(String key, boolean trim) {
		ArrayList<String> values = mValues.get(key);
		if (values == null) return null;
		// A repeated key gives its last value.
		String value = values.get(values.size() - 1);
		return trim ? value.trim() : value;
	}

	/** All values of the key in file order, or null when it is absent. */
	public ArrayList<String> getArrayList(String key) {
		return mValues.get(key);
	}

	public int getInt(String key) {
		return Util.atoi(get(key));
	}

	public long getLong(String key) {
		return Util.atol(get(key));
	}

	public String getContent() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ArrayList<String>> e : mValues.entrySet()) {
			for (String value : e.getValue()) {
				sb.append(e.getKey()).append('=').append(value).append(Util.getLineSeparator());
			}
		}
		return sb.toString();
	}
}
