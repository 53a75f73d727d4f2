/*
 * Maps upper-case SQL words to a type string. getReservedWordType() returns null for any word not
 * in the table, and the parsers treat such a word as a plain token. Keys are case-sensitive, which
 * is why parse() upper-cases the query before lookup.
 */
package bririvio.sql;

import java.util.Hashtable;

public class ReservedWord {
	
	static Hashtable<String, String> mHtWords = new Hashtable<String, String>();
	
	public static String T_CONSTRAINT = "CONSTRAINT";
	public static String T_DATATYPE = "DATATYPE";
	public static String T_COMMAND = "COMMAND";
	/**
	 * Marks the first word of a two-word keyword such as "GROUP", "ORDER", "NOT" or "PRIMARY": the
	 * parsers hold it until the next reserved word arrives. The value "1" marks an ordinary
	 * keyword that is handled at once.
	 */
	public static String T_COMBINED_WORDS = "2";
	
	static {
		mHtWords.put("INTEGER",  T_DATATYPE);
		mHtWords.put("NUMBER",   T_DATATYPE);
		mHtWords.put("NUMERIC",  T_DATATYPE);
		mHtWords.put("INT",      T_DATATYPE);
		mHtWords.put("VARCHAR",  T_DATATYPE);
		mHtWords.put("VARCHAR2", T_DATATYPE);
		mHtWords.put("CHAR",     T_DATATYPE);
		mHtWords.put("TEXT",     T_DATATYPE);
		mHtWords.put("MEDIATEXT",T_DATATYPE);
		mHtWords.put("DATE",     T_DATATYPE);
		mHtWords.put("DOUBLE", 	T_DATATYPE);
		mHtWords.put("FLOAT", 	T_DATATYPE);
		
		mHtWords.put("GROUP",  T_COMBINED_WORDS);
		mHtWords.put("ORDER",  T_COMBINED_WORDS);
		mHtWords.put("BY",     "1");
		mHtWords.put("GROUP BY", "1");
		mHtWords.put("JOIN", "1");
		mHtWords.put("ON", "1");
		
		mHtWords.put("SET", "1");
		mHtWords.put("DESC",  "1");
		mHtWords.put("ASC",  "1");
		mHtWords.put("LIMIT",  "1");
		mHtWords.put("VALUES",  "1");
		
		mHtWords.put("CREATE",  T_COMBINED_WORDS);
		mHtWords.put("TABLE",   "1");
		mHtWords.put("INDEX",   "1");
		
		mHtWords.put("SELECT",  "1");
		mHtWords.put("INSERT",  T_COMBINED_WORDS);
		mHtWords.put("DELETE",  "1");
		mHtWords.put("UPDATE",  "1");
		mHtWords.put("FROM",    "1");
		mHtWords.put("INTO",    "1");
		mHtWords.put("WHERE",   "1");
		mHtWords.put("AND",     "1");
		mHtWords.put("OR",      "1");
		mHtWords.put("NULL",    "1");
		mHtWords.put("LIKE",    "1");
		
		mHtWords.put("DEFAULT",     "1");
		mHtWords.put("CONSTRAINT",  "1");
		mHtWords.put("PRIMARY",     T_COMBINED_WORDS);
		mHtWords.put("PRIMARY KEY", "1");
		mHtWords.put("KEY",         "1");
		mHtWords.put("NOT",         T_COMBINED_WORDS);
		mHtWords.put("NULL",        "1");
		mHtWords.put("NOT NULL",    "1");
		mHtWords.put("AUTO_INCREMENT", "1");
	}
	
	public static String getReservedWordType(String token) {
		// A null token throws NullPointerException, since Hashtable does not accept null keys.
		return mHtWords.get(token);
	}
	

}
