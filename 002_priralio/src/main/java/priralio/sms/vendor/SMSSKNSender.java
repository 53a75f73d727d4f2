/*
 * Submits queued SMS rows for one session over a vendor packet connection and records each
 * submission's outcome. doNormalService builds a positional field array from the DB row. Rows that
 * have timed out, have no digits in the number, have an empty message or repeat a phone plus
 * message are rejected with a failure result. Otherwise the row is stored in mHtDeliver under its
 * key and sent. checkDeliverAck reads the acknowledgement, matches it to the stored row, registers
 * successes with the duplicate checker and updates the database. Without async mode it runs right
 * after each send; with async mode, doAbnormalForPacket starts a deliver-ack thread after login.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.ArrayList;
import java.util.Map;

import priralio.common.api.skn.SKNSMSField;
import priralio.common.api.skn.SKNSMSPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import bririvio.sql.FieldInfo;
import bririvio.util.Timex;
import bririvio.util.Util;

public class SMSSKNSender extends Sender {

    // 접속 정보
    SKNSMSPacket mNet = null;

    public SMSSKNSender(SessionBean session, int module_type) {
        super(session, module_type);

        // 공급사 식별자
        mClassId = "SKN";

        mNet = new SKNSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));

        setStatus(PREPARATION);
    }

    // 최근 사용 시간 확인
    public long getLastUsedTime() {
        return mNet.getLastUsedTime();
    }

    public boolean isConnected() {
        return mNet.isConnected();
    }

    // 접속 종료
    @Override
    public void close() {
        mNet.close();
    }

    @Override
    public void preparation() {
    }

    @Override
    public void doNormalService(Map<String, String> db_data) {
        int n_res = 0;

        // Rejected rows never reach the network, so their telco value is the converter's mapping
        // of "NUL".
        String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
        String[] data = null;

        // DB 에서 가져온 결과
        // msg key, send date, phone, msg, type, user id, callback

        String query_id = "select_data_to_send";
        // With a configured parameter list, each slot takes the parameter's default value if set,
        // otherwise the row value under its name, otherwise it stays null. Later code indexes the
        // array by position, so the list must keep the fallback order.
        if (mDBLogic.mHtVariables.get(query_id) != null) {
            ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);
            data = new String[variables.size()];
            for (int i = 0; i < variables.size(); i++) {
                FieldInfo variable = variables.get(i);
                if (variable.getDefaultValue() != null) {
                    data[i] = variable.getDefaultValue();
                }
                else if (variable.getName() != null) {
                    data[i] = db_data.get(variable.getName());
                }
            }
        }
        else {
            data = new String[] {
                db_data.get(SMSDBField.TR_NUM),
                db_data.get(SMSDBField.TR_SENDDATE),
                db_data.get(SMSDBField.TR_PHONE),
                db_data.get(SMSDBField.TR_MSG),
                db_data.get(SMSDBField.TR_MSGTYPE),
                db_data.get(SMSDBField.TR_ID),
                db_data.get(SMSDBField.TR_CALLBACK)
            };
        }

        // 암호화 복원 처리
        if (data[2] != null && data[2].length() > 15) {
            // Phone values longer than 15 characters are treated as encrypted and decrypted in
            // place, and shorter ones are used as stored.
            data[2] = SHEncAriaEmail.decrypt(data[2]);
        }

        // Each rejection marks the submit FAIL and then writes a final result with a mapped vendor
        // code and the current time. A negative DB result moves the module to ABNORMAL.
        if( isSubmitTimeout(data[1]) ){
            mLogModule.warn("old req time. K=[{}] RT=[{}]", data[0], data[1]);
            n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
            if( n_res < 0 )       setStatus(ABNORMAL);
            return;
        }

        // Only digits are kept, so a value with no digits becomes empty and is rejected below.
        String receiver = Util.getNumbers(data[2]);

        if( receiver == null || receiver.length() == 0 ){
            mLogModule.warn("invalid phone number K=[{}] DA=[{}]",data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
            n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
            if( n_res < 0 )   setStatus(ABNORMAL);
            return;
        }

        if( data[3] == null || data[3].trim().length() == 0 ){
            mLogModule.warn("message is null. K=[{}] M=[{}]",data[0], data[3]);
            n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
            if( n_res < 0 )   setStatus(ABNORMAL);
            return;
        }

        // The key uses the untrimmed message. checkDeliverAck registers it only after a successful
        // ack, so only delivered pairs block later sends.
        String key_for_dup = data[2]+data[3];
        if( ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup) ){
            mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DUP=[{}]", data[0], key_for_dup);
            n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
            return;
        }

        // Trailing whitespace is stripped only from the text that is sent.
        String rmsg = Util.rtrim(data[3]);
        mLastDeliverPutTime = System.currentTimeMillis();
        // The row is stored before SubmitReq so that an ack, possibly read by the async thread,
        // can find it. It is removed again if the send fails.
        mHtDeliver.put(data[0], db_data);

        long current_time = System.currentTimeMillis();

        // Message type "1" is sent as "URL" and any other type as "SEND".
        n_res = mNet.SubmitReq(receiver, rmsg, data[6], data[0], (data[4].equals("1") ? "URL" : "SEND"));
        if( n_res < 0 ){
            mHtDeliver.remove(data[0]);
            Log.getLogx("sys").error("[SV-2002]can't SubmitReq. err=[{}]", mNet.getErrMsg());
            setStatus(ABNORMAL);
            return;
        }

        // The user id is shown in parentheses in the log, so "abc" becomes "(abc)", and the suffix
        // is empty when the id is missing.
        String subid = (data[5] != null && data[5].length() > 0 ) ? "("+data[5]+")" : "";

        mLogModule.info("DLV U=[{}{}] DA=[{}] K=[{}] T=[{}]",
                mSession.getId(), subid,
                RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0], mNet.getLastUsedTime()-current_time);

        // In synchronous mode every send blocks until its ack is read.
        if( !mIsAsync ){
            if( checkDeliverAck() < 0 ){
                Log.getLogx("sys").warn("checkDeliverAck return error");
            }
        }

    }

    @Override
    public int checkDeliverAck() {
        int n_res = 0;
        long current_time = System.currentTimeMillis();
        // Returns -1 for a PONG or a failed read, 0 for a timeout, -2 for an ack with an unknown
        // key, and otherwise the DB update result.
        String s_res = mNet.waitMessage();

        if( "PONG".equals(s_res) ){
            mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
            return -1;
        }
        else if( "400".equals(s_res) ){
            // A timeout drops every pending row, so acks that arrive later for those keys take the
            // -2 path.
            mLogModule.error("[SV-2004]Socket Timeout. Remove DLV Data  C=[{}]", String.valueOf(mHtDeliver.size()));
            mHtDeliver.clear();
            return 0;
        }
        else if( !"ACK".equals(s_res) ){
            mLogModule.error("[SV-2002]can't DLV ACK. U=[{}] s_res=[{}] err=[{}] T=[{}]", mSession.getId(), s_res, mNet.getErrMsg(), String.valueOf(System.currentTimeMillis()-current_time));
            setStatus(ABNORMAL);
            return -1;
        }

        String sn = mNet.getString(SKNSMSField.KEY);
        String code = mNet.getString(SKNSMSField.CODE);
        String data = mNet.getString(SKNSMSField.DATA);

        int ncode = Util.atoi(code);

        // The ack key must equal the message key used in mHtDeliver.put in doNormalService.
        Map<String, String> db_data = mHtDeliver.get(sn);
        if( db_data == null ){
            Log.getLogx("sys").warn("DeliverAck data don't search SN=[{}]", sn);
            return -2;
        }

        mHtDeliver.remove(sn);

        // The phone is decrypted with the same over-15-character rule so the key matches the one
        // checked before sending.
        String phone_for_dup = db_data.get(SMSDBField.TR_PHONE);
        if (phone_for_dup != null && phone_for_dup.length() > 15) {
            phone_for_dup = SHEncAriaEmail.decrypt(phone_for_dup);
        }
        String key_for_dup = phone_for_dup + db_data.get(SMSDBField.TR_MSG);
        String subid = (db_data.get(SMSDBField.TR_ID) != null && db_data.get(SMSDBField.TR_ID).length() > 0 ) ? "("+db_data.get(SMSDBField.TR_ID)+")" : "";

        switch(ncode){
            // Codes 100 and 5201 are both handled as success.
            case 100:
            case 5201:
                ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);
                n_res = updateResultOnSubmitReq(new String[] {sn, mSession.getId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
                // Zero updated rows is only logged, while a negative result sets ABNORMAL.
                if( n_res == 0 ){
                    mLogModule.warn("can't update status after sending. U=[{}{}] K=[{}]", mSession.getId(), subid, sn);
                }
                if( n_res < 0 )   setStatus(ABNORMAL);
                break;

            case 4104:      // 포인트 부족
                // Only the key is passed for RETRY, and no final result is written.
                n_res = updateResultOnSubmitReq(new String[] {sn}, UPDATE_SUBMIT_TYPE.RETRY);
                mLogModule.info("insufficient count U=[{}{}] DA=[{}] K=[{}] R=[{}]",
                        mSession.getId(), subid,
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(SMSDBField.TR_PHONE)),
                        sn, code);
                if( n_res < 0 )   setStatus(ABNORMAL);

                // The 5-second sleep blocks the calling thread before the next send or ack read.
                Util.sleep(5000);
                break;

            default:
                // Any other code is a final failure, with the vendor code converted by the
                // module's code mapper.
                n_res = updateResultOnSubmitReq(new String[] {sn, mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
                n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), sn}, UPDATE_RESULT_TYPE.NORMAL);
                if( n_res < 0 )   setStatus(ABNORMAL);
                break;
        }

        mLogModule.info("DAK U=[{}{}] DA=[{}] K=[{}] R=[{}] D=[{}] NT=[{}] DBT=[{}]",
                        mSession.getId(), subid,
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(SMSDBField.TR_PHONE)),
                        sn, code, data, String.valueOf(mNet.getLastUsedTime()-current_time), String.valueOf(mDBLogic.getRunningTime()));

        return n_res;
    }

    @Override
    public int doPingPong() {
        boolean b_res = false;

        b_res = mNet.Ping("PING");
        if( !b_res ){
            Log.getLogx("sys").error("[SV-2003]can't ping. err=[{}]", mNet.getErrMsg());
            return -1;
        }
        mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());

        // In async mode the reply is not read here; checkDeliverAck logs a PONG when it reads one.
        if( !mIsAsync ){
            String s_res = mNet.waitMessage();
            if( "PONG".equals(s_res) ){
                mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
                return 0;
            }
            Log.getLogx("sys").error("[SV-2002]can't recv pong. s_res=[{}] err=[{}]", s_res, mNet.getErrMsg());
            return -1;
        }

        return 0;
    }

    @Override
    public int doAbnormalForPacket(){
        // Pending rows from the old connection are cleared, so their acks cannot be matched after
        // reconnecting.
        if( mDeliverAckThread != null ){
            mDeliverAckThread = null;
        }
        mHtDeliver.clear();

        if( !mNet.makeSocket() ){
            // The reconnection manager records whether socket creation or login failed.
            ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
            Log.getLogx("sys").error("[SV-2001]can't make socket. err=[{}]", mNet.getErrMsg());
            return -1;
        }

        String rVersion = "SMGP/2.0.5";
        String isRptLine = "N";

        int n_res = mNet.Auth(mSession.getId(), mSession.getNPwd(), isRptLine, rVersion);
        if( n_res < 0  ){
            ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
            Log.getLogx("sys").error("[SV-2001]can't connect to SKN SMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
            return -1;
        }

        // The read timeout comes from mSocketTimeout instead of a fixed value.
        mNet.setSoTimeOut(mSocketTimeout);

        // The ack thread is started only after login has succeeded.
        if( mIsAsync )        startDeliverAckThread();

        Log.getLogx("sys").info( getName()+"=[{}] is connected to SKN SMS Server", mSession);

        return 1;
    }
}
