/*
 * Adds two derived SQL statements, "update_result_not_to_finish" and
 * "update_on_submitres_to_retry", to the caller's query table when they are missing. Both are
 * built from the status digits of the "update_on_submitres" query. The constructor keeps
 * references to the caller's query and procedure tables, so each put is visible to the caller.
 * remake runs the two builders in a fixed order and stops at the first negative result. Failures
 * are recorded through setErrMsg. A missing query is accepted when a procedure with the same id
 * exists.
 */
package priralio.common.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

import priralio.common.conf.ConfigInfo;

import bririvio.template.InnerMsg;
import bririvio.util.Util;

/**
 * 설정된 쿼리를 바탕으로 누락된 쿼리를 만들어 추가한다.
 */
public class QueryMaker extends InnerMsg{
	
	/**
	 * Holds queries by id; generated queries are written back here.
	 */
	Hashtable<String, String> mHtQuery = null;
	/**
	 * Only checked for whether an id is present.
	 */
	Hashtable<String, String> mHtProcedure= null;
	
	String mSchemaType = null;
	
	public QueryMaker(Hashtable<String, String> ht_query, Hashtable<String, String> ht_procedure)
	{
		super();
		mHtQuery     = ht_query;
		mHtProcedure = ht_procedure;
		
		mSchemaType  = ConfigInfo.SCHEMA_TYPE;
	}

	
	/**
	 * Returns 0 or the first negative code. Some cases, such as no status field being found, still
	 * return 0 but leave an error message set.
	 */
	public int remake()
	{
		int n_res = 0;
		n_res = makeUpdateResultNotToFinish() ;
	    if(n_res < 0) return n_res;
		
		n_res = makeUpdateOnSubmitResToRetry();
		if(n_res < 0) return n_res;
		
		
		return 0;
	}
	
	
	/**query
	 * update_result_not_to_finish
	 * 	1) update_on_submitres의 상태값으로 update_result의 상태값을 바꾼다.
	 *  2) update_on_submitres가 없으면
	 *  	A) update_on_submitres Procedure가 있으면 X
	 *      B) update_on_submitres Procedure가 없으면 error
	 */ 
    int makeUpdateResultNotToFinish()
	{
		String id = "update_result_not_to_finish";
		
		// 이미 존재하면 만들지 않는다.
		String query = mHtQuery.get(id);
		// An entry that already exists is never replaced.
		if(query != null) return 0;
		
		
		String submitres_status = getSubmitResStatus();
		if(submitres_status == null)
		{
			if( hasProcedure("update_on_submitres") )
				return 0;
			else
			{
				setErrMsg("can't find update_on_submitres.");
				return -1;
			}
		}
		
		
		String update_result = mHtQuery.get("update_result");
		if(update_result == null){
			if( hasProcedure("update_result"))
				return 0;
			else
			{
				setErrMsg("can't find update_result.");
				return -1;
			}
		}
		
		// Upper-casing makes the field search case-insensitive; the stored result is upper-case as
		// well.
		update_result = update_result.toUpperCase();
		
		boolean use_quatation = false;
		
		int start_pos, end_pos = 0 ;
  		if (update_result.indexOf("STATUS") >= 0) {
  			// Finds the "=" and "," after the first status field; with no comma after it, the value
  			// ends before WHERE or at the end of the query.
  			start_pos 	= update_result.indexOf("=",update_result.indexOf("STATUS") );
  			end_pos 	= update_result.indexOf(",",update_result.indexOf("STATUS") );
		}else if(update_result.indexOf("TR_SENDSTAT") >= 0 ) {
  			start_pos 	= update_result.indexOf("=",update_result.indexOf("TR_SENDSTAT") );
  			end_pos 	= update_result.indexOf(",",update_result.indexOf("TR_SENDSTAT") );
		}else{
			setErrMsg("can't find Status field in id=[update_result]. but it's multi schema type");
			return 0;
		}
  		// For example, "UPDATE T SET STATUS = '2' WHERE K=1" with status 9: there is no comma
  		// after STATUS, so end_pos stops at WHERE and backs over the space. That leaves "= '2'",
  		// which contains a quote.
  		if (end_pos < 0) {
  			end_pos = update_result.indexOf("WHERE", start_pos);
  			if (end_pos < 0) end_pos = update_result.length();
  			while (end_pos > start_pos + 1 && Character.isWhitespace(update_result.charAt(end_pos - 1))) end_pos--;
  		}
  		
  	
  		if( update_result.substring(start_pos, end_pos).indexOf("'") >= 0 ){
  			use_quatation = true;
  		}
  		
  		String new_value = "";
  		if(use_quatation){
  			new_value = "'" + submitres_status + "'";
  		}
  		else{
  			new_value = submitres_status;
  		}
  		
  		
  		// Keeps the "=" and everything from end_pos on, giving "UPDATE T SET STATUS ='9' WHERE
  		// K=1".
  		update_result = update_result.substring(0, start_pos+1) + new_value + update_result.substring(end_pos)  ;
		mHtQuery.put(id, update_result);
		return 0;
	}
	
	
	/**query
     * update_on_submitres_to_retry
	 */ 
    int makeUpdateOnSubmitResToRetry()
	{
		String id = "update_on_submitres_to_retry";
		
		String query = mHtQuery.get(id);
		if(query != null) return 0;
		
		String submitres_status = getSubmitResStatus();
		if(submitres_status == null)
		{
			if( hasProcedure("update_on_submitres") )
				return 0;
			else
			{
				setErrMsg("can't find update_on_submitres.");
				return -1;
			}
		}
		
		String status_field = null;
		String key_field 	= null;
		
		// This is non-null here, because getSubmitResStatus returned a value only when this query
		// exists.
		String  result = mHtQuery.get("update_on_submitres");
		result = result.toUpperCase();
	    
		// Tokens are split on whitespace only, so a field written as "STATUS=1" is not recognised.
		StringTokenizer st = new StringTokenizer(result );
		while(st.hasMoreElements())
        {
        	String token = st.nextToken();
        	// The first matching token wins for each field; later matches are ignored.
        	if(status_field == null){
        		if("TR_SENDSTAT".equals(token)){
        			status_field = "TR_SENDSTAT";
        		}else
        		if("STATUS".equals(token)){
        			status_field = "STATUS";
        		}else
        		if ("MSG_STATUS".equals(token)){
        			status_field = "MSG_STATUS";
        		}else
        		if ("TRAN_STATUS".equals(token)){
        			status_field = "TRAN_STATUS";
        		}
        	}
        	
        	if(key_field == null){
        		if("MSGKEY".equals(token)){
        			key_field = "MSGKEY";
        		}else
        		if("TR_NUM".equals(token)){
        			key_field = "TR_NUM";
        		}else
        		if("TR_PR".equals(token)){
        			key_field = "TR_PR";
        		}else
        		if("MT_PR".equals(token)){
        			key_field = "MT_PR";
        		}  		             		
        	}
        	
		}
		
		// Without both fields found, no query is generated.
		if (status_field == null || key_field == null){
			setErrMsg("can't find Status field in id=[update_on_submitres]. but it's multi schema type");
			return 0;
		}
		
		// For example, STATUS, MSGKEY and status 3 give "UPDATE #TNAME# SET STATUS ='0' WHERE
		// MSGKEY = #{MSGKEY} AND STATUS= '3'".
		String query_submitres_to_retry   = "UPDATE #TNAME# SET " + status_field + " ='0'\r\n" + 
									" WHERE " + key_field + " = #{" + key_field + "} AND " + status_field + "= '" + submitres_status + "'";		
		mHtQuery.put(id, query_submitres_to_retry);
		return 0;
	}
	
	String getSubmitResStatus(){
		String query = mHtQuery.get("update_on_submitres");
		if(query == null){
			setErrMsg("can't find update_on_submitres.");
			return null;
		}
		
		// The result of Util.getNumbers over the whole query is taken as the status; an empty
		// result counts as missing.
		String status = Util.getNumbers(query);
		if(status.length() == 0){
			setErrMsg("can't find update_on_submitres. status");
			return null;
		}
		return status;
	}
	
	/**
	 * Sets an error message whenever the procedure is absent, even when the caller only uses this
	 * as a fallback.
	 */
	boolean hasProcedure(String query_id){
		String procedure = mHtProcedure.get(query_id);
		if(procedure == null)
		{
			setErrMsg("can't find " + query_id);
			return false;
		}
		return true;
	}
	
};
