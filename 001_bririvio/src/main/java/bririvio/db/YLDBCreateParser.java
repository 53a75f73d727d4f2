/*
 * Parses a CREATE-style table definition into a list of Field objects and a table of string
 * properties, using a small token-driven state machine. parse uppercases the text, drops "--"
 * comments, pads delimiters through convert, then cuts the text into tokens at special characters
 * and hands each one to analyze. Two stacks hold the state shared by every method: mScope names
 * the current section (ROOT, DEFINE_FIELDS, PROPERTY) and the top of mExpects names what the next
 * token means. handleSpecialCharacter moves between states on delimiters, and analyzeDataFields
 * fills in the field being built.
 */
package bririvio.db;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import bririvio.db.element.Field;
import bririvio.queue.RecordSchemaMaker;
import bririvio.util.Util;

public class YLDBCreateParser {

	/**
	 * Holds the command word under the key COMMAND, plus each property title/value pair found
	 * after the field list.
	 */
	Hashtable<String,String> mTableProperties = new Hashtable<String,String>();
	/**
	 * Fields in declaration order; a field is added when a comma or the closing parenthesis ends
	 * it.
	 */
	ArrayList<Field> mFields = new ArrayList<Field>();
	
	Stack<String> mExpects = new Stack<String>();
	Stack<String> mScope = new Stack<String>();
	StringBuffer  mElement = new StringBuffer();
	/**
	 * Field being built; a new one is created each time a TITLE token arrives.
	 */
	Field mField = null;
	/*
	 * DB TABLE Desc 		: 테이블을 정의
	 *  -> TABLE_NAME     	: 테이블 이름 정의
	 *  -> DEFINE_FIELDS  	: 테이블을 구성하는 필드 정의 (DataFields)
	 *  -> PROPERTY  		: 테이블 속성을 정의 (Properties)
	 *  
	 * DataFields 			: table을 구성하는데 속하는 데이터 필드
	 *  -> TITLE  		: 필드명
	 *  -> TYPE  		: 필드 타입
	 *  -> VARCHAR_LENGTH  	: 필드 타입 가변 길이
	 *  -> OPTIONS    	: Cache 같은 옵션
	 *  
	 * Properties			: table에 부가속성을 정의
	 *  -> PROP_TITLE		: 속성 이름
	 *  -> PROP_VALUE		:  속성 값 
	 * 
	 * 
	 */
	String mPreviousToken = "";
	
	/**
	 * Characters that end a token; '-' is one of them, so a name containing a hyphen is split into
	 * two tokens.
	 */
	boolean isSpecialCharacter(char c){
		switch(c){
		case ' ':
		case '\r':
		case '\t':
		case '\n':
		case '-':
		case ',':
		case ';':
		case '(':
		case ')':
			return true;
		default:
			return false;
		}
	}
	
	public boolean isSpaceOrTabe(char c){
		if ((c == ' ') || (c =='\t')) return true;
		return false;
	}
	public boolean isCommaOrSemicolon(char c){
		if ((c == ',') || (c == ';') || (c == '(') || (c == ')')) return true;
		return false;
	}
	/**
	 * A single quote toggles whether the scan is inside a quoted string, and no padding is added
	 * there. Example: "VARCHAR(20)" becomes "VARCHAR (20 )".
	 */
	public String convert(String query){
		boolean isQutation = false;
		boolean isString = false;
		StringBuffer sb = new StringBuffer();
		char c = ' ';
		
		
		for (int i = 0; i < query.length(); i++) {
			c = query.charAt(i);
			if (c == '\'') {
				if (!isQutation) { 
					isString = true;
				}else {
					isString = false;
				}
				isQutation = isString;
			}

			// separate delimiters so the preceding token is analyzed on the space
			if (isCommaOrSemicolon(c) && !isString) {
				sb.append(' ');
			}
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the whole file into memory and decodes it with the platform default charset; returns
	 * -1 if opening or reading throws, otherwise parse's result.
	 */
	public int parseFromFile(String file){
		byte[] buff = null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			buff =  new byte[(int)raf.length()];
			raf.read(buff);
			return parse(new String(buff));
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}finally {
			try{
				if (raf != null ) raf.close();
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * Returns 0 once scanning ends, and problems are reported only through Util.log. The stacks
	 * are not cleared first, so state left by an earlier call remains.
	 */
	public int parse(String query){
		
		query = query.toUpperCase();
		int i = 0;
		char c = ' ';
		mExpects.push("COMMAND");
		mScope.push("ROOT");
		String[] arrs = Util.explode(query, "\n");
		query = "";
		for (i = 0; i < arrs.length; i++) {
			// Everything from "--" to the end of the line is dropped, and the lines are joined
			// with a newline, which ends a token like a space.
			if (arrs[i].indexOf("--") >= 0 ){
				query += arrs[i].substring(0,arrs[i].indexOf("--")) + "\n";
			}else {
				query += arrs[i] + "\n";
			}
		}
		query = convert(query);
		
		for (i = 0; i < query.length(); i++) {
			c = query.charAt(i);
			// The buffered token goes to analyze before the buffer is emptied, so each special
			// character processes the text that came before it.
			if (isSpecialCharacter(c)){
				analyze(c);
				mElement.delete(0, mElement.length());
			}else {
				mElement.append(c);
			}
			
		}
		return 0;
	}
	
	/**
	 * Returns true for , ; ( ) so that analyze drops any token arriving together with them.
	 * Whitespace and '-' return false and let the token be read.
	 */
	public boolean handleSpecialCharacter(char c){
		switch(c){
		case ' ':
			break;
		case '\r':
			break;
		case '\t':
			break;
		case '\n':
			break;
		case ',':
			if (mScope.lastElement().equals("DEFINE_FIELDS")) { //can be continue of Define fields
				if (mExpects.lastElement().equals("OPTIONS")) { // close parse field(close TYPE)
					mExpects.pop();
				}
				//same in open new field(open TITLE)
				mFields.add(mField);
				mExpects.push("TITLE");
			}
			return true;
		case ';':// end option
			if (!mScope.lastElement().equals("PROPERTY")) {
				Util.log("root brace is unpair");
			}
			return true;
		case '-':
			break;
		case '(':
			// The first '(' at root level opens the field list and discards the pending TABLE_NAME
			// expectation.
			if (mScope.lastElement().equals("ROOT")) {// start
				while(!mExpects.isEmpty()) mExpects.pop();
				mScope.push("DEFINE_FIELDS");
				mExpects.push("TITLE");
			}
			if (mScope.lastElement().equals("DEFINE_FIELDS")) {
				if (mExpects.lastElement().equals("LENGTH_BRACE_START")) { // will start VARCHAR length 
					mExpects.pop();
					mExpects.push("VARCHAR_LENGTH");
				}
			}
			return true;
		case ')':
			if (mScope.lastElement().equals("DEFINE_FIELDS")) {
				// Checked before the LENGTH_BRACE_END case. In VARCHAR(20), the ')' turns
				// LENGTH_BRACE_END into OPTIONS; with the order swapped, that same ')' would also
				// close the whole field list.
				if (mExpects.lastElement().equals("OPTIONS")) {
					// close parse field(close TYPE)
					mFields.add(mField);
					mScope.pop();
					mExpects.pop();
					mScope.push("PROPERTY");
					mExpects.push("PROP_TITLE"); 
				}
				if (mExpects.lastElement().equals("LENGTH_BRACE_END")) { // VARCHAR length ends
					mExpects.pop();
					mExpects.push("OPTIONS");
				}
			}
			
			return true;
		}
		return false;
	}
	
	public void analyze(char c){
		String token = mElement.toString();
		if (handleSpecialCharacter(c)) return ;
		if (token.length() <= 0) return;
		//get command
		if (mExpects.lastElement().equals("COMMAND")) {
			mTableProperties.put("COMMAND", token);
			mExpects.pop();
			mExpects.push("TABLE");
			return;
		}
		// The second word is consumed without being checked or stored.
		if (mExpects.lastElement().equals("TABLE")) {
			mExpects.pop();
			mExpects.push("TABLE_NAME");
			return;
		}
		
		
		//parse PROPERTY
		if (mScope.lastElement().equals("PROPERTY")) {
			// Example: for "INITIAL_SIZE 1000000", the title is kept in mPreviousToken, then the
			// value token stores INITIAL_SIZE -> 1000000.
			if (mExpects.lastElement().equals("PROP_TITLE")) { // is title
				mExpects.pop();
				mExpects.push("PROP_VALUE");
			}else if (mExpects.lastElement().equals("PROP_VALUE")){ //is value
				mTableProperties.put(mPreviousToken, token);
				mExpects.pop();
				mExpects.push("PROP_TITLE");
			}
			mPreviousToken = token;
			return;
		}
		//parse DATA FIELD
		if (mScope.lastElement().equals("DEFINE_FIELDS")) {
			analyzeDataFields(token);
			return;
		}
		
	}
	/**
	 * A field moves through TITLE and TYPE; VARCHAR then goes through LENGTH_BRACE_START,
	 * VARCHAR_LENGTH and LENGTH_BRACE_END, and every type ends in OPTIONS.
	 */
	public void analyzeDataFields(String token){
		
		if (mExpects.lastElement().equals("TITLE")) { // is title
		
			mField = new Field();
			mField.mTitle = token;
			mExpects.pop();
			mExpects.push("TYPE");
		}else if (mExpects.lastElement().equals("TYPE")){ //is type
			// VARCHAR takes its length from the number in the parentheses, while the other types
			// set a fixed mLen here: INT 4, LONG 8, DOUBLE 8, FLOAT 4, DATE 8.
			if (token.equals("VARCHAR")) {
				mField.mType = 8;
				mExpects.pop();
				mExpects.push("LENGTH_BRACE_START");
			}else if (token.equals("INT")){
				mField.mType = 4;
				mField.mLen = 4;
				mExpects.pop();
				mExpects.push("OPTIONS");
			}else if (token.equals("LONG")){
				mField.mType = 5;
				mField.mLen = 8;
				mExpects.pop();
				mExpects.push("OPTIONS");
			}else if (token.equals("DOUBLE")){
				mField.mType = 7;
				mField.mLen = 8;
				mExpects.pop();
				mExpects.push("OPTIONS");
			}else if (token.equals("FLOAT")){
				mField.mType = 6;
				mField.mLen = 4;
				mExpects.pop();
				mExpects.push("OPTIONS");
			} else if (token.equals("DATE")){
				mField.mType = 10;
				mField.mLen = 8;
				mExpects.pop();
				mExpects.push("OPTIONS");
			}else {
				// An unknown type leaves the expectation at TYPE, so the following token is also
				// tried as a type.
				Util.log("Invalid DataType. given type=" + token);
			}
			
		}else if (mExpects.lastElement().equals("VARCHAR_LENGTH")){ //is length
			mField.mLen = Util.atoi(token);
			mExpects.pop();
			mExpects.push("LENGTH_BRACE_END");
		}else if (mExpects.lastElement().equals("OPTIONS")){
			// Options other than CACHE are ignored, and the state stays OPTIONS until a comma or
			// ')'.
			if (token.equals("CACHE")) {
				mField.mIsCache = true;
			}
		}
	}
	public Hashtable<String,String> getPropertis(){
		return mTableProperties;
	}
	public ArrayList<Field> getFields(){
		return mFields;
	}
	public String getProperty(String title){
		return mTableProperties.get(title);
	}
	/**
	 * Lists each field, then the properties, then both stacks from bottom to top. For the sample
	 * in main, the stacks end as expects >>PROP_TITLE and scope >>ROOT>>PROPERTY.
	 */
	public String getParsedValues() {
		String s_res = "";
		for (int i = 0; i < mFields.size(); i++ ) {
			s_res += mFields.get(i).toString() + Util.getLineSeparator();
		}
		s_res += mTableProperties.toString() + Util.getLineSeparator();
		s_res += "Remain expects is";
		for (int i = 0; i < mExpects.size(); i++ ) {
			s_res += ">>" + mExpects.get(i);
		}
		s_res += Util.getLineSeparator();
		s_res += "Remain scope is";
		for (int i = 0; i < mScope.size(); i++ ) {
			s_res += ">>" + mScope.get(i);
		}
		s_res += Util.getLineSeparator();
		return s_res;
	}
	/**
	 * Parses a sample with eight fields and one property, then logs the result and the record
	 * schema built from the fields.
	 */
	public static void main(String[] args) {
		String query = "CREATE TABLE (";
		query += "RECEIVER VARCHAR(20) CACHE, -- 서버키.. \n";
		query += "SENDER   VARCHAR(20)  \t,\n";
		query += "NAME VARCHAR(40 ),\n";
		query += "ADDRESS VARCHAR(  40  ), --될까요... 1342\n";
		query += "SEND_cnt INT   ,\n";
		query += "D_NUMBER1 DOUBLE   ,\n";
		query += "F_NUMBER1 FLOAT   ,\n";
		query += "SEND_DTM DATE\n";

		query += ")\n";
		query += "INITIAL_SIZE 1000000\n";
		query += ";";
		
		YLDBCreateParser p  = new YLDBCreateParser();
		p.parse(query);
		Util.log(p.getParsedValues());
		Util.llog(RecordSchemaMaker.getSchemaForRecord(p.getFields()));
	}
	
}
