/*
 * Replaces each "#{...}" placeholder with "?" for JDBC, so "A=#{X} OR B=#{Y}" becomes "A=? OR
 * B=?". A "#{" with no later "}" returns an error message in place of the query.
 */
package bririvio.sql;

public class SqlUtil {
	public static String convertJDBCSqlFormat(String query) {
		StringBuffer sb = new StringBuffer();
		int from_pos = 0;
		int found_pos = 0;
		int close_pos = 0;
		while(true) {
			found_pos = query.indexOf("#{", from_pos);
			if (found_pos < 0) {
				sb.append(query.substring(from_pos));
				break;
			} else {
				sb.append(query.substring(from_pos, found_pos));
			}
			close_pos = query.indexOf("}", found_pos+2);
			if (close_pos < 0) {
				return "#{ and } is not pair.";
			} else {
				sb.append("?");
			}
			from_pos = close_pos + 1;
		}
		return sb.toString();
	}
}
