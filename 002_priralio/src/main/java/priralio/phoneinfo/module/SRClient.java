/*
 * Runs one client session to the PI server as a small state machine. The constructor sets
 * PREPARATION, doPreparation reads the timeouts and moves to ABNORMAL, and doAbnormal rebuilds the
 * DB statements and the socket login before registering the session with the distributor and
 * moving to NORMAL. In NORMAL, doNormal pops a row from the send queue and submits it as packet
 * type 2, then waits for one incoming packet: a submit ack (3), a report (4 or 6), a pong (100) or
 * an idle timeout. Only one submit is outstanding at a time, because mCanSend turns false after a
 * submit and true again when its ack is stored. Results from acks and reports go through
 * updateResult, either straight into the database or, in batch mode, as encoded records on file
 * queues, and mParams is one scratch map that every step reuses in turn.
 */
package priralio.phoneinfo.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.db.field.PIDBField;
import priralio.common.log.Log;
import priralio.common.module.DlvUpdater;
import priralio.common.module.SendQueueHolder;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.phoneinfo.api.PIField;
import priralio.phoneinfo.api.PIPacket;

import bririvio.queue.FileQue;
import bririvio.queue.Que;
import bririvio.queue.Record;
import bririvio.queue.RecordSchemaMaker;
import bririvio.route.Counter;
import bririvio.sql.FieldInfo;
import bririvio.template.Statex;
import bririvio.util.SpeedGun;
import bririvio.util.Timex;
import bririvio.util.Util;

public class SRClient extends Statex implements Runnable, SendQueueHolder {

	/**
	 * Gate for the one-at-a-time submit window: cleared after a successful submit, set again when
	 * the type 3 ack is handled and whenever doAbnormal runs, so a lost ack stops new pops until
	 * the session reconnects.
	 */
	boolean mCanSend = true;
	/**
	 * Submit timeout in milliseconds, derived from the minute setting; 0 makes isSubmitTimeout
	 * always return false.
	 */
	long mSubmitTimeout = 0;
	/**
	 * Idle threshold in milliseconds that decides when procRcv pings; a negative setting is
	 * replaced by 5000.
	 */
	int mSocketTimeout = 0;
	SessionBean mSession = null;
	/**
	 * Shared scratch map: it holds the popped row, then the submit packet fields, then the update
	 * fields written by updateResult, and every send converts it to a Hashtable.
	 */
	Map<String, String> mParams = new HashMap<String, String>();
	PIPacket mNet = null;
	DBLogic mDBLogic = null;
	/**
	 * Reusable record built from the ad-dbque schema; in batch mode updateResult encodes each
	 * update into it before pushing its bytes.
	 */
	Record mRecord = null;
	Que<HashMap<String, String>> mSendQue = null;
	/**
	 * In batch mode DLV-type updates are pushed here and RPT-type updates to mRptQue.
	 */
	FileQue mDlvQue = null;
	FileQue mRptQue = null;
	SpeedGun sg = new SpeedGun();
	/**
	 * Class key handed to the code mapper to translate raw result codes, and part of the send
	 * queue lookup.
	 */
	String mClassID = "LGU";

	/**
	 * Looks up the DB logic, send queue and file queues, and builds the packet channel from the
	 * session's IP and port; the socket itself is opened later by makeSocket in
	 * doAbnormalForPacket.
	 */
	public SRClient(SessionBean a_session) {
		mSession = a_session;

		mDBLogic = DBLogicFactory.getDBLogic(2);
		mSendQue = ResourceManager.getMTQue("send", "pi", mClassID);
		mDlvQue = ResourceManager.getFileQueDB(DlvUpdater.class.getSimpleName(), "pi");
		mRptQue = ResourceManager.getFileQueDB(DlvUpdater.class.getSimpleName(), "pi");
		mRecord = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR + "/conf/" + "pi" + "/ad-dbque.schema"));
		mNet = new PIPacket(a_session.getIp(), Util.atoi(a_session.getPort()));

		setName("PI" + this.getClass().getSimpleName());
		Log.getLogx("sys").info("{}=[{}] starts." , getName(), mSession);
		setStatus(PREPARATION);
	}

	public void run() {
		this.startStatex();
	}

	/** The Collector hands rows to this session's queue. */
	public int addSendQueue(HashMap<String, String> data) {
		return mSendQue.push(data);
	}

	public int countSendQueue() {
		return mSendQue.count();
	}

	/**
	 * True whenever mParams refers to a map, including the empty one left by an idle timeout or an
	 * update; false only after a pop in doNormal found no row and nothing since has recreated the
	 * map.
	 */
	public boolean isSending() {
		if (mParams != null)
			return true;

		return false;
	}

	public void doPreparation() {
		// Minutes to milliseconds, e.g. 3 becomes 180000; a negative value stops the session,
		// while 0 is accepted and turns the submit timeout check off.
		mSubmitTimeout = ConfigInfo.PI_SUBMIT_TIMEOUT_MINUTE * 60000;
		if (mSubmitTimeout < 0) {
			Log.getLogx("sys").error("[E-3002]pi.submit_timeout.minute is invalid.");
			setStatus(REQUEST_STOP);
			return;
		}

		mSocketTimeout = ConfigInfo.PI_SOCKET_TIMEOUT;
		if (mSocketTimeout < 0) {
			mSocketTimeout = 5000;
			Log.getLogx("sys").warn("[E-3002]pi.socket.timeout is under 0. new timeout value = [{}]",mSocketTimeout);
		}
		// Moves to ABNORMAL rather than NORMAL so that the first DB and socket setup is done by
		// doAbnormal.
		setStatus(ABNORMAL);
	}

	public void doNormal() {
		int n_res = 0;

		if (mCanSend) {
			// Pops only while no submit awaits its ack; a null pop leaves mParams null and skips
			// the send below.
			mParams = (Map<String, String>) mSendQue.pop();
		}

		if ((mCanSend) && (mParams != null)) {
			n_res = sendDeliver();
			if (n_res < 0)
				setStatus(ABNORMAL);
		}

		// Runs on every pass, even without a send, so acks, reports and idle pings are serviced
		// while the queue is empty or an ack is pending.
		n_res = procRcv();
		if (n_res < 0)
			setStatus(ABNORMAL);
	}

	/**
	 * Builds [key, phone] from the popped row, either through the bound variables of
	 * select_data_to_send, where a variable's default value wins over the row value of its name,
	 * or from TR_NUM and TR_PHONE. Slot 0 becomes the serial number and slot 1 the destination, so
	 * a variable list needs at least two entries.
	 */
	int sendDeliver() {
		int n_res = 0;

        String[] data = null;
        String query_id = "select_data_to_send";

		if(mDBLogic.mHtVariables.get(query_id) != null){
			ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);

			data = new String[variables.size()];

			for (int i = 0; i < variables.size(); i++) {
				FieldInfo variable = variables.get(i);
				if( variable.getDefaultValue() != null){
					data[i] = variable.getDefaultValue();
				}else if( variable.getName() != null){
					data[i] = mParams.get(variable.getName());
				}
			}
		}else{
			data = new String[] { mParams.get(PIDBField.TR_NUM),mParams.get(PIDBField.TR_PHONE) };
		}
		String key_for_dup = data[1];
		// A phone registered after a result 18 is not submitted again. The row is closed with
		// mapped code 99 in the DLV layout [code, date, send status, key], so the stored send
		// status is 2 with no result date. With mCanSend still true, the next pass pops another
		// row.
		if (ResourceManager.getDupChecker("pi").containsKey(key_for_dup)) {
			Log.getLogx("pi").warn("can't send. bsc same message(phone number) K=[{}] DA=[{}]",data[0],
									RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			String[] ss = new String[4];
			ss[0] = ResourceManager.getCodeMapper("pi").convert(mClassID, "99");
			ss[2] = "2";
			ss[3] = data[0];

			n_res = updateResult(ss);
			if (n_res < 0) {
				return n_res;
			}
			return 0;
		}

        // The row map doubles as the submit body: TID, login ID, destination and serial number are
        // added beside the row's own fields, and all of it goes out as packet type 2.
        mParams.put(PIField.TID, "2");
        mParams.put(PIField.ID, mSession.getId());
        mParams.put(PIField.DSTADDR, data[1]);
        mParams.put(PIField.SN, data[0]);

        long current_time = System.currentTimeMillis();
        boolean b_res = mNet.send(2, convertToHashtable(mParams));
		// On a failed send the row is marked for retry with the same map, and the session drops to
		// ABNORMAL so that doAbnormal reconnects.
		if (!b_res) {
			Log.getLogx("sys").error("[E-2003]can't send. DA=[{}] err=[{}]",
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), mNet.getErrMsg());
			n_res = mDBLogic.update("update_on_submitres_to_retry", mParams);
			setStatus(ABNORMAL);
			return -1;
		}
		mCanSend = false;
		// T is the time from just before the send to the channel's last-used time.
		Log.getLogx("pi").info("DLV U=[{}] DA=[{}] K=[{}] T=[{}]", mSession.getId(), 
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),data[0],
                (mNet.getLastUsedTime()-current_time));

		return 0;
	}

	/**
	 * Waits for one packet and dispatches on what waitMessage returns: -100 for a read idle, 3 for
	 * a submit ack, 4 or 6 for a report, 100 for a pong. Anything else, errors included, returns
	 * -1 so that doNormal moves to ABNORMAL.
	 */
	int procRcv() {
        long current_time = System.currentTimeMillis();
		int n_res = mNet.waitMessage();

		switch (n_res) {
		case -100: // read idle(socket timeout)
			if (mParams == null)
				mParams = new HashMap<String, String>();
			mParams.clear();

			// db check connection first.
			if (((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 5000L) && (!mDBLogic.checkConnection())) {
				Log.getLogx("sys").error("[E-1001]can't check db connection. err=[{}]", mDBLogic.getErrMsg());
				// The DB check runs only after more than 5000 ms of DB inactivity; a failed check
				// returns -1 so that the DB and the socket are both rebuilt.
				return -1;
			}

			// Pings only when the channel has been unused for more than the socket timeout minus
			// 2000 ms, e.g. 3000 ms at a 5000 ms timeout; a failed ping is not treated as an error
			// here.
			if (((System.currentTimeMillis() - mNet.getLastUsedTime()) > (mSocketTimeout - 2000))
					&& (mNet.send(100, convertToHashtable(mParams))))
				Log.getLogx("pi").info("PING T=[RECV] U=[{}]", mSession.getId());

			break;
		case 3:
			n_res = doNormalDeliver();
			if (n_res < 0)
				return -1;
			// The gate reopens only after the ack's result is stored; a failed update returns
			// before this, leaving mCanSend false until doAbnormal resets it.
			mCanSend = true;
			Log.getLogx("pi").info("DAK U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(),
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mNet.getString(PIField.DSTADDR)), 
					String.valueOf(mNet.getInt(PIField.SN)),mNet.getInt(PIField.RESULT),
					(mNet.getLastUsedTime()-current_time));
			break;
		case 4:
		case 6:
            // Report failures produce no state change; they are answered to the server with ack
            // result 1.
            doNormalReport();
            break;
		case 100:
			Log.getLogx("pi").info("PONG T[RECV] U=[{}]", mSession.getId());
			break;
		default:
			Log.getLogx("sys").warn("can't read. n_res=[{}] err=[{}]", n_res, mNet.getErrMsg());
			return -1;
		}

		return 0;
	}

	/**
	 * Hashtable refuses null keys and values, so a map holding any null, such as a row that lacks
	 * TR_PHONE, makes putAll throw; the warning is then logged and null is returned instead of a
	 * table.
	 */
	Hashtable<String, String> convertToHashtable(Map<String, String> mapData)
	{
		Hashtable<String, String> MapToTable = new Hashtable<String, String>();
		try
		{
		    
		    MapToTable.putAll(mapData);
		    return MapToTable;
		}
		catch(Exception e)
		{
			Log.getLogx("sys").warn("can't read data. err=[{}]", e.getMessage());
			return null;
		}
		
	}

    /**
     * Reads the result, destination and serial number from the last received ack and stores the
     * mapped result in the DLV layout [code, 14-digit time, send status 1, serial]. The named
     * cases differ only in the raw code looked up and in logging, and any other result is looked
     * up by its plain decimal text, e.g. 7 becomes "7". Returns -1 only when updateResult fails.
     */
    int doNormalDeliver() {
        int result = mNet.getInt(PIField.RESULT);
        String dstaddr = mNet.getString(PIField.DSTADDR);
        String tr_num = String.valueOf(mNet.getInt(PIField.SN));

        String[] data = null;
        int n_res = 0;

        switch (result) {
        case 0:
            data = new String[] { ResourceManager.getCodeMapper("pi").convert(mClassID, "00"), Timex.toFormat14(), "1", tr_num };
            n_res = updateResult(data);
            if (n_res < 0) {
                return -1;
            }
            return 0;
        case 1:
            data = new String[] { ResourceManager.getCodeMapper("pi").convert(mClassID, "01"), Timex.toFormat14(), "1",tr_num };
            n_res = updateResult(data);
            if (n_res < 0) {
                return -1;
            }
            break;

        case 18:
            // Registering the destination makes sendDeliver close later rows for this phone with
            // code 99 instead of submitting them.
            ResourceManager.getDupChecker("pi").reg(dstaddr);
            data = new String[] { ResourceManager.getCodeMapper("pi").convert(mClassID, "18"), Timex.toFormat14(),"1", tr_num };
            n_res = updateResult(data);

            if (n_res == 0) {
                Log.getLogx("pi").warn("can't update status after sending. K=[{}]", tr_num);
            }

            if (n_res < 0) {
                return -1;
            }
            break;
        case 20:
            Log.getLogx("pi").info("unknown error U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(), 
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
						tr_num,result);
            data = new String[] { ResourceManager.getCodeMapper("pi").convert(mClassID, "20"), Timex.toFormat14(),"1", tr_num };
            n_res = updateResult(data);
            if (n_res < 0) {
                return -1;
            }
            break;
        case 22:
            Log.getLogx("pi").info("phone number is wrong (not exist) U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(),
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
                        tr_num, result);
            data = new String[] { ResourceManager.getCodeMapper("pi").convert(mClassID, "22"), Timex.toFormat14(),"1", tr_num };
            n_res = updateResult(data);
            if (n_res < 0) {
                return -1;
            }
            break;
        default:
            data = new String[] { ResourceManager.getCodeMapper("pi").convert(mClassID, String.valueOf(result)), Timex.toFormat14(),"1", tr_num };
            n_res = updateResult(data);
            if (n_res < 0) {
                return -1;
            }
            break;
        }
        return 0;
    }

	void doNormalReport() {
		int result = mNet.getInt(PIField.RESULT);
		String dstaddr = mNet.getString(PIField.DSTADDR);
		String sn = String.valueOf(mNet.getInt(PIField.SN));

        String telco = mNet.getString(PIField.TEL);
        String model = mNet.getString(PIField.MODEL);
        String mms = mNet.getString(PIField.MMS_YN);
        String lcdsize = mNet.getString(PIField.SIZE);
        String smart = mNet.getString(PIField.SMART_YN);
        String delivertime = Timex.toFormat14(System.currentTimeMillis());

		Log.getLogx("pi").info("RPT U=[{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(), 
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
						sn,result);

		String code = "";
        // Pads single-digit results to the two-digit raw codes used for lookup: 7 becomes "07",
        // while 12 stays "12".
        if (result < 10) {
            code = "0" + result;
        } else {
            code = String.valueOf(result);
        }
        code = ResourceManager.getCodeMapper("pi").convert(mClassID, code);
        telco = ResourceManager.getSchemaConverter("pi").convertTelcoType(telco);

        // The 9-slot order that updateResult expects, with "2" as the send status for a report.
        String[] data = new String[] { "2", code, delivertime, telco, model, lcdsize, mms, smart, sn };
		String ack_result = "";
        // Any non-negative count, zero included, is acknowledged with 0; only a failed update is
        // acknowledged with 1.
        int n_res = updateResult(data);
		if ( n_res < 0) {
			ack_result = "1";
			Log.getLogx("sys").error("[E-1003]can't update result. U=[{}] K=[{}] DA=[{}] err=[{}]", mSession.getId(), sn,
									 RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
                                     mDBLogic.getErrMsg());
		} else {
            if (n_res == 0){
                Log.getLogx("pi").warn("update count is 0 U=[{}] K=[{}] DA=[{}]", mSession.getId(), sn,
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr));
            }
			ack_result = "0";
		}

		// updateResult has refilled mParams with the update fields, so the report ack goes out
		// with those fields plus RESULT; the logged T is the DB logic's running time.
		ReportAck(ack_result);
		Log.getLogx("pi").info("RAK U=[{}] DA=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(),
								RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
								sn,ack_result,mDBLogic.getRunningTime());
	}

	/**
	 * Sends packet type 7 with the current contents of mParams plus RESULT; a failed send is only
	 * logged and does not change the session status.
	 */
	void ReportAck(String result) {
		mParams.put(PIField.RESULT, result);
		boolean b_res = mNet.send(7, convertToHashtable(mParams));
		if (!b_res) {
			Log.getLogx("sys").error("[E-2003]can't RPT ACK. err=[{}]", mNet.getErrMsg());
			return;
		}

	}

	/**
	 * For each bound variable of the query, a default value is used as it is; otherwise PIDBField
	 * maps the name to a slot of param, and names that map to -1 are left out. Each mapped slot
	 * must fit in param, which holds 9 entries when called from updateResult.
	 */
	void setDataFromVariable(String query_id, Map<String, String> data, String[] param){
		
		ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);

		for (int i = 0; i < variables.size(); i++) {
			FieldInfo variable = variables.get(i);
			if( variable.getDefaultValue() != null){
				data.put(variable.getName(), variable.getDefaultValue());
			}else if( variable.getName() != null){
				if(PIDBField.convertFieldToNum(query_id, variable.getName()) != (-1)){
					data.put(variable.getName(), param[PIDBField.convertFieldToNum(query_id, variable.getName())]);
				}
			}
		}
	}
	
    /**
     * Takes a 4-slot DLV array [code, date, send status, key] or a 9-slot RPT array [send status,
     * code, date, telco, model, LCD size, MMS, smart, key] and rearranges the first into the
     * second, e.g. [C, D, 1, K] becomes [1, C, D, null, null, null, null, null, K]. Any other
     * length is treated as RPT. Returns the update count or the queue push result, negative on
     * failure.
     */
    int updateResult(String[] param) {
        String query_id = "update_result";

        String type = "RPT";
        if (param.length == 4) {
            param = new String[] { param[2], param[0], param[1], null, null, null, null, null, param[3] };
            type = "DLV";
        }

        // mParams is cleared and refilled here, so the popped send row is lost after this call.
        // Callers must not read send fields from mParams afterwards. It is null when the last pop
        // found no row, e.g. on the report of the last row sent.
        if (mParams == null)
            mParams = new HashMap<String, String>();
        mParams.clear();

        // Without bound variables the slots map one to one onto the PIDBField columns; with them,
        // setDataFromVariable picks slots by field name.
        if(mDBLogic.mHtVariables.get(query_id) == null){
            mParams.put(PIDBField.TR_SENDSTAT, param[0]);
            mParams.put(PIDBField.TR_RSLTSTAT, param[1]);
            mParams.put(PIDBField.TR_RSLTDATE, param[2]);
            mParams.put(PIDBField.TR_NET, param[3]);
            mParams.put(PIDBField.TR_MODEL, param[4]);
            mParams.put(PIDBField.TR_LCDSIZE, param[5]);
            mParams.put(PIDBField.TR_MMS, param[6]);
            mParams.put(PIDBField.TR_SMART, param[7]);
            mParams.put(PIDBField.TR_NUM, param[8]);
        }else{
            setDataFromVariable(query_id, mParams, param);
        }

        int n_res = 0;
        if(ConfigInfo.IS_PI_DBUPDATE_BATCH) { // DBUpdate 배치 처리
            // SQL_ID is encoded into the record along with the data, and the type chosen above
            // decides which file queue receives it.
            mParams.put("SQL_ID", query_id);
            mRecord.encode(mParams);
            if (type.equals("DLV")) {
                n_res = mDlvQue.push(mRecord.bytes());
                if (n_res < 0) {
                    Log.getLogx("dlv_updater").info("DlvQue push fail Data=[{}], Err=[{}].", mRecord.getInt(PIDBField.TR_NUM), mDlvQue.getErrMsg());
                }
            } else if (type.equals("RPT")) {
                n_res = mRptQue.push(mRecord.bytes());
                if (n_res < 0) {
                    Log.getLogx("rpt_updater").info("RptQue push fail Data=[{}], Err=[{}].", mRecord.getInt(PIDBField.TR_NUM), mRptQue.getErrMsg());
                }
            } else {
                Log.getLogx("sys").error("[E-1100]Unknown batch type");
            }
        } else { // 배치 사용 안함, 일반 실시간 처리
            n_res = mDBLogic.update(query_id, mParams);
            // A zero count logs every param slot for checking and returns 0, which every caller
            // here treats as a non-failure.
            if (n_res == 0) {// ad_que table check
                Log.getLogx("sys").warn("update count is 0. D=[{}]", query_id);

                for (int i = 0; i < param.length; i++) {
                    Log.getLogx("sys").warn("Data : [{}]", param[i]);
                }
                return n_res;
            } else if ( n_res < 0 ) {
                Log.getLogx("sys").error("[E-1003]update fail. ecode=[{}] err=[{}]", mDBLogic.getErrCode(),mDBLogic.getErrMsg());
            }
        }
        return n_res;
    }

	/**
	 * Removes the session from the distributor so that no rows are routed to it while down, closes
	 * the socket and DB, and waits the reconnection manager's delay before rebuilding. The DB step
	 * must return a positive value before the socket login is tried. NORMAL needs the two results
	 * to add up to at least 2, e.g. 1 from the DB and 1 from the login; otherwise the status stays
	 * ABNORMAL.
	 */
	public void doAbnormal() {
		int n_res = 0;
		int reconnectionTime = 0;

		// Reopens the submit gate so that a row whose ack was lost does not block sending after
		// reconnection.
		mCanSend = true;
		ResourceManager.getDistributor("pi").delete(mSession.getId());
		mNet.close();
		mDBLogic.clearAllStatements();
		mDBLogic.close();
		
		reconnectionTime = ResourceManager.getReconnectionManager("pi").getConnectionTime();
		Util.sleep(reconnectionTime);
		
		n_res += doAbnormalForDB();
		
		if( n_res > 0)
			n_res += doAbnormalForPacket();
		else
			mNet.close();
		

		// DB + Packet 연결일 뿐
		if (n_res >= 2) {
			// The Collector routes rows only to sessions with a counter, as for every Sender.
			ResourceManager.getDistributor("pi").add(new Counter(mSession.getId(), mSession.getSendRatio()));
			Log.getLogx("sys").info(getName() + "=[{}] is ready to execute.", mSession.getId());
			setStatus(NORMAL);
		}
	}
	
	/**
	 * reqtime is a 14-digit time string; with a 3-minute setting (180000 ms), a request older than
	 * 180000 ms counts as timed out.
	 */
	boolean isSubmitTimeout(String reqtime) {
        if (mSubmitTimeout == 0) {
            return false;
        }
		
		long time = Timex.toMillis14(reqtime);
		if ((System.currentTimeMillis() - time) > mSubmitTimeout)
			return true;
		return false;
	}
	
	int doAbnormalForDB(){
		return mDBLogic.initializeStatement(true);
	}

	/**
	 * Sends packet type 100 with RESULT 1 after clearing mParams; unlike the idle ping in procRcv,
	 * a failed send here returns -1.
	 */
	int doPingPong() {
		if (mParams == null)
			mParams = new HashMap<String, String>();
		mParams.clear();
		mParams.put(PIField.RESULT, "1");

		boolean b_res = false;

		b_res = mNet.send(100, convertToHashtable(mParams));

		if (b_res)
			Log.getLogx("pi").info("PING T=[SEND] U=[{}]", mSession.getId());
		else {
			Log.getLogx("sys").error("[E-2003]can't ping. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		return 0;
	}
	
	/**
	 * Opens the socket and logs in with packet type 0, carrying the ID, password and current time
	 * as TID, then requires a type 1 reply whose RESULT is 0. Each failure records a reconnection
	 * status (socket make, bind or auth failure) and returns -1. Success sets a 5000 ms socket
	 * timeout and returns 1, the value that doAbnormal adds to the DB result.
	 */
	int doAbnormalForPacket(){
		if (!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			Log.getLogx("sys").error("[E-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		if (mParams == null)
			mParams = new HashMap<String, String>();
		mParams.clear();
		mParams.put(PIField.ID, mSession.getId());
		mParams.put(PIField.PWD, mSession.getNPwd());
		mParams.put(PIField.TID, String.valueOf(System.currentTimeMillis()));

		boolean b_res = mNet.send(0, convertToHashtable(mParams));
		if (!b_res) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_SOCKET_BIND_FAIL");
			Log.getLogx("sys").error("[E-2001]can't connect to LGU+ PI Server with=[{}]. err=[{}]", mSession,mNet.getErrMsg());
			return -1;
		}

		int n_res = mNet.waitMessage();
		if (1 != n_res) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_SOCKET_BIND_FAIL");
			Log.getLogx("sys").error("[E-2001]can't connect to LGU+ PI Server with=[{}]. err=[{}]", 
					mSession,"no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}

		int code = mNet.getInt(PIField.RESULT);
		if (code != 0) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_AUTH_FAIL");
			Log.getLogx("sys").error("[E-2001]can't auth to LGU+ PI Server with=[{}]. code=[{}] desc=[{}]", mSession,code,
					ResourceManager.getResultDescriptor("pi").getDescription(n_res, code));
			return -1;
		}
		
		mNet.setSoTimeOut(5000);
		Log.getLogx("sys").info(getName() + "=[{}] is connected to LGU+ PI Server", mSession);
		return 1;	
	}
}
