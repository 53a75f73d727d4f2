/*
 * Receives delivery reports for one session over a vendor packet connection, writes each result to
 * the database and acknowledges it back to the server. Each doNormal call waits up to one second
 * for a message. A REPORT goes to doNormalReport, and idle results trigger keep-alive pings and a
 * DB connection check. Anything unexpected sets the status to ABNORMAL. doAbnormalForPacket opens
 * the socket and logs in, and the constructor only builds the connection object.
 */
package priralio.sms.vendor;

import priralio.common.api.skn.SKNSMSField;
import priralio.common.api.skn.SKNSMSPacket;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import bririvio.util.Timex;
import bririvio.util.Util;

public class SMSSKNReceiver extends Receiver {
    /**
     * The same connection serves waiting, pinging and replying. doNormalReport reads the report's
     * fields from it after waitMessage has returned REPORT, so it must follow that call.
     */
    SKNSMSPacket mNet = null;

    public SMSSKNReceiver(SessionBean session, int module_type) {
        super(session, module_type);

        // 공급사 식별자
        mClassId = "SKN";

        mNet = new SKNSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));

        setStatus(PREPARATION);
    }

    @Override
    public void close() {
        mNet.close();
    }

    @Override
    public long getLastUsedTime() {
        return mNet.getLastUsedTime();
    }

    @Override
    public void preparation() {

    }

    @Override
    public void doNormal() {
        // The one-second read timeout keeps each doNormal call short and replaces the 10-second
        // timeout set after login.
        mNet.setSoTimeOut(1000);
        String s_res = mNet.waitMessage();

        if( "REPORT".equals(s_res) ){
            doNormalReport();
        }
        else if( "PONG".equals(s_res) ){
            mLogModule.info("PONG T=[RECV] U=[{}]", mSession.getId());
        }
        else if( "400".equals(s_res) ){
            // "400" and ERR_NODATA are both treated as idle. A PING goes out only when the link
            // has been unused for over 20 seconds, so 21000 ms since last use sends one and 19000
            // ms does not.
            if( System.currentTimeMillis() - mNet.getLastUsedTime() > 20000L ){
                mNet.Ping("PING");
                mLogModule.info("PING T=[RECV] U=[{}]", mSession.getId());
            }
            // The DB connection is probed only after the DB layer has been inactive for more than
            // 2 seconds, not on every idle poll.
            if( System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000L ){
                if( !mDBLogic.checkConnection() ){
                    setStatus(ABNORMAL);
                }
            }
        }
        else if( "ERR_NODATA".equals(s_res) ){
            if( System.currentTimeMillis() - mNet.getLastUsedTime() > 20000L ){
                mNet.Ping("PING");
                mLogModule.info("PING T=[RECV] U=[{}]", mSession.getId());
            }
            if( System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000L ){
                if( !mDBLogic.checkConnection() ){
                    setStatus(ABNORMAL);
                }
            }
        }
        else{
            // Any other result, including null, is treated as a broken link.
            Log.getLogx("sys").info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]", mSession, s_res, mNet.getErrMsg());
            setStatus(ABNORMAL);
        }
    }

    @Override
    public int doAbnormalForPacket() {

        if( !mNet.makeSocket(0) ){
            Log.getLogx("sys").error("[SV-2001]can't connect to SKN SMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
            return -1;
        }

        String rVersion = "SMGP/2.0.5";
        String isRptLine = "Y";

        // The receiver passes "Y" as the isRptLine argument to Auth, where the sender passes "N"
        // on the same call.
        int n_res = mNet.Auth(mSession.getId(), mSession.getNPwd(), isRptLine, rVersion);
        if( n_res < 0  ){
            Log.getLogx("sys").error("[SV-2001]can't connect to SKN SMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
            return -1;
        }

        mNet.setSoTimeOut(10000);

        Log.getLogx("sys").info( this.getClass().getSimpleName()+"=[{}] is connected to SKN SMS Server", mSession);

        return 1;
    }

    void doNormalReport(){
        int n_res = -1;

        String msgkey = mNet.getString(SKNSMSField.KEY);
        String code = mNet.getString(SKNSMSField.CODE);
        String donedate = mNet.getString(SKNSMSField.DATE);
        String rsltMsg = mNet.getString(SKNSMSField.DATA);
        String telco = mNet.getString(SKNSMSField.NET);

        // Pads the date with trailing zeros to 14 characters, so an 8-character value gets six
        // zeros appended before conversion.
        while( donedate.length() < 14 ){
            donedate += "0";
        }

        // A date that converts to under 1000 ms is stored as null rather than as a time at the
        // epoch.
        if( Timex.toMillis14(donedate) < 1000 ){
            donedate = null;
        }

        // Vendor code and network value are translated by the module's mappers. The updateResult
        // array order is code, date, telco, key.
        code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
        telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);

        mLogModule.info("RPT U=[{}] K=[{}] R=[{}] RD=[{}] TC=[{}]", mSession.getId(), msgkey, code, donedate, telco);

        n_res = updateResult(new String[]{code, donedate, telco, msgkey});
        // If the DB update fails, the server gets ERR_PACKET instead of "100" and the module goes
        // ABNORMAL, so a report is acknowledged as accepted only after it is stored.
        if( n_res < 0 ){
            mNet.ReportRes(msgkey, "ERR_PACKET", null);
            mLogModule.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), msgkey, "ERR_PACKET", mDBLogic.getRunningTime());
            setStatus(ABNORMAL);
            return;
        }

        mNet.ReportRes(msgkey, "100", null);
        mLogModule.info("RAK U=[{}] K=[{}] R=[{}] D=[{}] T=[{}]", mSession.getId(), msgkey, code, rsltMsg, mDBLogic.getRunningTime());
    }

}
