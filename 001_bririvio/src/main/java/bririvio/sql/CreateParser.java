package bririvio.sql;

import java.util.Enumeration;
import java.util.Hashtable;

import bririvio.util.Util;

/*
 * CREATE TABLE 구문을 파싱하여 테이블 이름과 필드 정보(이름, 타입, 길이, nullable, default)를 알아낸다.
 */
public class CreateParser extends SqlParser {
	
	Hashtable<String, FieldInfo> mHtTableFieldSchema = new Hashtable<String,FieldInfo>();
	public Hashtable<String, FieldInfo> getTableFieldSchema(){
		return mHtTableFieldSchema;
	}
	
	/*******************************
	 * 특수문자 등장에 따른 F(I+S)를 정의한다.
	 */
	@Override
	public int handleSpecialCharacter(char c) {
		
		String scope = mScope.lastElement(); // 이전 스코프.
		
		//해당 문장에 대한 semantic rule 대로만 유지된다면,,,
		switch(c){
		case '\'':
			break;
		case '(':

			// The first '(' after the table name opens the field list; a '(' inside it opens a
			// type length such as VARCHAR(20).
			if("ROOT".equals(scope)){
				mScope.push("DEFINE_FIELDS");
				break;
			}
			
			if("DEFINE_FIELDS".equals(scope)){
				mScope.push("DATATYPE_LENGTH");
				break;
			}
			
			break;
		case ')':
			// Closing the field list moves to DEFINE_TABLE_OPTIONS, so later tokens like
			// INITIAL_SIZE 1000000 are not taken as fields.
			if("DEFINE_FIELDS".equals(scope)){
				mScope.pop(); 
				mScope.push("DEFINE_TABLE_OPTIONS");
				break;
			}
			
			if("DATATYPE_LENGTH".equals(scope)){
				mScope.pop();  
				break;
			}
			
			break;
		case ',':
			// The comma ends a field definition, so a pending DEFAULT or CONSTRAINT must not carry
			// over and swallow the next field name.
			mLastSemanticType = ""; //타입(컬럼명, limit..)이 나올만하면 초기화 한다.
			break;
		default:
			break;
		}
		return 0;
	}
	

	public int analyzeReserveWord(String token_type, String token) {
		String scope = mScope.lastElement();
		
		if( "ROOT".equals(scope) ){ //"CREATE TABLE",초기화가 완성된상태
			if("CREATE TABLE".equals(token)){
				mTableProperties.put("PROP_COMMAND", token);
				return 0;
			}
			setErrMsg("can't parse. token=[{}]", new String[]{token});
			return -1;
		}
		
		else if( "DEFINE_FIELDS".equals(scope) ){
			if(ReservedWord.T_DATATYPE.equals(token_type)){
				// set by datatype name
				mFieldInfo.setDataType( mapDataType(token) );
				mLastSemanticType = ReservedWord.T_DATATYPE;
				return 0;
			}
			if("CONSTRAINT".equals(token)){
				mLastSemanticType = "CONSTRAINT"; // nothing to work.
				return 0;
			}
			if("NOT NULL".equals(token)){
				mFieldInfo.setNullable(false); // set not null
				return 0;
			}
			if("DEFAULT".equals(token)){
				mLastSemanticType = "DEFAULT";
				return 0;
			}
			
			// Same test as the branch above, which always returns first, so this branch is never
			// reached.
			if("DEFAULT".equals(token)){
				mScope.pop();
				mScope.push("DEFINE_CONSTRAINT");
				
				mLastSemanticType = "";
				return 0;
			}
		}
		
		return 0;
	}
	
	
	
	
	/***************************
	 * 예약어가 아닌 token 을 현재 스코프에 따라 테이블 이름, 필드 이름, default 값, 길이로 처리한다.
	 */
	public int analyzeToken(String token) {
		String scope = mScope.lastElement(); //현재의 스코프.
		// define table name... 
		
		if( "ROOT".equals(scope) ){
			mTableProperties.put("PROP_TABLENAME", token);
		}
		
		/* field name Info 하나씩 빠지는 곳*/
		else if( "DEFINE_FIELDS".equals(scope) ){
			// parse Field Define...
			
			if("DEFAULT".equals(mLastSemanticType)){
				mFieldInfo.setDefaultValue(token);
			}
			//lastSemanticType 이 Constraint 인 경우도 여기서는 패스 해야한다.
			else if("CONSTRAINT".equals(mLastSemanticType)){
				
			}
			//field name(하나씩 빠짐)
			else{
				// A plain token in DEFINE_FIELDS with no pending DEFAULT or CONSTRAINT starts a
				// new field; a repeated name replaces the earlier entry in the schema.
				mFieldInfo = new FieldInfo();
				mFieldInfo.setName(token);
				mHtTableFieldSchema.put(mFieldInfo.getName(), mFieldInfo);
			}
		}
		
		else if("DATATYPE_LENGTH".equals(scope)){
			if("CONSTRAINT".equals(mLastSemanticType)){ 
				// constraint 는 무시한다.
			} else{
				// Length is parsed from the token inside the parentheses, so "VARCHAR(  40  )"
				// gives 40 because the spaces are not part of the token.
				mFieldInfo.setLength( Util.atoi(token) );
			}
		}
		
		return 0;
	}

	@Override
	public int analyze(char c) {
		// Called when a token ends; an empty buffer (consecutive separators) is skipped.
		String token = mElement.toString();
		if(token.length() <= 0){
			return 0;
		}
		String token_type = ReservedWord.getReservedWordType(token);
		if(token_type == null) { //예약어가 아니라면....
			analyzeToken(token);
			return 0; 
		}
		
		// A reserved word is buffered here so a multi-word keyword such as "CREATE TABLE" reaches
		// analyzeReserveWord as one string.
		mCombinedWord.add(token);
		token = mCombinedWord.getWords();
		
		// A T_COMBINED_WORDS part keeps the buffer and waits; the joined text is handled only once
		// a word of another type completes it.
		if (ReservedWord.T_COMBINED_WORDS.equals(token_type) ){
			return 0; // let's wait.
		}
		
		token = mCombinedWord.getWords();
		mCombinedWord.reset();
		
		/***************************
		 * 여기서 부터는 예약어 처리...
		 **************************/
		analyzeReserveWord(token_type, token);
		return 0;
	}

	/*************************
	 * 주어진 데이터타입을 내부 타입으로 매핑한다.
	 * 처리가 불가능한 경우 "UNKNOWN TYPE=[...]" 을 리턴한다.
	 */
	String mapDataType(String given_datatype){
		if("NUMBER".equals		(given_datatype) ) return "INTEGER";
		if("NUMERIC".equals		(given_datatype) ) return "INTEGER"; // 임시
		if("INT".equals			(given_datatype) ) return "INTEGER";
		if("INTEGER".equals		(given_datatype) ) return "INTEGER";
		if("CHAR".equals			(given_datatype) ) return "VARCHAR";
		if("VARCHAR".equals		(given_datatype) ) return "VARCHAR";
		if("VARCHAR2".equals		(given_datatype) ) return "VARCHAR";
		if("TEXT".equals			(given_datatype) ) return "VARCHAR";
		if("DATE".equals			(given_datatype) ) return "VARCHAR"; //임시
		if("DOUBLE".equals		(given_datatype) ) return "DOUBLE";
		if("FLOAT".equals		(given_datatype) ) return "FLOAT";
		
		// Unmapped types are not rejected; the returned text is stored as the field's data type.
		return "UNKNOWN TYPE=[" +given_datatype+ "]";
	}


	
	
	/*****************
	 * for DEBUG.
	 */
	@Override
	public String toString(){
		String s_res = "";
		s_res += mTableProperties.toString();
		FieldInfo fi = null;
		Enumeration<String> keys = mHtTableFieldSchema.keys();
		while(keys.hasMoreElements()){
			fi = mHtTableFieldSchema.get( keys.nextElement() );
			s_res += fi.toString() + Util.getLineSeparator();
		}
		
		return s_res;
	}
	
	static public void main(String[] args){
		// create 질의문
		String query = "CREATE TABLE BRIRIVIO (";
		   query += "RECEIVER VARCHAR(20) CACHE,\n";
		   query += "SENDER   VARCHAR(20)  \t,\n";
		   query += "NAME VARCHAR(40 ) not null default 123,\n";
		   query += "ADDRESS VARCHAR(  40  ) default 'normal',\n";
		   query += "SEND_cnt INTEGER   ,\n";
		   query += "SEND_DTM TEXT\n";
		   query += ")\n";
		   query += "INITIAL_SIZE 1000000\n";
		   query += ";";
		
		Util.llog(query);
		
		CreateParser p = new CreateParser();
		int n_res = p.parse(query);
		if(n_res >= 0){
			Util.log(n_res +" >> " + p.toString());
			Util.log(n_res +" >> " + p.getParsedValues());
		}else{
			Util.log(n_res +" >> " + p.getErrMsg());
		}
	}
}
