/*
 * Runs PreparedDB and DBSyncher against a live database server, in a scratch database that is
 * dropped and recreated before each test and dropped after it. SQL text comes from an sqlmap XML
 * written into the temporary folder. Its #{NAME} markers are filled by name from a row map. The
 * first test covers prepared insert, update, select and delete plus error-code mapping. The second
 * has DBSyncher copy a server table into a local database file that already holds an older row.
 */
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

/**
 * Runs against MariaDB on 127.0.0.1:3306 (root, no password) in a database it creates and drops;
 * DBSyncher's local side is an SQLite file in a temporary folder.
 */
public class PreparedDBTest {

	/**
	 * DBErrorCodeMap also uses this driver class name to pick the vendor.
	 */
	static final String DRIVER = "org.mariadb.jdbc.Driver";
	static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	static final String DB = "bririvio_lib_test";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call opens its own connection to the server with no database selected, so it can drop
	 * and create the test database. A result below 0 means failure.
	 */
	static void server(String sql) {
		DBx dbx = new DBx(DRIVER, SERVER, "root", "");
		assertTrue(dbx.getErrMsg(), dbx.createConnection());
		assertTrue(dbx.getErrMsg(), dbx.executeUpdate(sql) >= 0);
		dbx.close();
	}

	@Before
	public void createDatabase() {
		// Dropping first clears a database left over by a run that stopped before its @After.
		server("DROP DATABASE IF EXISTS " + DB);
		server("CREATE DATABASE " + DB);
	}

	@After
	public void dropDatabase() {
		server("DROP DATABASE IF EXISTS " + DB);
	}

	/**
	 * The arguments alternate key and value, so their count must be even.
	 */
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
		// CREATE TABLE changes no rows, so the answer is 0. Statements are prepared only after
		// table T exists, because the mapped queries refer to it.
		assertEquals(db.getErrMsg(), 0, db.executeUpdate(db.getQuery("create_t_table")));
		assertEquals(db.getErrMsg(), 0, db.makePreparedStatements());

		// executePstmtUpdate answers the number of rows changed.
		assertEquals(db.getErrMsg(), 1, db.executePstmtUpdate("insert_t", row("ID", "a", "CNT", "3", "RATE", "1.5")));
		assertEquals(1, db.executePstmtUpdate("insert_t", row("ID", "b", "CNT", "0", "RATE", "2")));
		// A batch is registered and closed for update_t before the direct update. Closing it
		// answers 1, and the plain update afterwards must still run.
		assertTrue(db.registerPstmtBatch("update_t"));
		assertEquals(1, db.closePstmtBatch("update_t"));
		assertEquals(db.getErrMsg(), 1, db.executePstmtUpdate("update_t", row("ID", "a", "CNT", "4")));
		// CNT > 1 matches a (4) but not b (0). Values come back as strings keyed by column name.
		List<HashMap<String, String>> rows = db.selectPstmt("select_t", row("CNT", "1"));
		assertEquals(1, rows.size());
		assertEquals("4", rows.get(0).get("CNT"));
		assertEquals("1.5", rows.get(0).get("RATE"));
		assertEquals(1, db.executePstmtUpdate("delete_t", row("ID", "a")));
		assertEquals(0, db.selectPstmt("select_t", row("CNT", "1")).size());
		// An id that is not in the sqlmap gives -1 instead of a row count.
		assertEquals(-1, db.executePstmtUpdate("unknown", row()));

		// An unknown table makes executeUpdate return DBx.ERROR and leaves the driver's error code
		// for getErrCode.
		assertEquals(DBx.ERROR, db.executeUpdate("DELETE FROM NOPE"));
		DBErrorCodeMap codes = new DBErrorCodeMap(DBErrorCodeMap.getVendorName(DRIVER));
		// The vendor map must translate that driver code into the library code expected here.
		assertEquals("F0005", codes.getDBErrorCode(db.getErrCode()).getErrorCode());
		assertTrue(db.close());
	}

	@Test
	public void syncherCopiesServerRowsIntoSqlite() throws Exception {
		// The server holds a and b. The local file already holds a with another name, so the sync
		// must update a and insert b.
		DBx maria = new DBx(DRIVER, SERVER + DB, "root", "");
		assertTrue(maria.getErrMsg(), maria.createConnection());
		maria.executeUpdate("CREATE TABLE RS (ID VARCHAR(10), NAME VARCHAR(20))");
		assertEquals(2, maria.executeUpdate("INSERT INTO RS VALUES ('a', 'x'), ('b', 'y')"));
		maria.close();
		String dir = tmp.getRoot().getPath();
		PreparedDB local = new PreparedDB(dir, "sync.db");
		assertTrue(local.getErrMsg(), local.createConnection());
		local.executeUpdate("CREATE TABLE RS (ID VARCHAR(10), NAME VARCHAR(20))");
		assertEquals(1, local.executeUpdate("INSERT INTO RS VALUES ('a', 'old')"));
		local.close();

		File xml = tmp.newFile("sync.xml");
		FileWriter w = new FileWriter(xml);
		w.write("<sqlmap>\n"
				+ "<sql id=\"createtable_rs\"><statement>CREATE TABLE RS (ID VARCHAR(10), NAME VARCHAR(20))</statement></sql>\n"
				+ "<sql id=\"createindexes_rs\"><statement>CREATE UNIQUE INDEX RS_ID ON RS (ID);</statement></sql>\n"
				+ "<sql id=\"select_rs_all\"><statement>SELECT ID, NAME FROM RS</statement></sql>\n"
				+ "<sql id=\"update_rs\"><statement>UPDATE RS SET NAME=#{NAME} WHERE ID=#{ID}</statement></sql>\n"
				+ "<sql id=\"insert_rs\"><statement>INSERT INTO RS (ID, NAME) VALUES (#{ID}, #{NAME})</statement></sql>\n"
				+ "</sqlmap>\n");
		w.close();

		DBSyncher syn = new DBSyncher();
		syn.setDBInfo(xml.getPath(), dir, "sync.db", DRIVER, SERVER + DB, "root", "");
		syn.setQueryIds("createtable_rs", "createindexes_rs", "select_rs_all", "update_rs", "insert_rs");
		// Order of calls: initDB, then create the local table (it answers 0 even though RS already
		// exists), then prepare the mapped statements, then copy.
		assertEquals(syn.getErrMsg(), 0, syn.initDB());
		assertEquals(0, syn.tryCreateSqliteTable());
		assertEquals(syn.getErrMsg(), 0, syn.prepareStatements());
		assertEquals(syn.getErrMsg(), 0, syn.execute());

		local = new PreparedDB(dir, "sync.db");
		assertTrue(local.createConnection());
		// Both rows now match the server, so the old local name was overwritten and no second a
		// was added.
		assertEquals("[{ID=a, NAME=x}, {ID=b, NAME=y}]", local.select("SELECT ID, NAME FROM RS ORDER BY ID").toString());
		local.close();
	}
}
