/*
 * Parses an UPDATE statement for a prepared query: it records the command and the table name and
 * collects each "#{name}" placeholder as a FieldInfo, in order. It uses the base parser's
 * tokenizing and scope-stack scheme. Reserved words move the scope from ROOT through
 * DEFINE_TABLE_NAME, SET_VALUES and WHERE, and "#{" pushes PARAM until the closing brace.
 */
package bririvio.sql;

import bririvio.util.Filex;
import bririvio.util.Util;

public class PreparedUpdateParser extends SqlParser {
	
	//-------------------------------------------------------------------------------------------------
	public int handleSpecialCharacter(char c) {
		String scope = mScope.lastElement();
		switch(c) {
		case '{'  :
			mCombinedSpecialChar.add(c+"");
			if("#{".equals(mCombinedSpecialChar.getWordsWithoutSpace())) {
				mScope.push("PARAM");
			}
			return 0;
		case '}'  :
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
	public int analyzeReserveWord(String token_type, String token) {
		// UPDATE is accepted only at ROOT. A second one sets an error message and returns -1
		// instead of pushing again.
		if ("ROOT".equals(mScope.lastElement())) {
			if ("UPDATE".equals(token)) {
				if (isSetCreateCommand) {
					setErrMsg("CREATE TABLE is already defined.");
					return -1;
				} else {
					mTableProperties.put("PROP_COMMAND", token);
					mScope.push("DEFINE_TABLE_NAME");
					isSetCreateCommand = true;
					return 0;
				}
			}
		} else if ("DEFINE_TABLE_NAME".equals(mScope.lastElement())) {
			// Each step pops the previous scope before pushing the next, so only one clause scope
			// sits above ROOT.
			if ("SET".equals(token)) {
				mScope.pop();
				mScope.push("SET_VALUES");
				return 0;
			}
		} else if ("SET_VALUES".equals(mScope.lastElement())) {
			if ("WHERE".equals(token)) {
				mScope.pop();
				mScope.push("WHERE");
				return 0;
			}
		}
		
		return 0;
	}

	FieldInfo ffi = null;
	//-------------------------------------------------------------------------------------------------
	public int analyzeToken(String token) {
		// The first plain token after UPDATE becomes the table name, and the pop returns the scope
		// to ROOT.
		if ("DEFINE_TABLE_NAME".equals(mScope.lastElement())) {
			mTableProperties.put("PROP_TABLENAME", token);
			mScope.pop();
		} else if ("PARAM".equals(mScope.lastElement())) {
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
		String query = Filex.getText("D:/workspace/sql-parser/sample/update.txt");
		PreparedUpdateParser p = new PreparedUpdateParser();
		Util.llog(query);
		int n_res = p.parse(query);
		// Prints the query with every placeholder replaced by "?", as stored by parse() through
		// SqlUtil.
		Util.llog(p.getJDBCPreparedQuery());
		if (n_res >= 0) Util.log("success " + n_res + " >> " + p.getParsedValues());
		else Util.log(n_res + " >> " + p.getErrMsg());
	}
		
}
