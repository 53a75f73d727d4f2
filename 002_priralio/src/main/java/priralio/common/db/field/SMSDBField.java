package priralio.common.db.field;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Columns of the SMS tables (upper case, as DBx returns the labels), and for each query the
 * order of the positional parameters that the senders and receivers pass when the SQL XML gives
 * the query no variables.
 */
public class SMSDBField {
	public static final String TR_NUM = "TR_NUM";
	public static final String TR_SENDDATE = "TR_SENDDATE";
	public static final String TR_ID = "TR_ID";
	public static final String TR_SENDSTAT = "TR_SENDSTAT";
	public static final String TR_MSGTYPE = "TR_MSGTYPE";
	public static final String TR_PHONE = "TR_PHONE";
	public static final String TR_CALLBACK = "TR_CALLBACK";
	public static final String TR_RSLTDATE = "TR_RSLTDATE";
	public static final String TR_MSG = "TR_MSG";
	// watchdog table
	public static final String TR_ACTIVE = "TR_ACTIVE";
	public static final String TR_FLAG = "TR_FLAG";
	public static final String TR_DATE = "TR_DATE";

	/**
	 * Query id to parameter order. The index in each array is the zero-based bind position, and
	 * the SQL XML query must list its '?' in the same order.
	 */
	static final HashMap<String, String[]> LISTS = new HashMap<String, String[]>();
	static {
		// TR_NUM comes last here. For example, convertFieldToNum("update_result", TR_NUM) gives 3.
		String[] result = { "TR_RSLTSTAT", TR_RSLTDATE, "TR_NET", TR_NUM };
		// Here TR_NUM binds first, unlike in the result updates, so one column can have different
		// positions in different queries.
		String[] submit = { TR_NUM, "TR_ROUTEID" };
		LISTS.put("update_result", result);
		LISTS.put("update_result_not_to_finish", result);
		LISTS.put("update_on_submitres", submit);
		LISTS.put("update_on_submitres_fail", submit);
		LISTS.put("update_on_submitres_to_retry", new String[] { TR_NUM });
		LISTS.put("insert_into_sms_table", new String[] { TR_SENDSTAT, TR_MSGTYPE, TR_PHONE, TR_CALLBACK, TR_MSG });
		LISTS.put("insert_into_mo_table", new String[] { "MO_ACCEPTTIME", "MO_MODIFIED", "MO_NUMBER", "MO_SENDER",
				"MO_ORGADDR", "MO_MSG", "MO_SN", "MO_NET", "MO_STATUS" });
		// MO_SN binds fourth (index 3) here but seventh (index 6) in insert_into_mo_table.
		LISTS.put("update_on_mo_table", new String[] { "MO_STATUS", "MO_REPLY_DATE", "MO_REPLY_MSG", "MO_SN" });
	}

	/** The parameter order of the query, or null for a query without one. */
	public static String[] getDefaultFieldList(String query_id) {
		return LISTS.get(query_id);
	}

	/** The position of the field in the query's parameters, or -1. */
	public static int convertFieldToNum(String query_id, String field) {
		String[] list = LISTS.get(query_id);
		// Callers get -1 both for a query missing from LISTS and for a field missing from its
		// list, and cannot tell the two apart.
		return list == null ? -1 : Arrays.asList(list).indexOf(field);
	}
}
