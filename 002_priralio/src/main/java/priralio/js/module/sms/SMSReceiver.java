/*
 * Runs the receive side of one SMS server session over a single shared YPacket connection.
 * doAbnormalForPacket opens the socket, sends a bind with the session credentials and checks the
 * bind reply and result code. doNormal handles one waitMessage result per call: 2040 messages are
 * written to the database and answered with 2041, 2021 results are logged, and an empty read
 * triggers a database check and a keep-alive ping when idle. Fields are read from mNet after the
 * waitMessage call that returned the message. Read errors and failed database checks set the
 * status to ABNORMAL.
 */
package priralio.js.module.sms;

import java.util.HashMap;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.js.common.protocol.inner.LMC;

import bririvio.net.packet.YPacket;
import bririvio.util.Time;
import bririvio.util.Timex;
import bririvio.util.Util;

public class SMSReceiver extends Receiver
{
     YPacket                mNet              = null;

    public SMSReceiver( 
            SessionBean p_session,
            int p_moduleType )
    {
        super(p_session, p_moduleType);
        // The port is stored as a string in the session and is converted with Util.atoi.
        mNet = new YPacket( mSession.getIp(), Util.atoi(mSession.getPort()) );
        setStatus( PREPARATION );
    }

    @Override
    public void close()
    {
        mNet.close();
    }
    
    @Override
    public long getLastUsedTime()
    {
        // Reports the connection's last activity time, the same value doNormal uses to decide when
        // to ping.
        return mNet.getLastUsedTime();
    }
        
    @Override
    public void preparation()
    {   
    }

    @Override
    public void doNormal()
    {
        // The result is either a message type code or an error token such as SSERR_NODATA, and is
        // compared as a string below.
        String n_res = mNet.waitMessage();
        
        if ( "2040".equals(n_res) ) 
        {
            doNormalReport();
        }
        else if ( "2021".equals(n_res) ) 
        {
            // The integer result is turned back into a string for LMC.convertResultToPast. A
            // converted code of 0 gets the short log line, and any other code is logged with its
            // description.
            int respCode = LMC.convertResultToPast(mModuleType, String.valueOf(mNet.getInt(LMC.RS_RSLT)));
            
            if ( respCode == 0 )
                mLogModule.info( "PONG T=[RECV] U=[{}]", mSession.getId() );
            else
            {
                mLogModule.info(
                        "PONG T=[RECV] U=[{}] R=[{}] D=[{}]",
                        mSession.getId(),
                        respCode, 
                        mNet.getString(LMC.RS_DESC)
                        );
            }
        }
        else if ( "2020".equals(n_res) ) 
        {
            // nop - ping
        }
        else if ( "SSERR_NODATA".equals(n_res) )
        {
            // db ping
            if ( System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000 )
            {
                // db ping 체크에 문제가 있으면 비정상 세션으로 장애 변경한다.
                if ( !mDBLogic.checkConnection() )
                {
                    Log.getLogx("sys").error(
                            "[JMS-1001]can't check db connection. err=[{}]", 
                            mDBLogic.getErrMsg()
                            );
                    setStatus( ABNORMAL );
                }
            }
            
            // 일정 시간동안 쇼켓으로부터 패킷 수신을 못하면, ping패킷 전송
            if ( System.currentTimeMillis() - mNet.getLastUsedTime() > mSocketTimeout - 5000 )
            {
                // A ping goes out once the socket has been idle longer than the socket timeout
                // minus 5000 ms. For example, with a 30000 ms timeout, any idle time over 25000 ms
                // sends one.
                HashMap<String,String> hmOut = new HashMap<String,String>();
                hmOut.put( LMC.RS_NUM,       "1" );
                hmOut.put( LMC.RS_TIME,      new Time("yyyyMMddHHmmss").toFormat() );
                // A failed ping is only logged. The status stays as it is.
                if ( mNet.Send("2020", hmOut) < 0 )
                {
                    mLogModule.error(
                            "[JMS-2002]can't ping. err=[{}]",
                            mNet.getErrMsg());
                }
                else
                mLogModule.info( "PING T=[RECV] U=[{}]", mSession.getId() );
            }
        }
        else
        {
            Log.getLogx("sys").warn(
                    "can't read. n_res=[{}] err=[{}]", 
                    n_res, 
                    mNet.getErrMsg()
                    );
            // Any result not handled above, including read errors, marks the session ABNORMAL.
            setStatus( ABNORMAL );
        }
    }
    
    // Connects, binds and authenticates the receive session; returns 1 on success, -1 on failure.
    @Override
    public int doAbnormalForPacket()
    {
        // Each failure step records its own reconnection status before returning -1: socket
        // creation, the bind send or reply, and the auth result code.
        if ( !mNet.makeSocket() )
        {
            ResourceManager.getReconnectionManager( mModuleName ).setReconnectionStatus(
                    "E_SOCKET_MAKE_FAIL" );
            Log.getLogx("sys").error(
                    "[JMS-2001]can't make socket. err=[{}]", 
                    mNet.getErrMsg()
                    );
            return -1;
        }

        // The bind request carries the session credentials together with RECV as the session type
        // and SMS as the service type.
        HashMap<String,String> hmOut = new HashMap<String,String>();
        hmOut.put( LMC.COM_ID,       mSession.getId() );
        hmOut.put( LMC.COM_PW,       mSession.getNPwd() );
        hmOut.put( "SESSION_TYPE",   "RECV" );
        hmOut.put( "SERVICE_TYPE",   "SMS" );
        hmOut.put( "CLIENT_INFO",    ConfigInfo.APP_INFO );
        if ( mNet.Send("2010", hmOut) < 0 )
        {
            ResourceManager.getReconnectionManager( mModuleName ).setReconnectionStatus(
                    "E_SOCKET_BIND_FAIL" );
            Log.getLogx("sys").error(
                    "[JMS-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]",
                    mSession,
                    mNet.getErrMsg());
            return -1;
        }

        // The reply is read synchronously. Any result other than 2011, including an error token,
        // counts as a bind failure.
        String n_res = mNet.waitMessage();
        if ( !"2011".equals(n_res) ) 
        {
            ResourceManager.getReconnectionManager( mModuleName ).setReconnectionStatus(
                    "E_SOCKET_BIND_FAIL" );
            Log.getLogx("sys").error(
                    "[JMS-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]",
                    mSession, 
                    "no bind ack. res=["+n_res+"] err=["+mNet.getErrMsg()+"]"
                    );
            return -1;
        }

        // Only a result code of exactly "1000" is accepted as a successful authentication.
        String code = mNet.getString(LMC.RS_RSLT);
        if ( !code.equals("1000") )
        {
            ResourceManager.getReconnectionManager( mModuleName ).setReconnectionStatus(
                    "E_AUTH_FAIL" );
            Log.getLogx("sys").error(
                    "[JMS-2001]can't auth to LGU+ SMS Server with=[{}]. code=[{}] desc=[{}]",
                    mSession, 
                    code,
                    mNet.getString(LMC.RS_DESC)
                    );
            return -1;
        }

        Log.getLogx("sys").info(getName()+"=[{}] is connected to LGU+ SMS Server", mSession);

        return 1;
    }    
    
    /**
     * Handles one 2040 message: it maps the result, updates the matching row through updateResult,
     * and always sends a 2041 acknowledgement that carries the client key and an ack result.
     */
    void doNormalReport()
    {
        int result        = mNet.getInt(LMC.RS_RSLT);    
        String da         = mNet.getString(LMC.RS_DSTADDR);    
        String sn         = mNet.getString(LMC.RS_CLI_KEY);    
        String result_date= mNet.getString(LMC.RS_RSLTDATE);
        String res_net    = mNet.getString(LMC.RS_NET);
        // The result date is multiplied by 1000 before formatting, so it is read as seconds and
        // passed on as milliseconds.
        String res_rptd   = Timex.toFormat14( Util.atol(result_date) * 1000 );
        
        String code = "";
        // Results below 10 are padded to two digits before mapping: 5 becomes "05" and 12 stays
        // "12".
        if ( result < 10 )
            code = "0" + result;
        else
            code = "" + result;
        
        // The padded code is mapped per class id by the module's code mapper, and the network
        // value by the schema converter.
        code    = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
        res_net = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(res_net);
        mLogModule.info( "RPT U=[{}] K=[{}] DA=[{}] R=[{}]",
                mSession.getId(),
                sn,
                RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, da),
                result );

        
        String ack_rslt = "";
        // The array order is code, report time, network, client key. A negative count means the
        // database update failed and gets ack "2000". Zero updated rows only logs a warning and is
        // still acknowledged with "1000".
        int count = updateResult(new String[]{code, res_rptd, res_net, sn});
        if ( count < 0 )
        {
            ack_rslt = "2000";
            Log.getLogx("sys").error(
                    "[JMS-1003]can't update result. U=[{}] K=[{}] DA=[{}] err=[{}]", 
                    mSession.getId(), 
                    sn, 
                    RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, da),
                    mDBLogic.getErrMsg()
                    );
        }
        else
        {
            if ( count == 0 )
                mLogModule.warn( "update count is 0 U=[{}] K=[{}] DA=[{}]", 
                        mSession.getId(), 
                        sn, 
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, da) );

            ack_rslt = "1000";
        }
        
        HashMap<String,String> hmOut = new HashMap<String,String>();
        hmOut.put( LMC.RS_RSLT      ,   ack_rslt );
        hmOut.put( LMC.RS_CLI_KEY   ,   sn );
        
        // A failed acknowledgement send is only logged, and the status is not changed.
        if (mNet.Send("2041", hmOut) < 0)
        {
            Log.getLogx("sys").error(
                    "[JMS-2002]can't RPT ACK. err=[{}]",
                    mNet.getErrMsg());
        }

        mLogModule.info( "RAK U=[{}] K=[{}] DA=[{}] R=[{}] T=[{}]",
                mSession.getId(),
                sn,
                RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, da),
                ack_rslt,
                mDBLogic.getRunningTime() );
    }}
