package bririvio.sql.error;

/**
 * DBErrorCode.setErrorCode yields only the first three constants; EXECUTE_SQL_FAIL comes only from
 * setErrorType.
 */
public enum DBErrorType {
	//DB 정보 문제 (연결 정보, Table 정보)
	INVALID_DB_INFORMATION,
	
	//DB 상태 비정상 (연결 끊김등)
	ABNORMAL_DB_STATUS,
	
	//DB  data가 일관성을 해치는 업무를 수행함
	INCONSISTENT, 
	
	//Execute SQL 문제 (Format, 잘못된 값등)
	EXECUTE_SQL_FAIL
}
