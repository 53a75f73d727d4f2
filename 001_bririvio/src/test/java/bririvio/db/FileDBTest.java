/*
 * Exercises three file-backed stores in a JUnit temporary folder, each through a write, close and
 * reopen cycle, so the later assertions read from a freshly opened instance. YFDB gets an XML
 * schema built with YFDBSchema and encoded by YFDBSchemaCodec, then keyed rows are put, updated
 * and removed. YLDB takes its layout from a CREATE TABLE text. FileMap writes a file whose fields
 * MixMap then reads, part of them through a memory cache.
 */
package bririvio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDBTest {

	/**
	 * JUnit creates this folder before each test and deletes it after, so every path below starts
	 * out empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void yfdbKeepsRecordsByKeyAcrossReopen() throws Exception {
		YFDBSchema schema = new YFDBSchema();
		schema.addField("ID", 10, "varchar");
		schema.addField("NAME", 20, "varchar");
		// ID is the unique key, so the duplicate put below is refused, and remove and get take an
		// ID value.
		schema.addUniqueIndex("ID");
		schema.addProperty("minimum-count", "value", "1000");
		schema.addProperty("enlarge-count", "value", "100");
		schema.addProperty("shrink", "watch-data-count", "0");
		schema.addProperty("shrink", "watch-period-seconds", "3600");
		File xml = tmp.newFile("s.xml");
		FileWriter w = new FileWriter(xml);
		w.write(new YFDBSchemaCodec().encode(schema));
		w.close();
		String file = tmp.getRoot() + "/s.yfdb";

		// The test expects 1 from launch here, where the .yfdb file does not exist yet, and 0 on
		// the reopen below.
		YFDB db = new YFDB(file, xml.getPath());
		assertEquals(db.getErrMsg(), 1, db.launch2FileSystem());
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("ID", "a1");
		row.put("NAME", "first");
		assertEquals(0, db.put(row));
		// Putting ID "a1" a second time breaks the unique index, so put answers -1 instead of 0.
		assertEquals(-1, db.put(row));
		// The same map is reused, so b2 is first stored with NAME "first", and update then
		// replaces that record's NAME by its ID.
		row.put("ID", "b2");
		assertEquals(0, db.put(row));
		row.put("NAME", "second");
		assertEquals(0, db.update(row));
		// remove answers 1 for the one record it deletes, while put and update answer 0 on
		// success.
		assertEquals(1, db.remove("a1"));
		db.close();

		db = new YFDB(file, xml.getPath());
		assertEquals(0, db.launch2FileSystem());
		// After reopening, a1 is gone, b2 has the updated name and one key is counted, so both
		// remove and update reached the file.
		assertNull(db.get("a1"));
		assertEquals("second", db.get("b2").get("NAME"));
		assertEquals(1, db.getKeyCount());
		db.close();
	}

	@Test
	public void yldbReloadsTypedFieldsIntoItsCache() {
		String file = tmp.getRoot() + "/t.yldb";
		YLDB db = new YLDB(file);
		// AT has no CACHE while the other three fields do, so the reload checks fields both inside
		// and outside the cache. INITIAL_SIZE 5 makes records 2 and 3 valid.
		assertTrue(db.getErrMsg(), db.create("CREATE TABLE (NAME VARCHAR(10) CACHE, CNT INT CACHE, AT LONG, RATE DOUBLE CACHE)\nINITIAL_SIZE 5\n;"));
		assertTrue(db.load());
		assertEquals(5, db.recordsCount());
		// Each typed setter answers 0 on success.
		assertEquals(0, db.setString(3, "NAME", "abc"));
		assertEquals(0, db.setInt(3, "CNT", 42));
		assertEquals(0, db.setLong(3, "AT", 1234567890123L));
		assertEquals(0, db.setDouble(3, "RATE", 2.5));
		db.close();

		db = new YLDB(file);
		assertTrue(db.load());
		assertEquals("abc", db.getString(3, "NAME"));
		assertEquals(42, db.getInt(3, "CNT"));
		assertEquals(1234567890123L, db.getLong(3, "AT"));
		assertEquals(2.5, db.getDouble(3, "RATE"), 0);
		// Record 2 was never written, so its INT field reads back as 0.
		assertEquals(0, db.getInt(2, "CNT"));
		db.close();

		db = new YLDB(tmp.getRoot() + "/split.yldb");
		// The statement is split across lines, even between INITIAL_SIZE and its number, and must
		// still give seven records.
		assertTrue(db.getErrMsg(), db.create("CREATE TABLE (NAME VARCHAR(10)\nCACHE)\nINITIAL_SIZE\n7\n;"));
		assertTrue(db.load());
		assertEquals(7, db.recordsCount());
		db.close();
	}

	@Test
	public void mixMapReadsCachedAndFileFields() {
		String file = tmp.getRoot() + "/m.map";
		FileMap map = new FileMap(file);
		// Ten records with two string, two int and one long field. Titles and string lengths are
		// all set before create.
		map.setTotal(10);
		map.setCountString(2);
		map.setCountInt(2);
		map.setCountLong(1);
		map.setTitleString(0, "S0");
		map.setTitleString(1, "S1");
		map.setLenString(0, 8);
		map.setLenString(1, 8);
		map.setTitleInt(0, "I0");
		map.setTitleInt(1, "I1");
		map.setTitleLong(0, "L0");
		assertTrue(map.create());
		// prepareFileMap opens the created file so that the setters that follow can write record
		// 4.
		assertTrue(map.prepareFileMap());
		assertTrue(map.setString(4, 1, "file"));
		assertTrue(map.setInt(4, 1, 77));
		// Record 4 holds one value of each type written by FileMap, so MixMap must read data it
		// did not write itself.
		assertTrue(map.setLong(4, 0, 99L));
		map.closeMapFile();

		MixMap mix = new MixMap(file);
		assertTrue(mix.loadMap());
		// Fields string 1, int 1 and long 0 are marked before makeCache, and string 0 and int 0
		// are not, so the reads below cover cached and uncached fields.
		mix.setMemIdxString(1, 1);
		mix.setMemIdxInt(1, 1);
		mix.setMemIdxLong(0, 1);
		assertTrue(mix.getErrMsg(), mix.makeCache());
		// makeCache must have loaded the values FileMap wrote, not empty defaults.
		assertEquals("file", mix.getString(4, 1));
		assertEquals(77, mix.getInt(4, 1));
		assertEquals(99L, mix.getLong(4, 0));
		assertTrue(mix.setString(5, 0, "x"));
		assertTrue(mix.setInt(5, 1, 5));
		assertEquals("x", mix.getString(5, 0));
		assertEquals(5, mix.getInt(5, 1));
		// After clearRecord, record 4 reads back "" for strings and 0 for numbers.
		assertTrue(mix.clearRecord(4));
		assertEquals("", mix.getString(4, 1));
		assertEquals(0, mix.getLong(4, 0));
		mix.close();
	}
}
