package priralio.common.db.field;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Columns of the MMS tables (the attachment columns are FILE_PATH1, FILE_PATH2, ...), and for
 * each query the order of the positional parameters that the senders and receivers pass when
 * the SQL XML gives the query no variables.
 */
public class MMSDBField {
	public static final String MSGKEY = "MSGKEY";
	public static final String SUBJECT = "SUBJECT";
	public static final String PHONE = "PHONE";
	public static final String CALLBACK = "CALLBACK";
	public static final String REQDATE = "REQDATE";
	public static final String MSG = "MSG";
	public static final String MSG_FILE = "MSG_FILE";
	public static final String FILE_CNT = "FILE_CNT";
	public static final String TYPE = "TYPE";
	public static final String ID = "ID";
	public static final String ETC1 = "ETC1";
	public static final String REPORTDATE = "REPORTDATE";

	/**
	 * Query id to parameter order. The index in each array is the zero-based bind position, so the
	 * '?' in the SQL must come in the same order.
	 */
	static final HashMap<String, String[]> LISTS = new HashMap<String, String[]>();
	static {
		// Shared by update_result and update_result_not_to_finish, so editing this array changes
		// both queries.
		String[] result = { "RSLT", REPORTDATE, "TELCOINFO", MSGKEY, PHONE };
		// Shared by both submit-response updates. MSGKEY binds second here but fourth in the
		// result updates.
		String[] submit = { "FILE_CNT_REAL", MSGKEY, "ROUTE_ID" };
		LISTS.put("update_result", result);
		LISTS.put("update_result_not_to_finish", result);
		LISTS.put("update_on_submitres", submit);
		LISTS.put("update_on_submitres_fail", submit);
		LISTS.put("update_on_submitres_to_retry", new String[] { MSGKEY });
		LISTS.put("insert_into_mms_table", new String[] { "STATUS", TYPE, PHONE, CALLBACK, MSG });
	}

	/** The parameter order of the query, or null for a query without one. */
	public static String[] getDefaultFieldList(String query_id) {
		return LISTS.get(query_id);
	}

	/** The position of the field in the query's parameters, or -1. */
	public static int convertFieldToNum(String query_id, String field) {
		String[] list = LISTS.get(query_id);
		// An unknown query and a field absent from its list both give -1. For example, MSGKEY in
		// update_result gives 3.
		return list == null ? -1 : Arrays.asList(list).indexOf(field);
	}
}
