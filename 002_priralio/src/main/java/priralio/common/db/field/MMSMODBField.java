package priralio.common.db.field;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The order of the positional parameters of the MMS MO insert (the CONTENTn_* columns are added
 * by name).
 */
public class MMSMODBField {
	static final HashMap<String, String[]> LISTS = new HashMap<String, String[]>();
	static {
		// The position here is the bind position: ID binds first and CONTENT_COUNT eleventh. The
		// CONTENTn_* columns are not listed, so convertFieldToNum gives -1 for them.
		LISTS.put("insert_mo_into_mo_table", new String[] { "ID", "MONUMBER", "SENDER", "SUBJECT", "NETCODE",
				"STATUS", "SND_DATE", "RCV_DATE", "INS_DATE", "MESSAGE", "CONTENT_COUNT" });
	}

	/** The parameter order of the query, or null for a query without one. */
	public static String[] getDefaultFieldList(String query_id) {
		return LISTS.get(query_id);
	}

	/** The position of the field in the query's parameters, or -1. */
	public static int convertFieldToNum(String query_id, String field) {
		String[] list = LISTS.get(query_id);
		return list == null ? -1 : Arrays.asList(list).indexOf(field);
	}
}
