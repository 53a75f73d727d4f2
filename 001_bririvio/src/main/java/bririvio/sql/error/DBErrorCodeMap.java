/*
 * Reads the same map format as DBErrorCodeManager, but loads it at construction from a classpath
 * resource and reports reload results as 0 or -1. Lines whose first column is undefined supply the
 * fallback code and message used when a vendor code has no entry. Lookups by SQLException or
 * BatchUpdateException go through the package-private two-argument lookup, which also records the
 * vendor code and message on the result.
 */
package bririvio.sql.error;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Hashtable;

import bririvio.util.Util;

public class DBErrorCodeMap {

	String mDBName = null;	
	String mUndefinedErrorCode = null;	
	String mUndefinedErrorMessage = null;

	//key: vendor error code, value : DBErrorCode
	Hashtable<String, DBErrorCode> mTable = new Hashtable<String, DBErrorCode>();
	
	/**
	 * Classpath resource read by the constructor; any other map file needs a later reload call.
	 */
	String defaultDBErrorCodeMapFile = "/bririvio/repository/db-errorcode.txt";
	
	
	public DBErrorCodeMap(String db_name){
		mDBName = db_name;
		// A missing resource gives a null stream, so the NullPointerException from reload's first
		// line escapes its IOException catch and the constructor throws.
		reload(
				DBErrorCodeMap.class.getResourceAsStream(defaultDBErrorCodeMapFile)
				);
	}
			
	public String getDBName(){
		return mDBName;
	}
	
	public static String getVendorName(String db_driver){
		return DBVendorName.getVendorName(db_driver);
	}
	
	/**
	 * Any failure opening the file, including a missing file, returns -1 before the table is
	 * touched.
	 */
	public int reload(String error_map_file){
		try{
			return reload(new FileInputStream(new File(error_map_file)));
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Sizes the buffer from available() and reads once, decoding the bytes with the platform
	 * default charset; the stream is closed in finally and close errors are ignored.
	 */
	public int reload(InputStream is){
		try{	
			byte buff[] = new byte[is.available()];
			is.read(buff);
			String text = new String(buff);
			//line delimiter를 줄바꿈으로 통일
			text = text.replaceAll("\r\n","\n");
			String[] lines = Util.explode(text, "\n");

			String line = null;
			// The table is emptied only after the read, but the undefined defaults are not reset,
			// so they keep earlier values when the new text has no undefined line.
			this.mTable.clear();
			for(int i = 0 ; i < lines.length ; i++){
				line = lines[i];
				
				if(line.indexOf("#")>=0){
					line = line.substring(0, line.indexOf("#"));
				}
				
				String[] items = Util.explode(line, "|");
				// Lines without exactly four fields are skipped silently.
				if(items.length == 4){
					 for(int k = 0 ; k < items.length ; k++){
						 items[k] = items[k].trim();
					 }
						
					DBErrorCode code = new DBErrorCode();
					if(items[0].equals("undefined")){
						this.mUndefinedErrorCode = items[2];
						this.mUndefinedErrorMessage = items[3];
					}else if(!items[0].equals(mDBName)){
						//vendor name 이 일치하지 않으면 진행하지 않는다
						continue;
					}
					code.setVendorErrorCode(items[1]);
					code.setErrorCode(items[2]);
					code.setErrorMessage(items[3]);
			
					this.mTable.put(code.getVendorErrorCode(), code);
				}
			}
			return 0;
		}catch(IOException e){
			e.printStackTrace();
			return -1;
		}finally{
			try{
				is.close();
			}catch(Exception e){
				
			}
		}
	}
	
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
	 * Unlike the public int lookup, this writes the vendor code and message onto the result even
	 * on a table hit, changing the stored entry. On a miss the message also gets the vendor data
	 * appended, e.g. the fallback message followed by " vcode=1146 vmsg=" and the text.
	 */
	DBErrorCode getDBErrorCode(int vendor_error_code, String vendor_error_msg){
		DBErrorCode error_code = mTable.get(vendor_error_code + "");
		if(error_code == null){
			error_code = new DBErrorCode();
			error_code.setErrorCode(mUndefinedErrorCode);
			error_code.setErrorMessage(mUndefinedErrorMessage + " vcode=" + vendor_error_code + " vmsg=" + vendor_error_msg);			
		}
		error_code.setVendorErrorCode(vendor_error_code + "");
		error_code.setVendorErrorMessage(vendor_error_msg);			
		return error_code;
	}
	
	public DBErrorCode getDBErrorCode(SQLException sqle){
		return getDBErrorCode(sqle.getErrorCode(), sqle.getMessage());
	}
	

	public DBErrorCode getDBErrorCode(BatchUpdateException sqle){
		return getDBErrorCode(sqle.getErrorCode(), sqle.getMessage());
	}

	
	/**
	 * Loads the mysql entries from the default resource and logs the mapped code for vendor code
	 * 1146.
	 */
	public static void main(String[] args){
		try{
			DBErrorCodeMap map = new DBErrorCodeMap("mysql");
			
			Util.llog(map.getDBErrorCode(1146).getErrorCode());
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

}
