/*
 * Loads a pipe-separated map from vendor error codes to mapped DBErrorCode entries for one vendor
 * name, and turns JDBC error numbers or SQLExceptions into those entries. Until a reload succeeds,
 * lookups return a fresh DBErrorCode whose code and message are the empty undefined defaults. A
 * successful reload swaps in a newly built table, so a failed one leaves the previous table in
 * place. Failures are reported through the inherited setErrMsg and a false result.
 */
package bririvio.sql.error;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Hashtable;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.Util;

public class DBErrorCodeManager extends InnerMsg {

	/**
	 * Compared with the first column of each map line; only matching lines, plus the undefined
	 * line, enter the table.
	 */
	String mVendorName = "";
	String mUndefinedErrorCode = "";	
	String mUndefinedErrorMessage = "";	
	
	//key: vendor errro code, value : DBErrorCode
	Hashtable<String, DBErrorCode> mTable = new Hashtable<String, DBErrorCode>();
	
	public DBErrorCodeManager(String db_name){
		mVendorName = db_name;
	}
			
	public static String getVendorName(String db_driver){
		return DBVendorName.getVendorName(db_driver);
	}
	
	/**
	 * Falls back to a fixed classpath resource when the named file cannot be read as text.
	 */
	public boolean reload(String error_map_file){
		return reload(error_map_file, "/priralio/repository/db-errorcode.map");
	}
	
	public boolean reload(String error_map_file, String error_map_file_in_classpath){	
		try{
			Hashtable<String, DBErrorCode>  table = new Hashtable<String, DBErrorCode>();	
			
			// A null result is treated as the file being unavailable, which triggers the classpath
			// fallback.
			String text = Filex.getText(error_map_file);
			if(text == null){
				String thisXmlRepository = error_map_file_in_classpath;
				InputStream is=this.getClass().getResourceAsStream(thisXmlRepository);
				if(is==null){
					setErrMsg("db-errorcode.map InputStream is null");
					return false;		
				}else{
					text = Util.convertStreamToString(is);
				}
			}
			
			if(text==null){
				setErrMsg("db error code map file is invalid. given file is [" + error_map_file + "]");
				return false;
			}
			
			//line delimiter를 줄바꿈으로 통일
			text = text.replaceAll("\r\n","\n");
			String[] lines = Util.explode(text, "\n");
			
			String line = null;
			for(int i = 0 ; i < lines.length ; i++){
				line = lines[i];
				
				// Everything from the first # onward is dropped, so no map field can contain #.
				if(line.indexOf("#")>=0){
					line = line.substring(0, line.indexOf("#"));
				}
				
				String[] items = Util.explode(line, "|");
				// Lines without exactly four fields are reported through setErrMsg but do not stop
				// loading, and each report replaces the previous message.
				if(items.length == 4){
					 for(int k = 0 ; k < items.length ; k++){
						 items[k] = items[k].trim();
					 }
						
					DBErrorCode code = new DBErrorCode();
					// The undefined line sets the fallback code and message and, unlike other
					// vendors' lines, is still stored in the table under its second column.
					if(items[0].equals("undefined")){
						this.mUndefinedErrorCode = items[2];
						this.mUndefinedErrorMessage = items[3];
					}else if(!items[0].equals(mVendorName)){
						//vendor name 이 일치하지 않으면 진행하지 않는다
						continue;
					}
					code.setVendorErrorCode(items[1]);
					code.setErrorCode(items[2]);
					code.setErrorMessage(items[3]);
			
					table.put(code.getVendorErrorCode(), code);
				}else{
					setErrMsg("line format error given line=[" + line + "] ");
				}
			}
			
			this.mTable = table;
			return true;
		}catch(IOException e){
			e.printStackTrace();
			setErrMsg(e);
			return false;
		}
	}
	
	/**
	 * The int becomes its decimal string to match the table key, so 1146 looks up "1146". A miss
	 * builds a new DBErrorCode from the undefined defaults, while a hit returns the table's own
	 * instance.
	 */
	public DBErrorCode getDBErrorCode(int vendor_error_code){
		DBErrorCode error_code = mTable.get(vendor_error_code + "");
		if(error_code == null){
			error_code = new DBErrorCode();
			error_code.setErrorCode(mUndefinedErrorCode);
			error_code.setErrorMessage(mUndefinedErrorMessage);			
			error_code.setVendorErrorCode(vendor_error_code + "");
		}
		return error_code;
	}

	/**
	 * The vendor message is written onto the returned object; on a table hit that is the stored
	 * entry, so the message stays on it for later lookups of the same code.
	 */
	public DBErrorCode getDBErrorCode(SQLException sqle){
		DBErrorCode error_code = getDBErrorCode(sqle.getErrorCode());
		error_code.setVendorErrorMessage(sqle.getMessage());
		return error_code;
	}

}
