package priralio.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import priralio.common.conf.ConfigInfo;

import bririvio.template.Statex;

/**
 * What the service tests of the simulator parts share: a home of their own, its database, the
 * tables named after the home's id dropped after the test, rows read and waited for, the service
 * stopped.
 */
public abstract class ServiceSupport {
	protected Home mHome = null;
	protected Connection mDB = null;

	/**
	 * Only after load() has connected; drops every table in the current schema whose name contains
	 * the home id.
	 */
	@After
	public void dropTables() throws Exception {
		if (mDB == null) {
			return;
		}
		for (String name : select("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE '%" + mHome.id + "%'")) {
			mDB.createStatement().executeUpdate("DROP TABLE " + name);
		}
		mDB.close();
	}

	/** Reads mHome into ConfigInfo and connects to the database it names. */
	protected void load() throws Exception {
		mHome.load();
		// A JDBC connection of the test's own, apart from the agent's.
		mDB = DriverManager.getConnection(ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS);
	}

	/** Each row as its columns joined by spaces; none while the table isn't there. */
	protected List<String> select(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = mDB.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A NULL column is appended as the text "null".
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		} catch (SQLException e) {
			// the table isn't there yet
		}
		return rows;
	}

	/** The rows of the query once it gives count of them, within a minute; else what it gives then. */
	protected List<String> select(String sql, int count) throws Exception {
		List<String> rows = select(sql);
		// 120 × 500 ms is one minute; may return fewer rows than count.
		for (int i = 0; i < 120 && rows.size() < count; i++) {
			Thread.sleep(500);
			rows = select(sql);
		}
		return rows;
	}

	/** Waits up to 30 s for the service to make the table. */
	protected void waitTable(String table) throws Exception {
		// Up to 60 × 500 ms = 30 s; the name is matched in any schema.
		for (int i = 0; i < 60 && select("SELECT 1 FROM information_schema.TABLES WHERE TABLE_NAME = '" + table + "'").isEmpty(); i++) {
			Thread.sleep(500);
		}
	}

	/** Winds the service down as the shutdown signal does. */
	protected static void stop(Statex main) throws Exception {
		main.setStatus(Statex.REQUEST_STOP);
		// Returns after 30 s even if STOP hasn't been reached.
		for (int i = 0; i < 60 && main.getStatus() != Statex.STOP; i++) {
			Thread.sleep(500);
		}
	}
}
