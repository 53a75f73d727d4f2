package priralio.common.db.field;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Columns of the phone-info table, and the order of the positional parameters of update_result
 * when the SQL XML gives it no variables.
 */
public class PIDBField {
	public static final String TR_NUM = "TR_NUM";
	public static final String TR_PHONE = "TR_PHONE";
	public static final String TR_SENDSTAT = "TR_SENDSTAT";
	public static final String TR_RSLTSTAT = "TR_RSLTSTAT";
	public static final String TR_RSLTDATE = "TR_RSLTDATE";
	public static final String TR_NET = "TR_NET";
	public static final String TR_MODEL = "TR_MODEL";
	public static final String TR_LCDSIZE = "TR_LCDSIZE";
	public static final String TR_MMS = "TR_MMS";
	public static final String TR_SMART = "TR_SMART";

	static final HashMap<String, String[]> LISTS = new HashMap<String, String[]>();
	static {
		// TR_NUM binds last, after the eight values, so convertFieldToNum("update_result", TR_NUM)
		// gives 8.
		LISTS.put("update_result", new String[] { TR_SENDSTAT, TR_RSLTSTAT, TR_RSLTDATE, TR_NET, TR_MODEL,
				TR_LCDSIZE, TR_MMS, TR_SMART, TR_NUM });
	}

	/** The parameter order of the query, or null for a query without one. */
	public static String[] getDefaultFieldList(String query_id) {
		// The stored array itself is returned, not a copy. Changing its elements changes the order
		// for every later caller.
		return LISTS.get(query_id);
	}

	/** The position of the field in the query's parameters, or -1. */
	public static int convertFieldToNum(String query_id, String field) {
		String[] list = LISTS.get(query_id);
		return list == null ? -1 : Arrays.asList(list).indexOf(field);
	}
}
