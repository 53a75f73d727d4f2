/*
 * Writes an sqlmap XML file with four statements and reads it into a map keyed by sql id. Each
 * statement is parsed with the matching prepared parser. Every #{name} becomes a JDBC ? and adds
 * its name to an ordered parameter list. Select, update and delete parsers also report the table
 * name, and a statement's variables section is read with its default value and direction.
 */
package bririvio.sql;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqlFileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins the parameter names in order, each followed by a comma, so every expected string ends
	 * in one.
	 */
	static String params(SqlParser parser) {
		String s = "";
		for (FieldInfo fi : parser.getPreparedParams()) s += fi.getName() + ",";
		return s;
	}

	@Test
	public void sqlFileIsReadAndParsed() throws Exception {
		File file = tmp.newFile("sql.xml");
		FileWriter w = new FileWriter(file);
		// Only select_data has a variables section; the other three statements give their
		// parameters only as #{} placeholders.
		w.write("<sqlmap>\n"
				+ "<sql id=\"select_data\"><statement>SELECT TR_NUM, TR_MSG FROM SC_TRAN WHERE TR_SENDSTAT=#{TR_SENDSTAT}</statement>"
				+ "<variables><v name=\"TR_SENDSTAT\" type=\"VARCHAR\" defaultValue=\"0\" io=\"in\"/></variables></sql>\n"
				+ "<sql id=\"insert_data\"><statement>INSERT INTO SC_TRAN (TR_PHONE, TR_MSG) VALUES (#{TR_PHONE}, #{TR_MSG})</statement></sql>\n"
				+ "<sql id=\"update_data\"><statement>UPDATE SC_TRAN SET TR_RSLTSTAT=#{TR_RSLTSTAT} WHERE TR_NUM=#{TR_NUM}</statement></sql>\n"
				+ "<sql id=\"delete_data\"><statement>DELETE FROM SC_TRAN WHERE TR_NUM=#{TR_NUM}</statement></sql>\n"
				+ "</sqlmap>\n");
		w.close();

		Hashtable<String, String> sqls = SqlFileReader.getSqlMapFromFile(file.getPath());
		assertEquals(4, sqls.size());

		SqlParser select = new PreparedSelectParser();
		select.parse(sqls.get("select_data"));
		// The single placeholder becomes ? and the rest of the statement stays as written.
		assertEquals("SELECT TR_NUM, TR_MSG FROM SC_TRAN WHERE TR_SENDSTAT=?", select.getJDBCPreparedQuery());
		assertEquals("SC_TRAN", select.getProperty("PROP_TABLENAME"));
		assertEquals("TR_SENDSTAT,", params(select));

		SqlParser insert = new PreparedInsertParser();
		insert.parse(sqls.get("insert_data"));
		assertEquals("INSERT INTO SC_TRAN (TR_PHONE, TR_MSG) VALUES (?, ?)", insert.getJDBCPreparedQuery());
		// Parameters follow the order of their placeholders in the statement text.
		assertEquals("TR_PHONE,TR_MSG,", params(insert));

		SqlParser update = new PreparedUpdateParser();
		update.parse(sqls.get("update_data"));
		assertEquals("SC_TRAN", update.getProperty("PROP_TABLENAME"));
		assertEquals("TR_RSLTSTAT,TR_NUM,", params(update));

		SqlParser delete = new PreparedDeleteParser();
		delete.parse(sqls.get("delete_data"));
		assertEquals("SC_TRAN", delete.getProperty("PROP_TABLENAME"));
		assertEquals("TR_NUM,", params(delete));

		// getVariable maps each sql id to its variables. The one v element of select_data gives
		// default 0 and io "in".
		ArrayList<FieldInfo> vars = SqlFileReader.getVariable(file.getPath()).get("select_data");
		assertEquals("0", vars.get(0).getDefaultValue());
		assertEquals("in", vars.get(0).getIO());
	}
}
