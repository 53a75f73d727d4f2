package priralio.urlplus.main;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.Test;

import priralio.common.conf.ConfigInfo;
import priralio.test.Home;

import bririvio.template.Statex;
import bririvio.util.Filex;
import stubs.urlplus.UrlPlusRelay;

/** Needs MariaDB as the shipped config.xml says (README). */
public class UrlPlusMainTest {

	@Test
	public void rowsEndWithResultsInTheLogAndStatsTables() throws Exception {
		// The key file path is relative to the working directory.
		UrlPlusRelay relay = new UrlPlusRelay("url01", "url01pw", Filex.getText("../stubs/urlplus01.pub").trim(),
				"NO_RCV", "LGT", 1000);
		relay.start(0, 0, 0);
		Home home = new Home();
		String send = "URLPLUS_MSG_" + home.id, log = "URLPLUS_LOG_" + home.id, stats = "URLPLUS_STATS_" + home.id;
		// SMS and MMS are switched off, so only URLPLUS runs.
		home.config("sms", "USE", "N").config("mms", "USE", "N").config("urlplus", "USE", "Y")
				.config("urlplus", "SEND_TABLE", send).config("urlplus", "LOG_TABLE", log)
				.config("urlplus", "STATS_TABLE", stats)
				.session("URLPLUS", "PORT", String.valueOf(relay.getAuthPort())).load();
		UrlPlusMain main = new UrlPlusMain("test");
		new Thread(main).start();

		Connection db = DriverManager.getConnection(ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS);
		Statement st = db.createStatement();
		try {
			// the agent makes its tables, then takes the rows a customer inserts
			waitFor(st, "SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME='" + stats + "'", "1");
			String now = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
			st.executeUpdate("INSERT INTO " + send + " (DT_REQ, DT_CLI, SVC_TP, NO_RCV, MSG_TEXT, CLI_ETC1) VALUES ("
					+ now + ", " + now + ", 'S', '01012345678', 'one', 'shop'), ("
					+ now + ", " + now + ", 'L', '01098765432', 'two', 'shop')");
			// This row also asks for an exception message, with its own text.
			st.executeUpdate("INSERT INTO " + send + " (DT_REQ, DT_CLI, SVC_TP, NO_RCV, MSG_TEXT, EXC_YN, EXC_TEXT, CLI_ETC1)"
					+ " VALUES (" + now + ", " + now + ", 'S', '0311234567', 'three', 'Y', 'three by sms', 'shop')");
			// the relay refuses a message without a receiver, its exception included
			st.executeUpdate("INSERT INTO " + send + " (DT_REQ, DT_CLI, SVC_TP, NO_RCV, MSG_TEXT, EXC_YN, CLI_ETC1) VALUES (" + now + ", " + now + ", 'S', '', 'four', 'Y', 'shop')");
			// Results land in the log table of the current month, named with a _yyyyMM suffix.
			String month = log + "_" + query(st, "SELECT DATE_FORMAT(NOW(),'%Y%m')");
			// Waits until three of the four rows have a result and, where asked for, an exception
			// result.
			waitFor(st, "SELECT COUNT(*) FROM " + month + " WHERE DT_RSLT IS NOT NULL AND (EXC_YN='N' OR DT_EXC_RSLT IS NOT NULL)", "3");

			// the reader of the first message opens its link
			new URL(query(st, "SELECT MW_URL FROM " + month + " WHERE MSG_TEXT='one'")).openStream().close();
			waitFor(st, "SELECT COUNT(*) FROM " + month + " WHERE DT_WEB_CONN IS NOT NULL", "1");

			// Rows leave the send table once they are moved to the log.
			assertEquals("0", query(st, "SELECT COUNT(*) FROM " + send));
			assertEquals("", query(st, "SELECT COALESCE(MW_URL, '') FROM " + month + " WHERE MSG_TEXT='four'"));
			assertEquals("2", query(st, "SELECT EXC_STATUS FROM " + month + " WHERE MSG_TEXT='four'"));
			// RSLT, EXC_RSLT and TELECOM for each row in CLI_KEY order; CONCAT_WS skips NULLs, so
			// the last row shows no telecom.
			assertEquals("1000 1000 LGT|1000 1000 LGT|2000 1000 LGT|2000 2000", query(st,
					"SELECT GROUP_CONCAT(CONCAT_WS(' ', RSLT, EXC_RSLT, TELECOM) ORDER BY CLI_KEY SEPARATOR '|') FROM " + month));
			// For 'shop': 4 sent, 1 failed, 2 and 1 reports succeeded and failed, 1 exception, 1
			// connection.
			waitFor(st, "SELECT CONCAT_WS(' ', BILL_ID, TOT_SEND_CNT, TOT_FAIL_CNT, RPT_SUCC_CNT, RPT_FAIL_CNT, EXC_CNT, CONN_CNT) FROM "
					+ stats + " WHERE CLI_ETC1='shop'", "url01 4 1 2 1 1 1");
		} finally {
			main.setStatus(Statex.REQUEST_STOP);
			relay.stop();
			// Matches the monthly log tables too, since the id sits inside their names.
			ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_NAME LIKE 'URLPLUS%" + home.id + "%'");
			ArrayList<String> tables = new ArrayList<String>();
			// Names are gathered first because running executeUpdate on the same Statement closes
			// the open ResultSet.
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
			for (String t : tables) {
				st.executeUpdate("DROP TABLE " + t);
			}
			db.close();
		}
	}

	static String query(Statement st, String sql) throws Exception {
		// The first column of the first row, or null when there are no rows.
		ResultSet rs = st.executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	/** Waits up to a minute for the query to give the value. */
	static void waitFor(Statement st, String sql, String value) throws Exception {
		String last = null;
		// 120 × 500 ms; an SQL error's message becomes the compared value, so a missing table
		// keeps the wait going and shows in the failure.
		for (int i = 0; i < 120 && !value.equals(last); i++) {
			try {
				last = query(st, sql);
			} catch (java.sql.SQLException e) {
				last = e.getMessage();
			}
			if (!value.equals(last)) {
				Thread.sleep(500);
			}
		}
		assertEquals(sql, value, last);
	}
}
