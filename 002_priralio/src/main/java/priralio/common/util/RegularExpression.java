package priralio.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for log output and paths.
 */
public class RegularExpression {
	/**
	 * Only digits and dots are checked, not octet ranges, and find takes the first match in the
	 * path.
	 */
	static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

	/**
	 * With hide set, the digits between the first three and the last four are shown as '*', e.g.
	 * 01012345678 as 010****5678. Shorter numbers and null come back unchanged.
	 */
	public static String convertPNFromNumToStar(boolean hide, String phone) {
		if (!hide || phone == null || phone.length() <= 7) {
			return phone;
		}
		StringBuilder sb = new StringBuilder(phone.substring(0, 3));
		// Stars fill indexes 3 up to length-5. For example, 11 digits give four stars and 8 digits
		// give one.
		for (int i = 3; i < phone.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(phone.substring(phone.length() - 4)).toString();
	}

	/** The IPv4 address in a path such as //10.0.0.1/share/log, or null. */
	public static String getIP(String path) {
		Matcher m = IPV4.matcher(path);
		return m.find() ? m.group() : null;
	}
}
