/*
 * Base for character-level SQL parsers: parse() walks the upper-cased query and collects
 * non-delimiter characters into mElement. At each delimiter it calls the subclass hooks analyze()
 * and handleSpecialCharacter(). Subclasses keep their state in the shared fields: the mScope stack
 * of clause names, the buffers for two-part keywords and "#{", the table properties and the list
 * of prepared fields.
 */
package bririvio.sql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import bririvio.template.InnerMsg;
import bririvio.util.Util;

public abstract class SqlParser extends InnerMsg {
	
	public Stack<String> mScope = new Stack<String>();
	public StringBuffer mElement = new StringBuffer();
	String mExpect = "";
	FieldInfo mCurrentField = null;
	ArrayList<FieldInfo> mArrPreparedFields = new ArrayList<FieldInfo>();
	String mLastSemanticType = "";
	String mCombinedReservedWord = "";
	CombinedWord mCombinedWord = new CombinedWord();
	CombinedWord mCombinedSpecialChar = new CombinedWord();
	public Hashtable<String, String> mTableProperties = new Hashtable<String, String>();
	FieldInfo mFieldInfo;
	
	public boolean isSpecialCharacter(char c) {
		switch(c) {
		// Characters such as '.', ':' and '*' are not delimiters, so "A.BC" stays one token. The
		// quote is a delimiter, so words inside a string literal become separate tokens.
		case '\t' :case '\n' :case '\r' :case ' ' :case '(' :case ')' :case ',' :case '=' :case '<' :case '>' :case '{' :case '}' :case ';' :case '\'' :
		case '#'  :
			return  true;
		}
		return  false;
	}
	
	public void reset() {
		
	}
	
	/**
	 * Stores the original and the JDBC prepared query, then splits the upper-cased
	 * query at special characters and passes each token to analyze().
	 * @param query
	 * @return last analyze result, negative on error
	 */
	public int parse(String query) {
		String pstmt_query = SqlUtil.convertJDBCSqlFormat(query);
		if (pstmt_query == null) pstmt_query = "[ERROR] can't convert query to prepared query.";
		mTableProperties.put("PROP_ORGIN_QUERY", query);
		mTableProperties.put("PROP_PREPARED_QUERY", pstmt_query);
		
		// Upper-casing comes after the original is stored, so PROP_ORGIN_QUERY keeps its case
		// while reserved-word lookup and parameter names see upper case; "#{field1}" yields
		// FIELD1.
		query = query.toUpperCase();
		int i=0; char c = ' ';
		int n_res = 0;
		reset();
		mExpect = "COMMAND";
		// Nothing is cleared between calls, since reset() does nothing here. A second parse on the
		// same instance stacks another ROOT and appends to the earlier fields.
		mScope.push("ROOT");
		
		boolean is_param = false;
		for(i = 0; i < query.length(); i++) {
			c = query.charAt(i);
			if (isSpecialCharacter(c)) {
				// The token before the delimiter is analyzed first, then the delimiter itself. A
				// negative result from either stops the loop and is returned.
				n_res = analyze(c);
				if (n_res < 0) break;
				n_res = handleSpecialCharacter(c);
				if (n_res < 0) break;
				mElement.delete(0, mElement.length());
			} else {
				mElement.append(c);
			}
		}
		// A final token with no trailing delimiter is analyzed here. An empty query skips the loop
		// and returns 0.
		if (mElement.length() > 0) 
			n_res = analyze(c);
		
		return n_res;
	}
	
	public int analyze(char c) {return 0;}
	public int handleSpecialCharacter(char c) {return 0;}
	
	
	
	public String getJDBCPreparedQuery() {
		return mTableProperties.get("PROP_PREPARED_QUERY");
	}
	
	public ArrayList<FieldInfo> getPreparedParams() {
		return mArrPreparedFields;
	}
	
	public String getProperty(String key) {
		return mTableProperties.get(key);
	}
	
	public String getParsedValues() {
		String s_res = "";
		s_res += "----------- Prepared Parameteres ------------" + Util.getLineSeparator();
		FieldInfo fi = null;
		for(int i=0; i < mArrPreparedFields.size(); i++) {
			s_res += mArrPreparedFields.get(i) + Util.getLineSeparator();
		}
		s_res += "----------- Table Properties ------------" + Util.getLineSeparator();
		s_res += mTableProperties;
		s_res += "----------- Rmain Scope ------------" + Util.getLineSeparator();
		for(int i=0; i < mScope.size(); i++) {
			s_res += ">>" + mScope.get(i);
		}
		s_res += Util.getLineSeparator();
		return s_res;
	}
}
