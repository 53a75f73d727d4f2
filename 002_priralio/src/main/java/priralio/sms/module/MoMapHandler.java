/*
 * Turns one mobile-originated message into outgoing SMS rows. handleMO selects the matching MO map
 * rows with the MO data as query parameters. For each row, the alarm path inserts an SMS for each
 * receiver whose day or night window is open, and the auto-reply path answers the MO sender and
 * marks the MO row replied. Column names are fixed defaults unless a query has configured
 * variables in DBLogic.
 */
package priralio.sms.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import priralio.common.db.DBLogic;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.util.TimeChecker;

import bririvio.sql.FieldInfo;
import bririvio.util.Timex;
import bririvio.util.Util;

public class MoMapHandler {
    	
	DBLogic mDBLogic = null;
    public MoMapHandler(DBLogic db_logic) { mDBLogic = db_logic; }
    public int handleMO(HashMap<String, String> mo_data)
    {
        List<HashMap<String, String>> list;
     
        list = mDBLogic.select("select_from_mo_map_table", mo_data);
        // null signals a query error; an empty list returns 0 without inserting anything.
        if (list == null) 
        {
        	Log.getLogx("sys").error("[SM-1003]can't select mo map. err=[{}]", new Object[]{mDBLogic.getErrMsg()});
        	return -1;
        }
        
        // Failures inside the alarm or reply steps are only logged; the loop continues and the
        // returned count is unaffected.
        for (int i=0; i < list.size(); i++) {
            handleAlarm(mo_data, list.get(i));
            handleAutoReply(mo_data, list.get(i));
        }
        
        return list.size();	
    }

    /**
     * Shared by every handleAlarm call, which resets their windows from the current map row.
     */
    TimeChecker mDayTimeChecker   = new TimeChecker();
    TimeChecker mNightTimeChecker = new TimeChecker();
    int handleAlarm(HashMap<String, String> mo_data, HashMap<String, String> map_data) {
        if ("Y".equalsIgnoreCase(map_data.get("ALARM_YN")) == false) return 0;
        
        mDayTimeChecker.setTime(map_data.get("ALARM_DAY_TIME"));
        mNightTimeChecker.setTime(map_data.get("ALARM_NIGHT_TIME"));
        // The day and night checks are independent: when both windows allow the current time, both
        // receiver lists get the message.
        if (mDayTimeChecker.isAllowedTime() == true) {
            handleAlarmAndSendSMS(map_data.get("ALARM_DAY_RECEIVERS"),
                                  map_data.get("ALARM_DAY_SENDER"),
                                  map_data.get("ALARM_MSG") );
        }
        if (mNightTimeChecker.isAllowedTime() ==true) {
            handleAlarmAndSendSMS(map_data.get("ALARM_NIGHT_RECEIVERS"),
                                  map_data.get("ALARM_NIGHT_SENDER"),
                                  map_data.get("ALARM_MSG") );
        }
        return 0;
    }
    int handleAlarmAndSendSMS(String receiver_list, String sender, String msg) {
        // Each comma-separated entry goes through Util.getNumbers and is inserted only when the
        // result has at least 10 characters; insert results are ignored.
        String [] receivers = Util.explode(receiver_list, ",");
		String dstaddr;
        for (int i=0; i < receivers.length; i++) {
            dstaddr = Util.getNumbers(receivers[i]);
			if (dstaddr.length() >= 10) {
            	insertSMS(dstaddr, sender, msg);
			}
        }
        return 0;
    }

    /**
     * A variable's default value wins; otherwise SMSDBField.convertFieldToNum gives an index into
     * param, and -1 leaves it unset. mHtParams must hold a list for query_id, and every index must
     * fall within param.
     */
    void setDataFromVariable(String query_id, HashMap<String, String> data, String [] param)
    {
    	FieldInfo variable;
        ArrayList<FieldInfo> variables;
		
        variables = mDBLogic.mHtParams.get(query_id);
        for (int i = 0; i < variables.size(); i++) 
        {
            variable = variables.get(i);
            if (variable.getDefaultValue() != null) 
            {
            	 data.put(variable.getName(), variable.getDefaultValue());
            }
            else if (variable.getName() != null && SMSDBField.convertFieldToNum(query_id,variable.getName()) != -1) 
            {
            	data.put(variable.getName(), param[SMSDBField.convertFieldToNum(query_id,variable.getName())]);
            }
        }
    }
    int insertSMS(String dstaddr, String sender, String msg) {
        HashMap<String, String> data   = new HashMap<String, String>();
        
        int    n_res = 0;
        data.clear();
        String query_id = "insert_into_sms_table";
        
        // param: send date, send status "0", message type "0", phone, callback, message; the
        // query's variables map from the send status on, as for the Sender's alarm insert.
        String[] param = {Timex.toFormat14(), "0", "0", dstaddr, sender, msg};
        
        if (mDBLogic.mHtVariables.get(query_id) == null) 
        {
            data.put(SMSDBField.TR_SENDDATE, param[0]);
            data.put(SMSDBField.TR_SENDSTAT, param[1]);
            data.put(SMSDBField.TR_MSGTYPE, param[2]);
            data.put(SMSDBField.TR_PHONE, param[3]);
            data.put(SMSDBField.TR_CALLBACK, param[4]);
            data.put(SMSDBField.TR_MSG, param[5]);
        }
        else 
        {
        	// Dropping the send date shifts the array so index 0 is the send status: {"0", "0",
        	// dstaddr, sender, msg}.
        	setDataFromVariable(query_id, data, Arrays.copyOfRange(param, 1, param.length));
        }
        
        n_res = mDBLogic.update(query_id, data);
        if( n_res < 0 )
        {
        	Log.getLogx("sys").error("[SM-1003]can't insert SMS. data=[{}] err=[{}]", new Object[]{data, mDBLogic.getErrMsg()});
        }
        // A failed insert is logged with its data; the method returns 0 either way.
        return 0;
    }
    int handleAutoReply(HashMap<String, String> mo_data, HashMap<String, String> map_data) {
        // Rows are skipped unless AUTO_REPLAY_YN is Y, ignoring case.
        if ("Y".equalsIgnoreCase(map_data.get("AUTO_REPLAY_YN")) == false) return 0;
        
        HashMap<String, String> data   = new HashMap<String, String>();
        int    n_res = 0;
        // The reply goes to the MO sender with the MO number as callback; with configured
        // variables, those mo_data keys are the names at positions 3 and 2 of
        // insert_into_mo_table's variables, else MO_SENDER and MO_NUMBER.
        String msg   = map_data.get("AUTO_REPLAY_MSG");
        
        // AUTO REPLY
        n_res = insertSMS(mo_data.get(mDBLogic.mHtVariables.get("insert_into_mo_table") == null? "MO_SENDER" : mDBLogic.mHtVariables.get("insert_into_mo_table").get(3).getName()),
                              mo_data.get(mDBLogic.mHtVariables.get("insert_into_mo_table") == null? "MO_NUMBER" :  mDBLogic.mHtVariables.get("insert_into_mo_table").get(2).getName()), msg);
        if (n_res < 0) {
        	Log.getLogx("sys").error("[SM-1003]can't auto reply.", new Object[0]);
            return -1;
        }
        
        // CHANGE REPLY
        String query_id = "update_on_mo_table";
        // Marks the MO row replied with status "1", reply time and text, keyed by the MO serial,
        // whose key comes from position 6 when variables are configured.
        if (mDBLogic.mHtVariables.get(query_id) == null) 
        {
        	data.put("MO_STATUS", "1");
            data.put("MO_REPLY_DATE", Timex.toFormat14());
            data.put("MO_REPLY_MSG", msg);
            data.put("MO_SN", mo_data.get("MO_SN"));
        }
        else 
        {
            setDataFromVariable(query_id, data, 
            		  new String[] {"1", Timex.toFormat14(), msg, mo_data.get(mDBLogic.mHtVariables.get("insert_into_mo_table") == null? "MO_SN" : mDBLogic.mHtVariables.get("insert_into_mo_table").get(6).getName())} );
        }
        // An update failure is only logged; the reply has already been inserted.
        n_res = mDBLogic.update(query_id, data);
        if (n_res < 0) 
        {
        	Log.getLogx("sys").error("[SM-1003]can't reply info. err=[{}]", new Object[]{mDBLogic.getErrMsg()});
        }
      
        return 0;
    }

}
