package priralio.common.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;

import bririvio.sql.SqlFileReader;
import bririvio.sql.error.DBErrorCode;
import bririvio.sql.error.DBErrorCodeMap;
import bririvio.template.InnerMsg;
import bririvio.util.DBx;
import bririvio.util.Filex;
import bririvio.util.Util;

/**
 * Adds columns from a CREATE TABLE script that a probe SELECT shows to be absent, using a vendor
 * error-code map.
 */
public class SchemaManager extends InnerMsg
{	
	DBErrorCodeMap mDBErrorCodeMap = null;
	
	public SchemaManager(String db_driver, String filename)
	{
		super();
		mDBErrorCodeMap = new DBErrorCodeMap( DBErrorCodeMap.getVendorName(db_driver) );
		
		// Without the file the map keeps what the constructor built for the vendor.
		if(Filex.isFile(filename))
		{
			if( mDBErrorCodeMap.reload(filename) != 0 )
			{
				Log.getLogx("sys").error("[CU-3002]can't reload mDBErrorCodeMap." );
			}
		}
	}

	//################################################################################################
	//### alter table/column #########################################################################
	//################################################################################################
	//======================================
	// column apped only
	// ALTER TABLE #TNAME# ADD column1_name DATETIME [NOT NULL / NULL] [DEFAULT NULL]
	// 칼럼 하나씩 ADD 함, 
	//======================================
	public int alterTable(DBx db, String tableName, String orgQuery, String selectOneRowQuery) 
	{	
		int      n_res = 0;
		
		String   alterObject[] 		= null; 
		String   str_line			= "";
		
		// One column definition per line is expected; lines split at \n only, so \r\n input is
		// normalised first, as in main.
		StringTokenizer st			= new StringTokenizer(orgQuery, "\n");
		
		alterObject		= new String[4];
		alterObject[3]	= selectOneRowQuery;
		
		try
		{
			while(st.hasMoreElements())
			{
				str_line = st.nextToken().trim();
				//=== 불필요한 토큰에 대한 처리를 한다.
				str_line = clearWhiteSpace(str_line);
				// Index 0 is reset each pass because getAlterObject overwrites only indexes 1 and
				// 2.
				alterObject[0] = tableName ;
				
				if(!getAlterObject(alterObject, str_line))
					continue;
				
				
				n_res = doAlter(db, alterObject );
				// The first failing ALTER stops processing; columns added before it stay added.
				if(n_res < 0){
					return n_res;
				}
				
			} // end of while(st.hasMoreElements())
			
		} 
		catch ( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	
	//==================================================================
	// FUNC : public int doAlter( DBx db, String[] alterObject )
	// DESC : 쿼리수행 및 table/column 검사
	// RETURN : 0(정상수행완료), 1(alter가 수행됨)
	//         -1(alter error)
	//==================================================================
    public int doAlter(DBx db, String alterObject[] ) 
	{
	    String tableName = alterObject[0];
	    String columnName = alterObject[1]; //column name
		String alterQuery = alterObject[2].replaceAll("#TNAME#", tableName);
		String selectQuery= alterObject[3].replaceAll("#TNAME#", tableName);
		
		// Each "*" in the probe query becomes the column name, so the query must select "*" for
		// this to probe the column.
		selectQuery = selectQuery.replaceAll("\\*", columnName);
		
		//ex : select SCHEDULED_TIME from TR_MSG_X_SEND WHERE SN = 0
	    List<HashMap<String,String>> list = db.select(selectQuery);
		
		// A null result is read as a failed SELECT; only error "F0004" leads to an ALTER, any
		// other code is an error.
		if (list == null) { //새로추가된 컬럼정보를 조회하는 쿼리이기 때문에 위처럼 처리할 수 있다
			
			DBErrorCode select_error_code = getDBErrorCode(db.getErrCode());
			if( "F0004".equals( select_error_code.getErrorCode() ) )
			{
				Log.getLogx("sys").info("Column [{}] is not exist. executing [{}]", columnName, alterQuery);
				int alterRslt = db.executeUpdate(alterQuery);
				if (alterRslt < 0) //alter관련에러는 에러처리
				{
				    DBErrorCode alter_error_code = getDBErrorCode(db.getErrCode());
					
					Log.getLogx("sys").error( ("[CU-1003]Alter Table ERROR [ERROR_CODE = " +
	                		alter_error_code.getErrorCode() + "]") );
					return -1;
				}
				
				// 1 means the table was changed, 0 that the column already exists.
				return 1;// structor변경
				
			}
			else
			{
				//그냥 에러
				Log.getLogx("sys").error( ("[CU-1100]another error code=[{}]"), select_error_code.toString());
				return -1;
			}
		}
		else
		{
		    return 0;
		}
	}

	public DBErrorCode getDBErrorCode(int errorCode)
	{
		return mDBErrorCodeMap.getDBErrorCode( errorCode );
	}

	//alterObject[0] : table name
	//alterObject[1] : column_name
	//alterObject[2] : table/column alter query
	//return : alter 대상 컬럼이면 true
	public boolean getAlterObject(String[] alterObject, String str_line)
	{
        int spaceCount;
        
        StringTokenizer st = null;
        
        String token;
        
        String column_name = "";
        String column_type = "";
        String column_condition = "";
        
        //==== (PK 제약조건), CREATE, ENGINE 문자열은 제외
        if (str_line.startsWith("CONSTRAINT") || str_line.startsWith("CREATE") || str_line.startsWith(") ENGINE"))
        {
            return false;
        }
        
        spaceCount = countOccurrences(str_line, " ");
                    
        // A line needs at least a name and a type separated by a space.
        if(spaceCount < 1)
                return false; //none compile sql.

        st = new StringTokenizer(str_line, " ");
                    
        //==== 문자열 단위로 검사하기 위한 

        int i =0;
        while(st.hasMoreElements())
        {
            token = st.nextToken();

            switch(i)
            {
                case 0: //column name
                    // Each part keeps a trailing space so they can be joined directly into the
                    // ALTER text.
                    column_name = token + " ";
                break;
    
                case 1: //type
                    column_type = token + " ";
                break;
    
                default: //나머지             
                    column_condition = column_condition + token + " ";
                }

            i++;
        }
    
        alterObject[1] = column_name;

        // Altibase needs the COLUMN keyword and the definition in parentheses.
        if ("Altibase".equals(ConfigInfo.DB_VENDOR_NAME)) {
            //=== 2. ALTER TABLE #TNAME# ADD COLUMN (column1_name DATETIME [NOT NULL / NULL] [DEFAULT NULL])
            //       칼럼 하나씩 ADD 함 
            alterObject[2] = "ALTER TABLE #TNAME# ADD COLUMN ("+column_name+column_type + column_condition+")";
        }else{
            alterObject[2] = "ALTER TABLE #TNAME# ADD " + column_name + column_type + column_condition;
        }
    
        return true;
	}
	
	/**
	 * indexOf(...) > 0 ignores a match at index 0, but replaceAll then clears every match.
	 */
	public String clearWhiteSpace(String orgStr)
	{
        //=== \t(tab)을 공백(space)으로 대채
        while(orgStr.indexOf("\t") > 0) 
            orgStr = orgStr.replaceAll("\t", " ");
                    
        //=== 공백이 2개 이상인 경우, 1개로 통일
        while(orgStr.indexOf("  ") > 0) 
            orgStr = orgStr.replaceAll("  ", " ");
                        
        //=== ,(comma)로 끝나면, comma 제거
        if (orgStr.endsWith(",")) 
            orgStr = orgStr.substring(0, orgStr.lastIndexOf(","));
    
        return orgStr;
	}

	public int countOccurrences(String input, String word)
	{
		int count = 0;
		
		// Pattern 객체 생성
		Pattern pattern = Pattern.compile(word);
		
		// Matcher 객체 생성
		Matcher matcher = pattern.matcher(input);
		
		// 입력된 문자열 내에서 패턴과 일치하는 부분의 개수 세기
		while (matcher.find())
		{
			count++;
		}

		return count;        
	}

	//=====================================================================
	// MAIN function
	//=====================================================================
	public static void main(String[] args)
	{
		try
		{
			String mDriver = "net.sourceforge.jtds.jdbc.Driver";
			String mUrl    = "jdbc:jtds:sqlserver://localhost:1433/editplus";
			String mUser   = "editplus";
			String mPass   = "<password>";
			
			DBx 	db = new DBx(mDriver, mUrl, mUser, mPass);
			
			if(db.createConnection())
			{
				Util.llog("DB Connection Success!!");
			}
			else
			{
				Util.llog("DB Connection Fail!!");
			}
			
			Hashtable<String, String>	mHtQuerys;
			
			mHtQuerys = SqlFileReader.getSqlMapFromFile("D:/priralio/priralio-uagent2/conf/sms/sql-sms-mssql.xml");
			
			SchemaManager sm = new SchemaManager("sqlserver", "D:/priralio/priralio-uagent2/conf/db-errorcode.map");
			
			String create_table_qurey = mHtQuerys.get("create_send_table");
			
			create_table_qurey = create_table_qurey.replaceAll("\r\n", "\n");
			
			int alterRslt = sm.alterTable(db, "testTable3", create_table_qurey, mHtQuerys.get("try_select_one_row"));
			Util.llog("alterRslt = " + alterRslt);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
