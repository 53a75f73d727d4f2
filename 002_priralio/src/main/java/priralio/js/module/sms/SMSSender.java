/*
 * Sends SMS requests over one YPacket connection and records each outcome through the database
 * updates inherited from Sender. doAbnormalForPacket opens the socket and logs in with packet
 * 2010, expecting a 2011 reply whose result is 1000. doNormalService takes one database row and
 * rejects it with a failure result if it is stale, has no phone digits, has an empty message or is
 * a duplicate. Otherwise it stores the request in mHtDeliver under its key and sends packet 2030.
 * checkDeliverAck runs inline when not async, or from the ack thread when async, and matches each
 * 2031 reply back to mHtDeliver by client key.
 */
package priralio.js.module.sms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.js.common.protocol.inner.LMC;

import bririvio.net.packet.YPacket;
import bririvio.sql.FieldInfo;
import bririvio.util.Time;
import bririvio.util.Timex;
import bririvio.util.Util;

public class SMSSender extends Sender
{
    /**
     * The single connection for this sender, built in the constructor from the session's ip and
     * port. doAbnormalForPacket reopens it with makeSocket instead of replacing it.
     */
    YPacket mNet = null;

    public SMSSender(SessionBean origin, int m_type)
    {
        super(origin, m_type);

        // Util.atoi converts the session's port string. The socket itself is opened by the
        // makeSocket call in doAbnormalForPacket.
        mNet = new YPacket(mSession.getIp(), Util.atoi(mSession.getPort()));

        setStatus(PREPARATION);
    }

    @Override
    public long getLastUsedTime()
    {
        return mNet.getLastUsedTime();
    }

    @Override
    public boolean isConnected()
    {
        return mNet.isConnected();
    }

    @Override
    public void close()
    {
        mNet.close();
    }

    /**
     * Nothing to prepare here; connection and login happen in doAbnormalForPacket.
     */
    @Override
    public void preparation()
    {
    }

    /**
     * Handles one database row. Every rejection writes its result right away, while a row that is
     * actually sent gets its result later from checkDeliverAck.
     */
    @Override
    public void doNormalService(Map<String, String> db_data)
    {
        int n_res = 0;

        // The telco type for NUL is looked up once and reused by every rejection write below.
        String telco = ResourceManager.getSchemaConverter(
            mModuleName).convertTelcoType("NUL");

        String[] data = null;
        String query_id = "select_data_to_send";
        // When the schema defines select_data_to_send, data is filled from that query's parameter
        // list in order. A default value wins over the named column, and an entry with neither
        // stays null. The code below reads data[0] to data[6], so that list must have at least
        // seven entries in the same order as the fallback array.
        if (mDBLogic.mHtVariables.get(query_id) != null)
        {
            ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(
                query_id);
            data = new String[variables.size()];
            for (int i = 0; i < variables.size(); i++)
            {
                FieldInfo variable = variables.get(i);
                if (variable.getDefaultValue() != null)
                {
                    data[i] = variable.getDefaultValue();
                }
                else if (variable.getName() != null)
                {
                    data[i] = db_data.get(variable.getName());
                }
            }
        }
        else
        {
            // This fallback order fixes the meaning of each index used below: 0 key, 1 send date,
            // 2 phone, 3 message, 4 message type, 5 id, 6 callback.
            data = new String[] {
                db_data.get(SMSDBField.TR_NUM),
                db_data.get(SMSDBField.TR_SENDDATE),
                db_data.get(SMSDBField.TR_PHONE),
                db_data.get(SMSDBField.TR_MSG),
                db_data.get(SMSDBField.TR_MSGTYPE),
                db_data.get(SMSDBField.TR_ID),
                db_data.get(SMSDBField.TR_CALLBACK)};
        }

        // A request whose send date fails isSubmitTimeout is not sent and is written back with
        // mapped code 11.
        if (isSubmitTimeout(data[1]))
        {

            mLogModule.warn("old req time. K=[{}] RT=[{}]", new Object[] {
                            data[0], data[1]});

            // Each rejection does two writes: the submit row is marked failed for this session id,
            // then the mapped code, current time, telco and key are stored. Only the second
            // write's result can set ABNORMAL.
            n_res = updateResultOnSubmitReq(new String[] {
                                            data[0], mSession.getId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[] {
                                 ResourceManager.getCodeMapper(mModuleName).convert(mClassId,
                "11"), Timex.toFormat14(),
                                 telco, data[0]},
                                 Sender.UPDATE_RESULT_TYPE.NORMAL);

            if (n_res < 0)
            {
                setStatus(ABNORMAL);
            }
            return;
        }

        // The digit-only string is used just for this emptiness check. data[2] as read is what
        // goes into the duplicate key and the packet.
        String phone = Util.getNumbers(data[2]);

        // A phone field with no digits, or a null one, fails with mapped code 22.
        if (phone == null || phone.length() == 0)
        {

            mLogModule.warn("invalid phone number K=[{}] DA=[{}]", new Object[] {
                            data[0],
                            RegularExpression.convertPNFromNumToStar(ConfigInfo.
                            IS_LOG_HIDE_PHONENUMBER, phone)});

            n_res = updateResultOnSubmitReq(new String[] {
                                            data[0],
                                            mSession.getId()
            }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[] {
                                 ResourceManager.getCodeMapper(mModuleName)
                                        .convert(mClassId, "22"),
                                        Timex.toFormat14(),
                                        telco, data[0]},
                                        Sender.UPDATE_RESULT_TYPE.NORMAL);

            if (n_res < 0)
            {
                setStatus(ABNORMAL);
            }
            return;
        }

        // A message that is null or only whitespace fails with mapped code 03.
        if (data[3] == null || data[3].trim().length() == 0)
        {

            mLogModule.warn("message is null. K=[{}] M=[{}]", new Object[] {
                            data[0], data[3]});

            n_res = updateResultOnSubmitReq(new String[] {
                                            data[0], mSession.getId()
            }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[] {
                                 ResourceManager.getCodeMapper(mModuleName)
                                        .convert(mClassId, "03"),
                                        Timex.toFormat14(),
                                        telco, data[0]},
                                        Sender.UPDATE_RESULT_TYPE.NORMAL);

            if (n_res < 0)
            {
                setStatus(ABNORMAL);
            }
            return;
        }

        // The duplicate key is the phone text followed by the message, so phone 12345 and message
        // hi give 12345hi. checkDeliverAck rebuilds the same key from the stored packet data and
        // registers it only on success, so a repeat is caught only after an earlier copy was
        // acknowledged.
        String key_for_dup = data[2] +
                             data[3];
        if (ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup))
        {

            mLogModule.warn(
                "can't send. bsc same message(phone + msg) K=[{}] " + "DUP=[{}]",
                new Object[] {
                data[0], key_for_dup});

            n_res = updateResultOnSubmitReq(new String[] {
                                            data[0], mSession.getId()
            }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

            // Duplicates fail with mapped code 99. Here the status is left unchanged whatever
            // updateResult returns.
            n_res = updateResult(new String[] {
                                 ResourceManager.getCodeMapper(mModuleName)
                                        .convert(mClassId, "99"),
                                        Timex.toFormat14(),
                                        telco, data[0]},
                                        Sender.UPDATE_RESULT_TYPE.NORMAL);
            return;
        }

        // The message type goes through two conversions: first the module's schema mapping, then
        // MsgTypeConv.convSMS. The final value goes into the packet and also picks the service
        // type below.
        data[4] = ResourceManager.getSchemaConverter(mModuleName)
            .convertMsgType(data[4]);

        data[4] = MsgTypeConv.convSMS(data[4]);

        HashMap<String, String> net_data = new HashMap<String, String>();
        net_data.put(LMC.RS_SUB_ID, data[5]);
        net_data.put(LMC.RS_MSG_TYPE, data[4]);
        net_data.put(LMC.RS_NIGHTBLOCK, "0");
        net_data.put(LMC.RS_NIGHTLIFETIME, "0");
        // The callback number fills both the origin address and the callback field.
        net_data.put(LMC.RS_ORGADDR, data[6]);
        net_data.put(LMC.RS_DSTADDR, data[2]);
        net_data.put(LMC.RS_CALLBACK, data[6]);
        net_data.put(LMC.RS_MSG, data[3]);
        net_data.put(LMC.RS_CLI_KEY, data[0]);
        // A converted type of 3 is sent with service type PUSHS; every other type is sent as SMS.
        if ("3".equals(data[4]))
        {
            net_data.put(LMC.RS_SVC_TYPE, "PUSHS");
        }
        else
        {
            net_data.put(LMC.RS_SVC_TYPE, "SMS");
        }

        mLastDeliverPutTime = System.currentTimeMillis();

        // The entry is stored before the send so that an ack read by the ack thread can already
        // find it by key. A failed send removes it again.
        mHtDeliver.put(data[0], net_data);

        long current_time = System.currentTimeMillis();
        // A negative return from Send means the packet did not go out. The entry is dropped, the
        // failure is logged with its elapsed time, and the sender goes ABNORMAL.
        n_res = mNet.Send("2030", net_data);

        if (n_res < 0)
        {
            mHtDeliver.remove(data[0]);

            Log.getLogx("sys").error(
                "[JMS-2002]can't send. DA=[{}] K=[{}] " + "err=[{}] T=[{}]",
                new Object[] {
                RegularExpression.convertPNFromNumToStar(ConfigInfo.
                IS_LOG_HIDE_PHONENUMBER, data[2]),
                data[0], mNet.getErrMsg(),
                System.currentTimeMillis() - current_time});

            setStatus(ABNORMAL);

            return;
        }

        String subid = "";

        // A non-empty id is shown after the session id in logs, so session A with id 7 logs as
        // A(7).
        if (data[5] != null && data[5].length() > 0)
        {
            subid = "(" + data[5] + ")";
        }

        mLogModule.info("DLV U=[{}{}] DA=[{}] K=[{}] T=[{}]", new Object[] {
                        mSession.getId(),
                        subid,
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.
                        IS_LOG_HIDE_PHONENUMBER, data[2]),
                        data[0],
                        mNet.getLastUsedTime() - current_time});

        // In synchronous mode one reply is read right after the send. In async mode the ack thread
        // started in doAbnormalForPacket reads replies instead.
        if (!mIsAsync)
        {

            if (checkDeliverAck() < 0)
            {
                Log.getLogx("sys").warn("checkDeliverAck return error",
                                        new Object[] {});
            }

        }

        return;
    }

    /**
     * Reads one packet and returns one of these: 100 for a pong (2021), 0 on read timeout, -1 for
     * any other unexpected packet (also setting ABNORMAL), -2 for an ack with no pending key, and
     * otherwise the last database update result. That last value stays -1 for result 19 because no
     * update runs.
     */
    @Override
    public int checkDeliverAck()
    {
        long current_time = System.currentTimeMillis();
        String s_res = mNet.waitMessage();

        if ("2021".equals(s_res))
        {
            int result = LMC.convertResultToPast(mModuleType,
                String.valueOf(mNet.getInt(LMC.RS_RSLT)));
            if (result == 0)
            {
                mLogModule.info("PONG T=[SEND] U=[{}]",
                                new Object[] {mSession.getId()});
            }
            else
            {
                mLogModule.info("PONG T=[SEND] U=[{}] R=[{}] D=[{}]",
                                new Object[] {
                                mSession.getId(), String.valueOf(result),
                                mNet.getString(LMC.RS_DESC)});
            }
            return 100;
        }
        else if ("SSERR_NODATA".equals(s_res))
        {

            mLogModule.error("[JMS-2004]Socket Timeout. Remove DLV Data " +
                             " C=[{}]",
                             new Object[] {String.valueOf(mHtDeliver.size())});

            // On timeout every pending entry is discarded with no result write for any of them.
            mHtDeliver.clear();

            return 0;
        }

        if (!"2031".equals(s_res))
        {
            mLogModule.error(
                "[JMS-2100]can't DLV ACK. U=[{}] n_res=[{}] err=[{}] T=[{}]",
                new Object[] {mSession.getId(), s_res, mNet.getErrMsg(),
                String.valueOf(System.currentTimeMillis() - current_time)});

            setStatus(ABNORMAL);

            return -1;
        }

        int result = LMC.convertResultToPast(mModuleType,
                                             String.valueOf(mNet.getInt(
            LMC.RS_RSLT)));
        String desc = mNet.getString(LMC.RS_DESC);
        String cli_key = mNet.getString(LMC.RS_CLI_KEY);

        Map<String, String> net_data = mHtDeliver.get(
            cli_key);

        if (net_data == null)
        {

            Log.getLogx("sys").warn("DeliverAck data don't search SN=[{}]",
                                    new Object[] {cli_key});

            return -2;
        }

        // The entry is removed before any database work, so each key is matched at most once.
        mHtDeliver.remove(cli_key);

        String dstaddr = net_data.get(LMC.RS_DSTADDR);

        String key_for_dup = dstaddr + net_data.get(LMC.RS_MSG);

        String subid = "";

        if (net_data.get(LMC.RS_SUB_ID) != null &&
            net_data.get(LMC.RS_SUB_ID).length() > 0)
        {
            subid = "(" + net_data.get(LMC.RS_SUB_ID) + ")";
        }

        int n_res = -1;

        // Results 0 and 18 both take the success path.
        switch (result)
        {
            case 0: // success
            case 18:

                // Registering the phone-plus-message key here is what makes a later identical
                // request fail the duplicate check in doNormalService.
                ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);

                n_res = updateResultOnSubmitReq(new String[] {cli_key,
                                                mSession.getId()
                }, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);

                // A return of 0 only logs a warning, while a negative return marks the sender
                // ABNORMAL.
                if (n_res == 0)
                {
                    mLogModule.warn("can't update status after sending. " +
                                    "U=[{}{}] K=[{}]",
                                    new Object[] {mSession.getId(), subid, cli_key,
                                    mNet.getString(LMC.RS_REMAIN_CNT)});
                }

                if (n_res < 0)
                {
                    setStatus(ABNORMAL);
                }

                break;

            case 19: // out of count

                mLogModule.info("insufficient count U=[{}{}] K=[{}] R=[{}] C=[{}]",
                                new Object[] {
                                mSession.getId(),
                                subid,
                                cli_key,
                                String.valueOf(result),
                                mNet.getString(LMC.RS_REMAIN_CNT)});

                // Sleeps 5 seconds on the calling thread with no result write. This delays the
                // next read and, in synchronous mode, the next send.
                Util.sleep(5000);

                break;

            default:
                n_res = updateResultOnSubmitReq(new String[] {
                                                cli_key, mSession.getId()
                }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

                mLogModule.warn("E_DESC=[{}]", new Object[] {desc});

                // Any other result code is mapped by the code mapper and written as the failure
                // result, with the NUL telco type.
                n_res = updateResult(new String[] {
                                     ResourceManager.getCodeMapper(mModuleName)
                                            .convert(mClassId,
                        String.valueOf(result)),
                                            Timex.toFormat14(),
                                            ResourceManager.getSchemaConverter(mModuleName).
                                            convertTelcoType(
                    "NUL"),
                                            cli_key},
                                            Sender.UPDATE_RESULT_TYPE.NORMAL);
                if (n_res < 0)
                {
                    setStatus(ABNORMAL);
                }

        }

        // NT is the time from the start of the wait to the connection's last use, and DBT is the
        // database logic's running time.
        mLogModule.info(
            "DAK U=[{}{}] DA=[{}] K=[{}] R=[{}] C=[{}] NT=[{}] DBT=[{}]",
            new Object[] {
            mSession.getId(),
            subid,
            RegularExpression.convertPNFromNumToStar(ConfigInfo.
            IS_LOG_HIDE_PHONENUMBER, dstaddr), cli_key, String.valueOf(result),
            mNet.getString(LMC.RS_REMAIN_CNT),
            String.valueOf(mNet.getLastUsedTime() - current_time),
            String.valueOf(mDBLogic.getRunningTime())});

        return n_res;
    }

    /**
     * Sends ping packet 2020 with count 1 and the current time as yyyyMMddHHmmss. In synchronous
     * mode it waits for a 2021 reply and returns 0, or -1 on a send failure or any other reply. In
     * async mode it returns 0 right after sending, and checkDeliverAck handles the 2021 when it
     * arrives.
     */
    @Override
    public int doPingPong()
    {
        HashMap<String, String> net_data = new HashMap<String, String>();
        net_data.put(LMC.RS_NUM, "1");
        net_data.put(LMC.RS_TIME, new Time("yyyyMMddHHmmss").toFormat());

        if (mNet.Send("2020", net_data) < 0)
        {
            mLogModule.error("[JMS-2002]can't ping. err=[{}]",
                             new Object[] {mNet.getErrMsg()});
            return -1;
        }

        mLogModule.info("PING T=[SEND] U=[{}]", new Object[] {mSession.getId()});

        if (!mIsAsync)
        {
            String s_res = mNet.waitMessage();

            if ("2021".equals(s_res))
            {
                int result = LMC.convertResultToPast(mModuleType,
                    String.valueOf(mNet.getInt(LMC.RS_RSLT)));
                // A non-zero result in the pong is only logged; the ping still returns 0.
                if (result == 0)
                {
                    mLogModule.info("PONG T=[SEND] U=[{}]",
                                    new Object[] {mSession.getId()});
                }
                else
                {
                    mLogModule.info("PONG T=[SEND] U=[{}] R=[{}] D=[{}]",
                                    new Object[] {
                                    mSession.getId(), Integer.valueOf(result),
                                    mNet.getString(LMC.RS_DESC)});
                }
                return 0;
            }
            else
            {

                Log.getLogx("sys").error(
                    "[JMS-2002]can't recv pong. s_res=[{}] err=[{}]",
                    new Object[] {s_res, mNet.getErrMsg()});

                return -1;
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * Reconnects and logs in. It returns 1 on success, -1 if the socket cannot be made or the
     * login packet cannot be sent, -2 if the reply is not 2011, and -30 if its result is not 1000.
     * Each failure sets a reconnection status string first.
     */
    @Override
    public int doAbnormalForPacket()
    {
        // The old ack thread reference and all pending entries are dropped before reconnecting.
        // Entries from the previous connection get no result write.
        if (mDeliverAckThread != null)
        {
            mDeliverAckThread = null;
        }

        mHtDeliver.clear();

        if (!mNet.makeSocket())
        {

            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_SOCKET_MAKE_FAIL");

            Log.getLogx("sys").error("[JMS-2001]can't make socket. err=[{}]",
                                     new Object[] {mNet.getErrMsg()});
            return -1;
        }

        HashMap<String, String> net_data = new HashMap<String, String>();

        net_data.put(LMC.COM_ID, mSession.getId());
        net_data.put(LMC.COM_PW, mSession.getNPwd());
        net_data.put("SESSION_TYPE", "SEND");
        net_data.put("SERVICE_TYPE", "SMS");
        net_data.put("CLIENT_INFO", ConfigInfo.APP_INFO);

        if (mNet.Send("2010", net_data) < 0)
        {

            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_SOCKET_BIND_FAIL");

            Log.getLogx("sys").error(
                "[JMS-2001]can't connect to LGU+ SMS Server with=[{}]. " +
                "err=[{}]",
                new Object[] {mSession, mNet.getErrMsg()});

            return -1;
        }

        String s_res = mNet.waitMessage();
        if (!"2011".equals(s_res))
        {

            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_SOCKET_BIND_FAIL");

            Log.getLogx("sys").error(
                "[JMS-2001]can't connect to LGU+ SMS Server with=[{}]. " +
                "err=[{}]",
                new Object[] {mSession,
                "no bind ack. res=[" + s_res + "] err=[" + mNet.getErrMsg() +
                "]"});

            return -2;
        }

        String code = mNet.getString(LMC.RS_RSLT);
        if (!code.equals("1000"))
        { // SUCCESS

            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_AUTH_FAIL");

            Log.getLogx("sys").error(
                "[JMS-2001]can't auth to LGU+ SMS Server with=[{}]. " +
                "code=[{}] desc=[{}]",
                new Object[] {
                mSession, code, mNet.getString(LMC.RS_DESC)});

            return -30;
        }

        // The read timeout mSocketTimeout is applied only after a successful login.
        mNet.setSoTimeOut(mSocketTimeout);

        // The ack thread starts only after the login reply has been read, so it never consumes the
        // 2011 packet.
        if (mIsAsync)
        {
            startDeliverAckThread();
        }

        Log.getLogx("sys").info(getName() +
                                "=[{}] is connected to LGU+ SMS Server",
                                new Object[] {mSession});

        return 1;
    }
}
