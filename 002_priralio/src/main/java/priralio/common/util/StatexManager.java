package priralio.common.util;

import java.util.Enumeration;
import java.util.Hashtable;

import bririvio.template.Statex;

/**
 * The threads of one service. Keys are "TYPE-suffix". The types that run once per service
 * (CARER, COLLECTOR, DLVUPDATER, RPTUPDATER, MMSMO_LISTENER) are kept under the bare type name,
 * which is how the flints and the watchdog threads look them up; the others keep the full key.
 */
public class StatexManager {
	public static final String SENDER = "SENDER";
	public static final String RECEIVER = "RECEIVER";
	public static final String RECEIVER_OLDGW = "RECEIVER_OLDGW";
	public static final String CARER = "CARER";
	public static final String COLLECTOR = "COLLECTOR";
	public static final String DLVUPDATER = "DLVUPDATER";
	public static final String RPTUPDATER = "RPTUPDATER";
	public static final String MMSMO_LISTENER = "MMSMO_LISTENER";
	public static final String MMSMO_QUE_REDUCER = "MMSMO_QUE_REDUCER";

	static final String[] SINGLE_TYPES = { CARER, COLLECTOR, DLVUPDATER, RPTUPDATER, MMSMO_LISTENER };

	Hashtable<String, Statex> mHtStatex = new Hashtable<String, Statex>();
	/** type (the key up to its first '-') to the live table of that type's entries */
	Hashtable<String, Hashtable<String, Statex>> mHtTypes = new Hashtable<String, Hashtable<String, Statex>>();

	/** Registers the thread and starts it. */
	public synchronized void put(String key, Statex statex, String module_name) {
		if (statex == null) {
			return;
		}
		// The type is the part before the first '-'. For example, "SENDER-2" gives SENDER, and a
		// key without '-' is its own type.
		String type = key.indexOf('-') < 0 ? key : key.substring(0, key.indexOf('-'));
		for (String single : SINGLE_TYPES) {
			if (single.equals(type)) {
				// A second thread of a single type replaces the first under the same key in both
				// tables, and the replaced thread is not stopped here.
				key = type;
			}
		}
		mHtStatex.put(key, statex);
		getStatexs(type).put(key, statex);
		// The thread starts only after both tables hold it, so it finds its own entry when it
		// looks itself up.
		new Thread(statex, module_name + "-" + key).start();
	}

	public synchronized Statex remove(String key) {
		for (Hashtable<String, Statex> table : mHtTypes.values()) {
			// The key must match the stored one, so a single type is removed by its bare type
			// name, not by the full key.
			table.remove(key);
		}
		return mHtStatex.remove(key);
	}

	public Hashtable<String, Statex> getStatex() {
		return mHtStatex;
	}

	/** The live table of one type, e.g. SENDER; it also sees entries added later. */
	public synchronized Hashtable<String, Statex> getStatexs(String type) {
		Hashtable<String, Statex> table = mHtTypes.get(type);
		if (table == null) {
			table = new Hashtable<String, Statex>();
			mHtTypes.put(type, table);
		}
		return table;
	}

	/** -1 when a registered thread has stopped, else 0. */
	public int checkStatex() {
		for (Enumeration<Statex> e = mHtStatex.elements(); e.hasMoreElements();) {
			if (e.nextElement().getStatus() == Statex.STOP) {
				return -1;
			}
		}
		return 0;
	}

	/** Asks every registered thread to stop. */
	public void stopStatex() {
		for (Enumeration<Statex> e = mHtStatex.elements(); e.hasMoreElements();) {
			// This only requests a stop. It doesn't wait for the threads to end and doesn't remove
			// them from the tables.
			e.nextElement().setStatus(Statex.REQUEST_STOP);
		}
	}
}
