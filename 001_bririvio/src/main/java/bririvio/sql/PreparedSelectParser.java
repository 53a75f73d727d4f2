/*
 * Parses a SELECT statement for a prepared query: it records the first table named after FROM and
 * collects each "#{name}" placeholder as a FieldInfo, in order. The base parse() feeds every token
 * to analyze(), which sends plain words to analyzeToken() and reserved words to
 * analyzeReserveWord(), and then passes the delimiter to handleSpecialCharacter(). All three act
 * on the top of the shared mScope stack. Clause keywords replace the current clause, while "#{"
 * pushes PARAM above it until the closing brace pops it.
 */
package bririvio.sql;

import bririvio.util.Filex;
import bririvio.util.Util;

public class PreparedSelectParser extends SqlParser {
	
	//-------------------------------------------------------------------------------------------------
	public int handleSpecialCharacter(char c) {
		String scope = mScope.lastElement();
		switch(c) {
		// '{' opens a parameter only when the special characters collected since the last '#' read
		// "#{".
		case '{'  :
			mCombinedSpecialChar.add(c+"");
			if("#{".equals(mCombinedSpecialChar.getWordsWithoutSpace())) {
				mScope.push("PARAM");
			}
			return 0;
		case '}'  :
			// Only a brace that closes a parameter pops; any other brace leaves the clause scope
			// alone.
			if ("PARAM".equals(scope)) {
				mScope.pop();
				
			}
			return 0;
		case '#'  :
			mCombinedSpecialChar.reset();
			mCombinedSpecialChar.add(c+"");
			return 0;
		}
		return 0;
	}
	
	boolean isSetCreateCommand = false;
	boolean isFromTableSet = false;
	public int analyzeReserveWord(String token_type, String token) {
		String scope = mScope.lastElement();
		
		if ("SELECT".equals(token)) {
			mScope.push("SELECT");
		} else if ("FROM".equals(token)) {
			// Each later clause keyword pops the previous clause before pushing itself, so one
			// clause scope sits above ROOT. FROM also rearms the table-name capture.
			mScope.pop(); mScope.push("FROM"); isFromTableSet = false;
		} else if ("WHERE".equals(token)) {
			mScope.pop(); mScope.push("WHERE");
		} else if ("GROUP BY".equals(token)) {
			mScope.pop(); mScope.push("GROUP BY");
		} else if ("LIMIT".equals(token)) {
			mScope.pop(); mScope.push("LIMIT");
		} else if ("ORDER BY".equals(token)) {
			mScope.pop(); mScope.push("ORDER BY");
		}
		return 0;
	}

	FieldInfo ffi = null;
	//-------------------------------------------------------------------------------------------------
	public int analyzeToken(String token) {
		if ("SELECT".equals(mScope.lastElement())) {
		} else if ("FROM".equals(mScope.lastElement())) {
			// Only the first plain token in FROM is stored. For "FROM RS_MSG A, TT B" the
			// stored name is "RS_MSG".
			if (!isFromTableSet) {
				mTableProperties.put("PROP_TABLENAME", token);
				isFromTableSet = true;
			}
		} else if ("WHERE".equals(mScope.lastElement())) {
		} else if ("PARAM".equals(mScope.lastElement())) {
			// The name is the whole token up to the closing brace, so "#{IF33:VARCHAR}" gives the
			// name "IF33:VARCHAR", because ':' does not split tokens.
			mFieldInfo = new FieldInfo();
			mFieldInfo.setName(token);
			mArrPreparedFields.add(mFieldInfo);
		}
		return 0;
	}
	
	public int analyze(char c) {
		String token = mElement.toString();
		if (token.length() <= 0) return 0;
		String token_type = ReservedWord.getReservedWordType(token);
		if (token_type == null) {
			analyzeToken(token);
			return 0;
		}
		
		// A reserved word is appended to the pending combined word. For "GROUP BY", "GROUP" has
		// the combined type and waits here, then "BY" completes it and "GROUP BY" is handed on.
		// Plain tokens in between do not clear this buffer.
		mCombinedWord.add(token);
		token = mCombinedWord.getWords();
		if (ReservedWord.T_COMBINED_WORDS.equals(token_type)) {
			return 0;
		}
		
		token = mCombinedWord.getWords();
		mCombinedWord.reset();
		analyzeReserveWord(token_type, token);
		return 0;
	}

	/**
	 * sample code
	 * @param args
	 */
	public static void main(String[] args) {
		String query = Filex.getText("D:/workspace/sql-parser/sample/select.txt");
		query = "SELECT RS_ID,COUNT(*) FROM RS_MSG A, TT B WHERE A.BC=#{FIELD1} OR B.CC=#{CC} AND FCCC IN ( #{IF33:VARCHAR}, #{IF44} ) LIMIT 100\t";
		query = "";
		query += "  SELECT\t\t\t\t\t\t\t\t\t\t\t\t\r\n" +
		         "\tMSGKEY TR_NUM,                                      \r\n" +
		         "\tDATE_FORMAT(REQDATE,'%Y%m%d%H%i%s') TR_SENDDATE,    \r\n" +
		         "\tNULL TR_ID,                                         \r\n" +
		         "\tSTATUS TR_SENDSTAT,                                 \r\n" +
		         "\tTYPE TR_MSGTYPE,                                    \r\n" +
		         "\tPHONE TR_PHONE,                                     \r\n" +
		         "\tCALLBACK TR_CALLBACK,                               \r\n" +
		         "\tMSG TR_MSG                                          \r\n" +
		         "FROM #TNAME#                                           \r\n" +
		         "WHERE STATUS = '0'                                     \r\n" +
		         "AND msg_type = 'S'                                     \r\n" +
		         "AND REQDATE <= NOW()                                   \r\n" +
		         "ORDER BY REQDATE DESC                                  \r\n" +
		         "LIMIT 999                                              \r\n";
		// Each assignment replaces the previous query, so only "SELECT * FROM MMS_COUNT_LIMIT" is
		// parsed. A non-negative result prints the parsed values; otherwise the error message is
		// printed.
		query = "SELECT * FROM MMS_COUNT_LIMIT";
		PreparedSelectParser p = new PreparedSelectParser();
		Util.llog(query);
		int n_res = p.parse(query);
		if (n_res >= 0) Util.log("success " + n_res + " >> " + p.getParsedValues());
		else Util.log(n_res + " >> " + p.getErrMsg());
	}
		
}
