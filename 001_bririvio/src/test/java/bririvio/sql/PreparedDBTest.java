package bririvio.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririvio.sql.error.DBErrorCodeMap;
import bririvio.util.DBx;

/** Runs against MariaDB on 127.0.0.1:3306 (root, no password) in a database it creates and drops. */
public class PreparedDBTest {

	static final String DRIVER = "org.mariadb.jdbc.Driver";
	static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	static final String DB = "bririvio_lib_test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void server(String sql) {
		DBx dbx = new DBx(DRIVER, SERVER, "root", "");
		assertTrue(dbx.getErrMsg(), dbx.createConnection());
		assertTrue(dbx.getErrMsg(), dbx.executeUpdate(sql) >= 0);
		dbx.close();
	}

	@Before
	public void createDatabase() {
		server("DROP DATABASE IF EXISTS " + DB);
		server("CREATE DATABASE " + DB);
	}

	@After
	public void dropDatabase() {
		server("DROP DATABASE IF EXISTS " + DB);
	}

	static HashMap<String, String> row(String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void preparedQueriesOfTheSqlFileRunWithTypedParameters() throws Exception {
		File xml = tmp.newFile("sql.xml");
		FileWriter w = new FileWriter(xml);
		w.write("<sqlmap>\n"
				+ "<sql id=\"create_t_table\"><statement>CREATE TABLE T (ID VARCHAR(10), CNT INTEGER, RATE DOUBLE)</statement></sql>\n"
				+ "<sql id=\"insert_t\"><statement>INSERT INTO T (ID, CNT, RATE) VALUES (#{ID}, #{CNT}, #{RATE})</statement></sql>\n"
				+ "<sql id=\"update_t\"><statement>UPDATE T SET CNT=#{CNT} WHERE ID=#{ID}</statement></sql>\n"
				+ "<sql id=\"select_t\"><statement>SELECT ID, CNT, RATE FROM T WHERE CNT &gt; #{CNT}</statement></sql>\n"
				+ "<sql id=\"delete_t\"><statement>DELETE FROM T WHERE ID=#{ID}</statement></sql>\n"
				+ "</sqlmap>\n");
		w.close();

		PreparedDB db = new PreparedDB(DRIVER, SERVER + DB, "root", "");
		assertTrue(db.getErrMsg(), db.createConnection());
		assertTrue(db.getErrMsg(), db.loadQuery(xml.getPath()));
		assertEquals(db.getErrMsg(), 0, db.executeUpdate(db.getQuery("create_t_table")));
		assertEquals(db.getErrMsg(), 0, db.makePreparedStatements());

		assertEquals(db.getErrMsg(), 1, db.executePstmtUpdate("insert_t", row("ID", "a", "CNT", "3", "RATE", "1.5")));
		assertEquals(1, db.executePstmtUpdate("insert_t", row("ID", "b", "CNT", "0", "RATE", "2")));
		assertEquals(1, db.executePstmtUpdate("update_t", row("ID", "a", "CNT", "4")));
		List<HashMap<String, String>> rows = db.selectPstmt("select_t", row("CNT", "1"));
		assertEquals(1, rows.size());
		assertEquals("4", rows.get(0).get("CNT"));
		assertEquals("1.5", rows.get(0).get("RATE"));
		assertEquals(1, db.executePstmtUpdate("delete_t", row("ID", "a")));
		assertEquals(0, db.selectPstmt("select_t", row("CNT", "1")).size());
		assertEquals(-1, db.executePstmtUpdate("unknown", row()));

		assertEquals(DBx.ERROR, db.executeUpdate("DELETE FROM NOPE"));
		DBErrorCodeMap codes = new DBErrorCodeMap(DBErrorCodeMap.getVendorName(DRIVER));
		assertEquals("F0005", codes.getDBErrorCode(db.getErrCode()).getErrorCode());
		assertTrue(db.close());
	}
}
