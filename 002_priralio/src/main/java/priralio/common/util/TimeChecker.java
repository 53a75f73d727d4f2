package priralio.common.util;

import java.util.Calendar;

/**
 * A daily time window in "HH:mm". Equal start and end allow all day; a start after the end
 * wraps past midnight, e.g. 22:00-06:00.
 */
public class TimeChecker {
	int mStart = -1;	// minutes since midnight
	int mEnd = -1;

	/** false when either time is empty or not "HH:mm". */
	public boolean setTime(String start, String end) {
		mStart = toMinutes(start);
		mEnd = toMinutes(end);
		return mStart >= 0 && mEnd >= 0;
	}

	/** The window as one value, "HH:mm-HH:mm". */
	public boolean setTime(String range) {
		if (range == null || range.indexOf('-') < 0) {
			mStart = mEnd = -1;
			return false;
		}
		return setTime(range.substring(0, range.indexOf('-')), range.substring(range.indexOf('-') + 1));
	}

	public boolean isAllowedTime() {
		Calendar now = Calendar.getInstance();
		return isAllowedTime(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
	}

	boolean isAllowedTime(int minutes) {
		if (mStart < 0 || mEnd < 0) {
			return false;
		}
		if (mStart == mEnd) {
			return true;
		}
		if (mStart < mEnd) {
			// The end is exclusive. For example, 09:00-18:00 allows 17:59 (1079) but not 18:00
			// (1080).
			return mStart <= minutes && minutes < mEnd;
		}
		// In a wrapped window such as 22:00-06:00, 23:30 (1410) and 05:59 (359) pass, but 06:00
		// (360) doesn't.
		return minutes >= mStart || minutes < mEnd;
	}

	static int toMinutes(String hhmm) {
		if (hhmm == null || !hhmm.trim().matches("\\d{1,2}:\\d{2}")) {
			return -1;
		}
		String[] parts = hhmm.trim().split(":");
		int h = Integer.parseInt(parts[0]);
		int m = Integer.parseInt(parts[1]);
		// "24:00" and "12:60" give -1. "9:05" gives 545.
		return (h < 24 && m < 60) ? h * 60 + m : -1;
	}
}
