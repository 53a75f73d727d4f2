package bririvio.sql;

import bririvio.util.Filex;
import bririvio.util.Util;

/* Delete
DELETE FROM t_requestqueue WHERE receiver=#{sevdr} AND sender=#{servicke} AND reqno= #{reqno} AND packet_id=#{packet_id}
*/


public class PreparedDeleteParser extends SqlParser{

	/*******************************
	 * 특수문자 등장에 따른 F(I+S)를 정의한다.
	 */
	@Override
	public int handleSpecialCharacter(char c) {
		String scope = mScope.lastElement(); // 이전 스코프.
		
		//해당 문장에 대한 semantic rule 대로만 유지된다면,,,
		switch(c){

		// '#' restarts the special-character buffer, so only '#' directly followed by '{' opens a
		// PARAM scope.
		case '#':
			mCombinedSpecialChar.reset();
			mCombinedSpecialChar.add(c+"");
			break;
			
		case '{':
			mCombinedSpecialChar.add(c+"");
			// Any '{' not immediately after '#' leaves the scope unchanged.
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
		
		if( "ROOT".equals(scope) ){ //DELETE 가 나오면 정의가 시작된다.
			if( "DELETE".equals(token) ){
				mScope.push("DELETE"); // 정의 시작...
				return 0;
			}
		}
		
		else if("DELETE".equals(scope)){
			if("FROM".equals(token)){
				mScope.pop();
				mScope.push("FROM"); // 정의 시작...
				return 0;
			}
		}
		else if("FROM".equals(scope)){
			if("WHERE".equals(token)){
				mScope.pop();
				mScope.push("WHERE");
				return 0;
			}
		}
		return 0;
	}
	
	FieldInfo ffi = null;
	/*************************************************
	 * 현재 token 을 처리하는 용도.
	 */
	public int analyzeToken(String token) {
		// Tokens before FROM and in WHERE outside #{...} are ignored; only the table name after
		// FROM is recorded.
		if("DELETE".equals(mScope.lastElement())){
			// 아무것도 하지않음. 최초라서... 
		}
		else if("FROM".equals(mScope.lastElement())){
			// prop table name...
			if (mTableProperties.get("PROP_TABLENAME") == null)
				mTableProperties.put("PROP_TABLENAME", token);
		}
		else if("WHERE".equals(mScope.lastElement())){
			// 아무것도 하지않음. 필드를 정의하기전이라서...
		}
		
		else if("PARAM".equals(mScope.lastElement())){
			// Each #{name} adds one prepared field in order of appearance; a repeated name is
			// added again.
			mFieldInfo = new FieldInfo();
			mFieldInfo.setName(token);
			mArrPreparedFields.add(mFieldInfo);
		}
		return 0;
	}

	/*******************************************************
	 * DELETE 구문을 파싱한다.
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
		// Reserved words are buffered so multi-word ones are handled as a single joined token.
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
		PreparedDeleteParser p;
		int n_res = 0;

		query = Filex.getText("D:/work/project/sync/sample/delete.txt");
		p = new PreparedDeleteParser();
		
		Util.llog(query);
		n_res = p.parse(query);
		if(n_res >= 0){ Util.log("success " +n_res +" >> " + p.getParsedValues()); }
		else{ Util.log(n_res +" >> " + p.getErrMsg()); }
	}
}
