/*
 * Holds one database error as both the vendor's raw code, state and message and a mapped code,
 * state and message, plus a category. Setting the mapped code through setErrorCode also sets the
 * category from the code's first letter. A later setErrorType call therefore overrides that
 * category, and an earlier one is overwritten. isSuccess looks only at the mapped code, comparing
 * it with RC_SUCCESS.
 */
package bririvio.sql.error;

public class DBErrorCode {

	/**
	 * Mapped code that isSuccess treats as success; setErrorCode's prefix rule puts it, like any
	 * other unmatched prefix, in the ABNORMAL_DB_STATUS category.
	 */
	public static final String RC_SUCCESS = "S1000";
	
	String vendorErrorCode = null;
	String vendorStateCode = null;
	String vendorErrorMessage = null;
	String errorCode = null;
	String stateCode = null;
	String errorMessage = null;
	DBErrorType errorType = null;
	
	public DBErrorCode(){
		
	}
	
	public DBErrorCode(String error_code){
		setErrorCode(error_code);
	}
	
	/**
	 * Resets every field to null. setErrorCode(null) first sets the type to ABNORMAL_DB_STATUS,
	 * and the following setErrorType(null) then clears it, so the order of these calls decides the
	 * final type.
	 */
	public void clear(){
		setErrorCode(null);
		setErrorMessage(null);
		setErrorType(null);
		setStateCode(null);
		setVendorErrorCode(null);
		setVendorErrorMessage(null);
		setVendorStateCode(null);
	}
	
	/**
	 * Null fields print as the text null, because StringBuilder.append writes null references that
	 * way.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("DBErrorCode");
		sb.append(" [");
		sb.append("vendorErrorCode="); sb.append(vendorErrorCode); sb.append(", ");
		sb.append("vendorStateCode="); sb.append(vendorStateCode); sb.append(", ");
		sb.append("vendorErrorMessage="); sb.append(vendorErrorMessage); sb.append(", ");
		sb.append("errorCode="); sb.append(errorCode); sb.append(", ");
		sb.append("stateCode="); sb.append(stateCode); sb.append(", ");
		sb.append("errorMessage="); sb.append(errorMessage); sb.append(", ");
		sb.append("errorType="); sb.append(errorType);
		sb.append("]");
		return sb.toString();
	}
	
	public String getVendorErrorCode() {
		return vendorErrorCode;
	}
	
	//성공 코드인지 체크
	public boolean isSuccess(){
		return RC_SUCCESS.equals(errorCode);
	}
	
	public void setVendorErrorCode(String vendorErrorCode) {
		this.vendorErrorCode = vendorErrorCode;
	}
	public String getVendorStateCode() {
		return vendorStateCode;
	}
	public void setVendorStateCode(String vendorStateCode) {
		this.vendorStateCode = vendorStateCode;
	}
	public String getVendorErrorMessage() {
		return vendorErrorMessage;
	}
	public void setVendorErrorMessage(String vendorErrorMessage) {
		this.vendorErrorMessage = vendorErrorMessage;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		if(errorCode == null){
			this.errorType = DBErrorType.ABNORMAL_DB_STATUS;
		}else{
			if(errorCode.startsWith("F")){
				this.errorType = DBErrorType.INVALID_DB_INFORMATION;
			}else if(errorCode.startsWith("I")){
				this.errorType = DBErrorType.INCONSISTENT;
			}else{
				this.errorType = DBErrorType.ABNORMAL_DB_STATUS;
			}
		}
	}
	public String getStateCode() {
		return stateCode;
	}
	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public DBErrorType getErrorType() {
		return errorType;
	}
	public void setErrorType(DBErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * Mapped codes for known failures; by setErrorCode's prefix rule the two F codes classify as
	 * INVALID_DB_INFORMATION and I0001 as INCONSISTENT. They are not final, so any code may
	 * reassign them.
	 */
	public static String R_INVALID_TABLENAME = "F0005";
	public static String R_INVALID_COLUMN = "F0004";
	public static String R_UNIQUE_VIOLATION = "I0001";
	
}
