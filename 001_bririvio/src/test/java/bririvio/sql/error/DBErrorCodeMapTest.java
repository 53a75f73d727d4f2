/*
 * Checks the bundled vendor lookup and error-code maps. A MariaDB driver class resolves to the
 * Mysql vendor, and a mapped vendor code turns into an internal code and type. An unmapped code
 * gets E9999 but keeps the vendor's own code.
 */
package bririvio.sql.error;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;

import org.junit.Test;

public class DBErrorCodeMapTest {

	@Test
	public void shippedMapsTranslateVendorCodes() {
		String vendor = DBErrorCodeMap.getVendorName("org.mariadb.jdbc.Driver");
		assertEquals("Mysql", vendor);
		assertEquals("Oracle", DBVendorName.getVendorName("oracle.jdbc.driver.OracleDriver"));

		DBErrorCodeMap map = new DBErrorCodeMap(vendor);
		DBErrorCode code = map.getDBErrorCode(new SQLException("Table 'x' doesn't exist", "42S02", 1146));
		assertEquals("F0005", code.getErrorCode());
		assertEquals(DBErrorType.INVALID_DB_INFORMATION, code.getErrorType());
		DBErrorCode unknown = map.getDBErrorCode(9999);
		assertEquals("E9999", unknown.getErrorCode());
		assertEquals("9999", unknown.getVendorErrorCode());
		// 1146 has no entry in the Oracle map, so it gets the same E9999 fallback.
		assertEquals("E9999", new DBErrorCodeMap("Oracle").getDBErrorCode(1146).getErrorCode());

		DBErrorCodeManager manager = new DBErrorCodeManager(vendor);
		// reload of a missing file still returns true, and the earlier mapping keeps answering:
		// 1054 still gives F0004.
		assertEquals(true, manager.reload("/no/such/file"));
		assertEquals("F0004", manager.getDBErrorCode(1054).getErrorCode());
	}
}
