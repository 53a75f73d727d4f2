package priralio.common.db;

/**
 * Each holder (sender, receiver, collector, carer, updater) closes and reconnects its own
 * DBLogic, so every call builds a new one.
 */
public class DBLogicFactory {
	public static DBLogic getDBLogic(int module_type) {
		// Each call returns a new instance. Don't cache or share one here, since every holder
		// closes and reconnects its own.
		return new DBLogic(module_type);
	}
}
