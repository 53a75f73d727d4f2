/*
 * Holds a connection with its module name and borrow and use times, printed by toString() via
 * Timex.toFormat14.
 */
package bririvio.util;

import java.sql.Connection;

class DBInfo
{
	public Connection	mConn				= null;
	public String		mModuleName			= null;

	public long			mBorrowTime			= 0;
	public long			mUsedTime			= 0;

	
	public String		toString() {
		
		return	mModuleName+":"+Timex.toFormat14(mBorrowTime)+":"+Timex.toFormat14(mUsedTime);
	}
	
	
}
