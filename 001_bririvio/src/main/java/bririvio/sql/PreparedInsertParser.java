package bririvio.sql;

import bririvio.util.Filex;
import bririvio.util.Util;

public class PreparedInsertParser extends SqlParser {

	/*******************************
	 * 특수문자 등장에 따른 F(I+S)를 정의한다.
	 */
	@Override
	public int handleSpecialCharacter(char c) {
		String scope = mScope.lastElement(); // 이전 스코프.
		
		//해당 문장에 대한 semantic rule 대로만 유지된다면,,,
		switch(c){

		case '#':
			mCombinedSpecialChar.reset();
			mCombinedSpecialChar.add(c+"");
			break;
			
		case '{':
			mCombinedSpecialChar.add(c+"");
			if("#{".equals(mCombinedSpecialChar.getWordsWithoutSpace()) ){
				mScope.push("PARAM");
			}

			break;
		case '}':
			// # 다음에 { 가 등장하면 변수를 받는다고 보면됨.
			if("PARAM".equals(scope)){
				mScope.pop();
			}
			break;
			
		default:
			break;
		}
		return 0;
	}
	
	boolean isSetCreateCommand = false;
	public int analyzeReserveWord(String token_type, String token) {
		String scope = mScope.lastElement();
		
		if( "ROOT".equals(scope) ){ //INSERT INTO 가 나오면 정의가 시작된다.
			if( "INSERT INTO".equals(token) ){
				//Could be Combined Words, but one data
				//defined once...
				if(isSetCreateCommand){ setErrMsg("CREATE TABLE is already defined."); return -1; }
				mTableProperties.put("PROP_COMMAND", token);
				mScope.push("DEFINE_TABLE_NAME"); // 나중에 Table 이름인식하기 위한 Semantic...
				isSetCreateCommand = true;
				return 0;
			}
		}
		
		else if ( "DEFINE_FIELDS".equals(scope) ){
			// 전제조건 : VALUES 가 올때까지 파싱..
			
			//values 가 나오면 값들 시작됨...
			if("VALUES".equals(token)){
				mScope.pop();
				mScope.push("DEFINE_VALUES");
				return 0;
			}
			
		}
		
		else if ("DEFINE_VALUES".equals(scope)){
			//#{xxx} 는 analyzeToken 에서 처리.
		}
		return 0;
	}
	
	FieldInfo ffi = null;
	/*************************************************
	 * 현재 token 을 처리하는 용도.
	 */
	public int analyzeToken(String token) {
		// The first plain token after INSERT INTO is the table name; the scope then moves to
		// DEFINE_FIELDS, where column names are not recorded.
		if("DEFINE_TABLE_NAME".equals(mScope.lastElement())){
			// prop table name...
			mTableProperties.put("PROP_TABLENAME", token);
			mScope.pop();
			mScope.push("DEFINE_FIELDS");
		}
		else if("PARAM".equals(mScope.lastElement())){
			// Parameters are kept in order of appearance, which becomes the binding order of the
			// prepared insert.
			mFieldInfo = new FieldInfo();
			mFieldInfo.setName(token);
			mArrPreparedFields.add(mFieldInfo);
		}
		return 0;
	}

	/*******************************************************
	 * PreparedDB 쿼리를 파싱한다.
	 */
	@Override
	public int analyze(char c) {
		String token = mElement.toString();
		if(token.length() <= 0){
			return 0;
		}
		String token_type = ReservedWord.getReservedWordType(token);
		
		//Reserved Word 가 아니다.. 따라서 일단 convert 다음에 존재하는 것이 pair이어야 한다.
		//ORACLE 에서 param 으로 #{작업자샤번} 인경우, 작업자와 샤번을 구분자로 묶어야한다.
		if(token_type == null) { //아니라면....
			analyzeToken(token);
			return 0;
		}
		mCombinedWord.add(token);
		token = mCombinedWord.getWords();
		if (ReservedWord.T_COMBINED_WORDS.equals(token_type) ){
			return 0; // let's wait.
		}
		
		token = mCombinedWord.getWords();
		mCombinedWord.reset();
		
		/*********************************
		 * 여기서 부터는 예약어 처리...
		 ********************************/
		analyzeReserveWord(token_type, token);
		return 0;
	}
	
	public static void main(String[] args){
		String query;
		PreparedInsertParser p;
		int n_res = 0;

		query = Filex.getText("D:/work/project/sync/sample/insert.txt");
		p = new PreparedInsertParser();
		
		Util.llog(query);
		n_res = p.parse(query);
		if(n_res >= 0){
			Util.log("success " +n_res +" >> " + p.getParsedValues());
		}else{ Util.log(n_res +" >> " + p.getErrMsg()); }
	}

}
