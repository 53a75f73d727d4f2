/*
 * Coordinates master/slave failover between instances that share a database watchdog table. It
 * runs as a Statex state machine: the constructor leaves the status ABNORMAL, and doAbnormal
 * prepares the database statement, may create the table, and switches to NORMAL. Each doNormal
 * pass sleeps, makes sure this instance's row exists, and reads the first active row. It then
 * starts, restarts or stops the worker threads of XMain and writes its own row back. A row counts
 * as stale when the database date is more than 60000 ahead of its own date. The empty-table,
 * stand-by and select-failure paths all use one counter, mAbnormalCount, so counts from one path
 * carry into another.
 */
package priralio.monitor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.main.XMain;

import bririvio.sql.error.DBErrorType;
import bririvio.template.Statex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class WatchDog extends Statex implements Runnable
{
    final String FLAG_MASTER = "M";
    final String FLAG_SLAVE = "S";

    XMain X = null;
    DBLogic mDBLogic = null;

    /**
     * First character of WATCHDOG_FLAG; in the empty-table case only M and S have handling, and
     * any other letter does nothing there.
     */
    String mMyFlag = FLAG_MASTER;
    /**
     * Last character of WATCHDOG_FLAG read as a number, e.g. "S2" gives 2; it is this instance's
     * TR_NUM and drives the successor rule in checkStandBy.
     */
    int mMyFlagNum = 1;
    int mWatchDogInterval = 0;
    int mExpiredTime = 0;
    int mAbnormalCount = 0;
    /**
     * Picks startThread over restartThread the first time this instance's own active row is found
     * stale; it is cleared after that.
     */
    boolean mIsFirstStart = true;
    /**
     * Written as Y or N into this instance's row after each decision.
     */
    boolean mIsActive = false;

    public WatchDog(XMain _x)
    {
        X = _x;
        mDBLogic = new DBLogic(0);
        mWatchDogInterval = ConfigInfo.WATCHDOG_INTERVAL;
        mExpiredTime = mWatchDogInterval * 3;
        
        try
        {
            // If WATCHDOG_FLAG is empty or parsing throws, the constructor logs and returns before
            // naming the thread or setting a status.
            mMyFlag = ConfigInfo.WATCHDOG_FLAG.substring(0,1);
            mMyFlagNum =
                Util.atoi( ConfigInfo.WATCHDOG_FLAG.substring(ConfigInfo.WATCHDOG_FLAG.length()-1, ConfigInfo.WATCHDOG_FLAG.length()) );
        }
        catch(Exception e)
        {
            Log.getLogx("sys").error("[W-3002]Watchdog Flag error = [{}].", e.getMessage());
            return;
        }

        setName(this.getClass().getSimpleName());
        Log.getLogx("sys").info("{} starts with [{}].",
                getName(), ConfigInfo.WATCHDOG_FLAG);
        // Starts in ABNORMAL; doAbnormal is the step that moves it to NORMAL once the database
        // statement is ready.
        setStatus(ABNORMAL);
    }

    @Override
    public void run()
    {
        startStatex();
    }

    public void doPreparation()
    {
        if(mDBLogic.initializeStatement(false, false, null) >= 0)
        {
            Log.getLogx("sys").info(getName() + " is ready to execute.");
            setStatus(NORMAL);
        }
        else
        {
            // A preparation failure shuts the whole process down rather than retrying.
            X.shutdown();
        }
    }

    public void doAbnormal()
    {
        // On failure the status stays ABNORMAL.
        if(doAbnormalForDB() >= 0)
        {
            Log.getLogx("sys").info(getName() + " is ready to execute.");
            setStatus(NORMAL);
        }
    }

    int doAbnormalForDB()
    {
        int n_res = mDBLogic.initializeStatement(false, false, null);
        // With AUTO_CREATION the watchdog table is made here, as the Carers make theirs.
        if(n_res >= 0 && ConfigInfo.IS_TABLE_AUTO_CREATION)
        {
            n_res = mDBLogic.createWatchDogTable();
        }
        return n_res;
    }

    public void doNormal()
    {
        int n_res = -1;

        // Waits WATCHDOG_INTERVAL before each pass.
        Util.sleep(mWatchDogInterval);

        // A failed select of this instance's row skips the rest of the pass; checkDBTable has
        // already counted the failure.
        n_res = checkDBTable();
        if(n_res < 0)
        {
            return;
        }

        List<HashMap<String, String>> list = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put(SMSDBField.TR_ACTIVE, "Y");
        // Lists rows marked active; only the first one is read below.
        list = mDBLogic.select("select_active_watchdog_table", params);
        if(list == null)
        {
            return;
        }

        if(list.size() == 0)
        {
            if(FLAG_SLAVE.equals(mMyFlag))
            {
                Log.getLogx("sys").info(
                        "WatchDog Table is empty but, Slave will wait 3 times. [{}/3]",
                        mAbnormalCount + 1);
                
                // The third consecutive empty pass (count 0, then 1, then 2) takes over; the
                // counter is reset and then incremented again in the same pass.
                if(mAbnormalCount == 2)
                {
                    Log.getLogx("sys").info(
                            "WatchDog Table is empty. Don't search Active.");
                    
                    mAbnormalCount = 0;
                    mIsActive = true;
                    dbUpdate("update_watchdog_table",
                             ConfigInfo.WATCHDOG_FLAG,
                             mMyFlagNum + "",
                             mIsActive ? "Y" : "N");
                    X.startThread();
                }

                mAbnormalCount++;
            }
            else if(FLAG_MASTER.equals(mMyFlag))
            {
                // A master takes over on the first pass that finds no active row.
                Log.getLogx("sys").info(
                        "WatchDog Table is empty. Don't search Active.");
                
                mAbnormalCount = 0;
                mIsActive = true;
                dbUpdate("update_watchdog_table",
                         ConfigInfo.WATCHDOG_FLAG,
                         mMyFlagNum + "",
                         mIsActive ? "Y" : "N");
                X.startThread();
            }
        }
        else
        {
            // Values are trimmed before comparison; only the first active row matters.
            String tr_num = list.get(0).get(SMSDBField.TR_NUM).trim();
            String tr_flag = list.get(0).get(SMSDBField.TR_FLAG).trim();
            String tr_date = list.get(0).get(SMSDBField.TR_DATE).trim();
            String db_date = list.get(0).get("DB_DATE").trim();

            // The whole flag, e.g. "M1", must match for the active row to be this instance's own.
            if(ConfigInfo.WATCHDOG_FLAG.equals(tr_flag))
            {
                // Example: if db_date is 60001 ms past tr_date, this instance's own active row is
                // stale, so its threads are started (first time) or restarted.
                long timeDiff = (Timex.toMillis14(db_date) - Timex.toMillis14(tr_date));
                if(timeDiff > 60000)
                {
                    if(mIsFirstStart)
                    {
                        mIsFirstStart = false;
                        mIsActive = true;
                        Log.getLogx("sys").info(
                                "WatchDog checking time-out. Now, WatchDog starts Thread.");
                        X.startThread();
                    }
                    else
                    {
                        mIsActive = true;
                        Log.getLogx("sys").warn(
                                "WatchDog checking time-out. Now, WatchDog restarts Thread.");
                        X.restartThread();
                    }
                }
                else if(!X.isRunningThread())
                {
                    mIsActive = true;
                    Log.getLogx("sys").info("WatchDog starts Thread.");
                    
                    X.startThread();
                }
            }
            else if( (Timex.toMillis14(db_date) - Timex.toMillis14(tr_date)) > 60000 )
            {
                // Another instance is active but stale; checkStandBy decides whether this one is
                // next in line.
                checkStandBy(tr_num, tr_flag);
            }
            else
            {
                // A fresh row from another instance wins, so this instance goes inactive and stops
                // its threads if they are running.
                mAbnormalCount = 0;
                mIsActive = false;
                Log.getLogx("sys").debug("WatchDog detected opposite flag.");

                if(!X.isRunningThread())
                {
                    Log.getLogx("sys").debug("XMain got a StopThread Signal," +
                            " but Thread is aleady stopped.");
                }
                else
                {
                    X.stopThread();
                }
            }

            // Every branch of the non-empty case ends by writing this instance's row; the
            // empty-table case writes only when it takes over.
            dbUpdate("update_watchdog_table",
                     ConfigInfo.WATCHDOG_FLAG,
                     mMyFlagNum + "",
                     mIsActive ? "Y" : "N");
        }
    }

    // 활성화된 프로세서가 없는 경우.
    void checkStandBy(String active_tr_num, String active_tr_flag)
    {
        // Orders rows by TR_NUM as numbers, so "10" sorts after "9".
        Comparator<HashMap<String, String>> comparator = new Comparator<HashMap<String, String>>()
        {
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2)
            {
                int n1 = Util.atoi(o1.get(SMSDBField.TR_NUM));
                int n2 = Util.atoi(o2.get(SMSDBField.TR_NUM));
                
                if(n1 > n2)
                {
                    return 1;
                }
                else if(n1 < n2)
                {
                    return -1;
                }
                return 0;
            }
        };

        List<HashMap<String, String>> list = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put(SMSDBField.TR_ACTIVE, "N");
        // Same query as in doNormal but with TR_ACTIVE N, so it lists the stand-by rows.
        list = mDBLogic.select("select_active_watchdog_table", params);
        if(list == null)
        {
            return;
        }

        // 번호 순으로 정렬 한다. (sort by num(ASC))
        Collections.sort(list, comparator);
        
        // only the first record (lowest num) is examined
        boolean isAbnormal = false;
        for(int i = 0; i < list.size(); i++)
        {
            HashMap<String, String> record = list.get(i);
            String tr_num = record.get(SMSDBField.TR_NUM);
            String tr_date = record.get(SMSDBField.TR_DATE);
            String db_date = record.get("DB_DATE");

            // This instance is itself the lowest-numbered stand-by row, so it is next in line.
            if(mMyFlagNum == Util.atoi(tr_num))
            {
                isAbnormal = true;
            }
            else if(mMyFlagNum == Util.atoi(tr_num) + 1)
            {
                // Instance n+1 steps in only when stand-by n, first in line, is stale; e.g. with
                // stand-by rows 2 and 3 and row 2 stale, instance 3 counts it as abnormal.
                if( (Timex.toMillis14(db_date) - Timex.toMillis14(tr_date)) > 60000 )
                {
                    isAbnormal = true;
                }
                else
                {
                    break;
                }
            }
            // Any other first row does not count as abnormal. The loop never looks past the first
            // row.
            break;
        }

        if(isAbnormal)
        {
            Log.getLogx("sys").warn("WatchDog detected opposite flag and the time is elapsed.");
            Log.getLogx("sys").warn("After 3 times, WatchDog will start Thread. [{}/3]",
                    mAbnormalCount + 1);

            // On the third consecutive detection, the stale active row is set to N and this row to
            // Y, the threads start, and an alarm SMS is queued.
            if(mAbnormalCount == 2)
            {
                mAbnormalCount = 0;
                mIsActive = true;

                dbUpdate("update_watchdog_table", active_tr_flag, active_tr_num, "N");
                dbUpdate("update_watchdog_table",
                         ConfigInfo.WATCHDOG_FLAG,
                         mMyFlagNum + "", mIsActive ? "Y" : "N");
                X.startThread();

                // A negative result only means the connection check failed.
                if(sendAlarmMsg(true) < 0)
                {
                    Log.getLogx("sys").debug(getName()
                            + " don't set emergency msg. "
                            + "but it's not error. connect fail");
                }
            }
            else
            {
                mAbnormalCount++;
            }
        }
    }

    /**
     * Makes sure this instance's row exists. Returns -1 when the select fails, otherwise 0, even
     * if the insert fails.
     */
    int checkDBTable()
    {
        List<HashMap<String, String>> list = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put(SMSDBField.TR_NUM, mMyFlagNum + "");
        list = mDBLogic.select("select_num_watchdog_table", params);

        if(list == null)
        {
            Log.getLogx("sys").error("[W-1003]WatchDog select fail. err=[{}]",
                    mDBLogic.getErrMsg());
            Log.getLogx("sys").warn("After 3 times, WatchDog will stop Thread. [{}/3]",
                    mAbnormalCount + 1);

            DBErrorType db_error_type = mDBLogic.getDBErrorCode().getErrorType();

            // Bad connection settings end the process. Other errors stop the threads on the third
            // failure and drop back to ABNORMAL so the database is prepared again.
            if(db_error_type == DBErrorType.INVALID_DB_INFORMATION)
            {
                X.shutdown();
            }
            else if(mAbnormalCount == 2)
            {
                mAbnormalCount = 0;
                X.stopThread();
                setStatus(ABNORMAL);
            }

            mAbnormalCount++;

            return -1;
        }
        else if(list.size() == 0)
        {
            // not exist ?? what do we do? - insert first row
            dbUpdate("insert_into_watchdog_table", mMyFlag, mMyFlagNum + "",
                     mIsActive ? "Y" : "N");
        }

        return 0;
    }

    /**
     * Runs an update query with the flag, number and active columns and returns the DBLogic
     * result, which is negative on failure.
     */
    int dbUpdate(String query_id, String flag, String num, String active)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put(SMSDBField.TR_FLAG, flag);
        params.put(SMSDBField.TR_NUM, num);
        params.put(SMSDBField.TR_ACTIVE, active);

        int n_res = mDBLogic.update(query_id, params);

        if(n_res < 0)
        {
            Log.getLogx("sys").error("[W-1003]db update fail qid=[{}]",
                    query_id);
        }
        else
        {
            Log.getLogx("sys").debug("db update success qid=[{}]", query_id);
        }

        return n_res;
    }
    
    /**
     * Queues one SMS row per configured phone. Returns -1 only when the connection check fails and
     * 1 otherwise, even when inserts fail or no phones are configured.
     */
    int sendAlarmMsg(boolean is_connected)
    {
        String msg = null;
        String phone = null;

        if(!mDBLogic.checkConnection())
        {
            Log.getLogx("sys").warn(
                    getName() + " => check connection before send alarm. but connection fail is not error.");
            return -1;
        }

        if(ConfigInfo.WATCHDOG_PHONE != null)
        {
            String query_id = "insert_into_sms_table";

            msg = ConfigInfo.WATCHDOG_FLAG + " is started.\r\n모듈을 확인하세요.";

            // each phone number insert.
            HashMap<String, String> db_data = new HashMap<String, String>();
            // One map serves every phone; each pass overwrites all five keys, so no value from an
            // earlier phone remains.
            for(int i = 0; i < ConfigInfo.WATCHDOG_PHONE.size(); i++)
            {
                // Hyphens are stripped, so "12-34" becomes "1234".
                phone = ConfigInfo.WATCHDOG_PHONE.get(i).replace("-", "").trim();
                
                db_data.put(SMSDBField.TR_SENDSTAT, "0");
                db_data.put(SMSDBField.TR_MSGTYPE, "0");
                db_data.put(SMSDBField.TR_PHONE, phone);
                db_data.put(SMSDBField.TR_CALLBACK, ConfigInfo.WATCHDOG_CALLBACK.replace("-", "").trim());
                db_data.put(SMSDBField.TR_MSG, msg);

                Log.getLogx("sys").info(
                        getName() + "SendAlarm DB Ins. phone=[{}] msg=[{}]",
                        phone, msg);

                int n_res = mDBLogic.update(query_id, db_data);
                // An insert that affects zero rows is logged as a failure too.
                if(n_res <= 0)
                {
                    Log.getLogx("sys").error(
                            getName() + "can't DB insert. Qry=[{}] Params=[{}] Err=[{}]",
                            query_id, db_data, mDBLogic.getErrMsg());
                }
            }

            return 1;
        }

        return 1;
    }
}
