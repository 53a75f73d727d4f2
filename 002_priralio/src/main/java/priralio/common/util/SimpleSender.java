/*
 * Sends one SMS or MMS end to end. It writes the message into the module's table, reads back the
 * next row queued for sending, submits that row over a socket session opened from session.xml,
 * waits for the reply and records the outcome through update queries. The module type given to the
 * constructor picks the SMS or MMS path in both connect and send, so connect must run first to
 * fill mHtNet with authenticated sessions. Send uses the session whose key starts with "LGU", and
 * the DBLogic built in the constructor runs every query, with its variable tables deciding whether
 * values are mapped by configured fields or by a fixed default order. disconnect closes the
 * sessions, the Xroshot client and the database.
 */
package priralio.common.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.api.skn.SKNMMSPacket;
import priralio.common.api.skn.SKNSMSPacket;
import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.ResultDescriptor;
import priralio.js.common.protocol.inner.LMC;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import bririvio.config.YConf;
import bririvio.net.Net;
import bririvio.net.packet.YPacket;
import bririvio.sql.FieldInfo;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class SimpleSender {
	/**
	 * Chooses between the update_result and update_result_not_to_finish queries in updateResult.
	 */
	protected enum UPDATE_RESULT_TYPE {
		NORMAL, NOT_TO_FINISH
	}; 
	
	/**
	 * Chooses the query used by updateResultOnSubmitReq: SUCCESS keeps update_on_submitres, while
	 * FAIL and RETRY switch to the _fail and _to_retry variants.
	 */
	protected enum UPDATE_SUBMIT_TYPE {
		SUCCESS, FAIL, RETRY	
	}; 
	
	/**
	 * Loaded from ResourceManager after the DB step of the constructor; connectLGUMMS uses the MMS
	 * one to describe a failed bind code. Both stay null when DB initialization fails, because the
	 * constructor returns before loading them.
	 */
	public ResultDescriptor 	mSMSResultDescriptor = null;
	public ResultDescriptor 	mMMSResultDescriptor = null;
	
	/**
	 * 0 selects the SMS path and 1 the MMS path in connect and send; any other value makes both
	 * return -1. The constructor always overwrites this default.
	 */
	int 	mModuleType = 6;
	String 	mModuleName = "";
	
	/**
	 * Null unless the constructor was asked to check the DB; every insert, select and update in
	 * the send paths goes through it.
	 */
	public DBLogic	mDBLogic = null;  
	/**
	 * Set only by connectXroshot and never put in mHtNet, so the send paths don't use it;
	 * disconnect closes it.
	 */
	XroshotPacket	mMas = null;
	
	/**
	 * Open sessions keyed by class id followed by login id, e.g. "LGU" with "user01" gives
	 * "LGUuser01"; filled by the connect helpers and read by sendSMS and sendMMS.
	 */
	Hashtable<String, Net> 	mHtNet = new Hashtable<String, Net>();
	
	/**
	 * Shared request buffer for the LGU SMS bind and the JS bind; each user clears it first so
	 * fields from an earlier bind don't carry into the next.
	 */
	Map<String, String>		mNetData = new HashMap<String, String>();
	
	/**
	 * Resolves the module name that appears in query ids and resource lookups (e.g.
	 * insert_into_<name>_table), then, when is_check_db is set, prepares the DB statements.
	 */
	public SimpleSender(int module_type, boolean is_check_db) {
		this.mModuleType = module_type; 
		this.mModuleName = ModuleDef.convertTypeToName(this.mModuleType);
		
		if ( is_check_db ){
			
			this.mDBLogic = DBLogicFactory.getDBLogic(this.mModuleType);
			
			int n_res = mDBLogic.initializeStatement(false, false, null);
			
			// On a negative init result the constructor returns before launchResultDescriptor, so
			// both descriptors remain null.
			if(n_res < 0){
			    System.out.println("db iniialize fail.");
			    return;
			}
		}
		
		this.launchResultDescriptor();
	}
	
	private void launchResultDescriptor() {
		this.mSMSResultDescriptor = ResourceManager.getResultDescriptor("sms");
		this.mMMSResultDescriptor = ResourceManager.getResultDescriptor("mms");
	}
	
	/**
	 * Opens sessions for the configured module and returns the result of the last session
	 * attempted, or -1 for an unsupported module type.
	 */
	public int connect() {
	    int n_res = -1;
	    if ( this.mModuleType == 0 ){
	        n_res = this.CheckupConnection("sms");
	    }else if ( 1 == this.mModuleType ) {
	        n_res = this.CheckupConnection("mms");
	    }
	    
        return n_res;    
    }
	
	/**
	 * Closes in order: the Xroshot client, every stored session, then the DB only if its
	 * connection is still valid. An exception from any close is printed and skips the closes after
	 * it.
	 */
	public void disconnect() {
	    try {
	    	if ( this.mMas != null ){
	    		this.mMas.close();
	    	}
	    
	    	Enumeration<String>	keys = this.mHtNet.keys();
	    	while(keys.hasMoreElements()){
	    		String 	key = keys.nextElement();
	    		Net		net = this.mHtNet.get(key);
	    		net.close();
	    	}
	    	
	    	if ( this.mDBLogic != null && this.mDBLogic.isValidConnection() ){
	    	    this.mDBLogic.close();
	    	}
	    	
	    	return;
	    } catch ( Exception e ) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Call after connect. It dispatches on module type and returns -1 for types other than 0 and
	 * 1.
	 */
	public int send(String phone, String callback, String msg) {
	    int n_res = -1;
	    if ( this.mModuleType == 0 ){
	        n_res = this.sendSMS(phone, callback, msg);
	    }else if ( 1 == this.mModuleType ) {
	        n_res = this.sendMMS(phone, callback, msg);
	    }
	    return n_res;
	}

	
	
	/**
	 * Inserts the message cut by Util.cutString to 80, selects the queued rows, submits only the
	 * first one, waits for the reply and maps its result code to a DB update. Returns -1 on a
	 * select, session, send or reply failure, otherwise the count from the last update call.
	 */
	private int sendSMS(String phone, String callback, String msg ) {	
			
		// Its return value is not checked; if the insert is refused, the select below can still
		// pick up a row that was already queued.
		insertMessageToDB(phone,callback,  Util.cutString(msg, 80));
    	
	    
	    List<HashMap<String, String>> 	list = this.select();
	    if ( list == null || list.size() == 0 ) {
	    	return -1;
	    }
	
	    String[]	data = null;
	    
	    String		query_id = "select_data_to_send";
	    // Only the first selected row is used here; any others stay queued for a later send.
	    Map<String, String>		db_data = list.get(0);
        // With variables configured for the select query, data is filled in parameter order and a
        // field's default value wins over the row value. Otherwise the fixed order below applies.
        // Later code reads data by position: 0 key, 2 phone, 3 text, 4 type, 5 sub id, 6 callback.
        if (this.mDBLogic.mHtVariables.get(query_id) != null) {
        	ArrayList<FieldInfo> variables = this.mDBLogic.mHtParams.get(query_id);
        	data = new String[variables.size()];
            for (int i = 0; i < variables.size(); i++) {
                FieldInfo variable = variables.get(i);
                if (variable.getDefaultValue() != null) {
                	data[i] = variable.getDefaultValue();
                } else if (variable.getName() != null) {
                	data[i] = db_data.get(variable.getName());
                } 
            }
        } else{
        	data = new String[]{
        			 db_data.get(SMSDBField.TR_NUM)	
        			,db_data.get(SMSDBField.TR_SENDDATE)
        			,db_data.get(SMSDBField.TR_PHONE)
        			,db_data.get(SMSDBField.TR_MSG)
        			,db_data.get(SMSDBField.TR_MSGTYPE)
        			,db_data.get(SMSDBField.TR_ID)
        			,db_data.get(SMSDBField.TR_CALLBACK)
        	};
        }
    	
        String 		orgaddr = data[6];
        String 		sn = data[0];
    	// Under the ARREO schema the 14-character head of the TR_NUM value travels in ORGADDR and
    	// the rest as SN. For "ABCDEFGHIJKLMN000123", bytes 18 to 31 of a 32-byte zero-filled
    	// buffer hold "ABCDEFGHIJKLMN" and sn becomes "000123". The value must have at least 14
    	// characters, or substring throws.
    	if ( ConfigInfo.IS_SMS_SCHEMA_ARREO ){
			byte[]	tr_num_buff = data[0].substring(0, 14).getBytes();
			byte[]	ret_buff = new byte[32];
			System.arraycopy(tr_num_buff, 0, ret_buff, 18, tr_num_buff.length);
			orgaddr = new String(ret_buff);
			
			sn = data[0].substring(14, data[0].length());
        }
    
		HashMap<String, String>		net_data = new HashMap<String, String>();
		net_data.clear();
		
		// TID is sent empty and night blocking off. ORGADDR is the padded buffer under ARREO and
		// the callback otherwise.
		net_data.put(LGUSMS.TID, "");
		net_data.put(LGUSMS.SUBID, data[5]);
		net_data.put(LGUSMS.MSGTYPE, data[4]);
		net_data.put(LGUSMS.NIGHTBLOCK, "0");
		net_data.put(LGUSMS.NIGHTLIFETIME, "0");
		net_data.put(LGUSMS.ORGADDR, orgaddr);
		net_data.put(LGUSMS.DSTADDR, data[2]);
		net_data.put(LGUSMS.CALLBACK, data[6]);
		net_data.put(LGUSMS.TEXT, data[3]);
		net_data.put(LGUSMS.SN, sn);
		
		long	current_time = System.currentTimeMillis();
		String		id = "";
		LGUSMSPacket 	net = null;
		// Picks the session whose key starts with "LGU"; when several match, the last one
		// enumerated wins, and Hashtable enumeration order is not defined. id is the key with
		// "LGU" removed, e.g. "LGUuser01" gives "user01".
		Enumeration<String>	keys = this.mHtNet.keys();
		while(keys.hasMoreElements()){
			String 	key = keys.nextElement();
			if ( key.startsWith("LGU")){
				net = (LGUSMSPacket) this.mHtNet.get(key);
				id = key.replace("LGU", "");
			}
		}
		
		if ( net == null ){
			System.out.println("net is null");
			return -1;
		}
		
		// Sends message type 12 and then expects reply type 13; any other reply type returns -1
		// without touching the DB.
		boolean b_res = net.send(12, net_data);
		if ( b_res == false ){
			Util.llog("can't send. DA=[{}] K=[{}] err=[{}] T=[{}]", new Object[]{
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]),
					data[0], net.getErrMsg(), System.currentTimeMillis() - current_time});
			return -1;
		}
		
		// The sub id appears in brackets in the log only when it is non-empty, e.g. id "user01"
		// with sub id "7" logs "user01(7)".
		String 	subid = data[5] != null && data[5].length() > 0 ? "(" + data[5] + ")" : "";
		Util.llog("DLV U=[{}{}] DA=[{}] K=[{}] T=[{}]", new Object[]{
				id, subid,
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0],
				net.getLastUsedTime() - current_time});
		
		current_time = System.currentTimeMillis();
		int n_res = net.waitMessage();
		if ( 13 != n_res ){
			Util.llog("can't DLV ACK. U=[{}] n_res=[{}] err=[{}] T=[{}]", new Object[]{
				id, n_res+"", net.getErrMsg(), System.currentTimeMillis()-current_time+""});
			return -1;
		}
		
		sn = net.getString(LGUSMS.SN);
		int n_result = net.getInt(LGUSMS.RESULT);
		// Under ARREO the returned SN is zero-padded to six digits and rejoined with the last 14
		// characters of the echoed ORGADDR, which rebuilds the key that was sent. E.g. SN "123"
		// with an ORGADDR ending in "ABCDEFGHIJKLMN" gives "ABCDEFGHIJKLMN000123". Otherwise the
		// SN alone is the key.
		if ( ConfigInfo.IS_SMS_SCHEMA_ARREO ){
			sn = String.format("%06d", Util.atoi(sn));
		}
		String tr_num = sn;
		if ( ConfigInfo.IS_SMS_SCHEMA_ARREO ){
			orgaddr = net.getString(LGUSMS.ORGADDR, true);
			tr_num = String.format("%s%06d", orgaddr.substring(orgaddr.length()-14), Util.atoi(sn));
		}
		
		subid = net_data.get(LGUSMS.SUBID)!=null&&net_data.get(LGUSMS.SUBID).length() > 0 ? "(" + net_data.get(LGUSMS.SUBID) + ")" : "";
		Util.llog("DAK U=[{}{}] DA=[{}] K=[{}] R=[{}] T=[{}]", new Object[]{
				id, subid,
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)), tr_num, String.valueOf(n_result),
				String.valueOf(net.getLastUsedTime() - current_time)});
							

		// Results 0x00 and 0x12 mark the row sent. 0x13 passes it to the retry query and pauses 5
		// seconds. Any other code marks it failed and records that code mapped through the "LGU"
		// code mapper, the current time and the telco value converted from "NUL".
		switch( n_result ) {
		case 0x00:
		case 0x12:
			n_res = updateResultOnSubmitReq(new String[]{ tr_num, id }, UPDATE_SUBMIT_TYPE.SUCCESS);
			if ( n_res == 0 ) {
				Util.llog("can't update status after sending. U=[{}{}] K=[{}]", new Object[]{
					id, subid, tr_num});
			}
			break;
    	case 0x13:
			// The retry query receives only the key, while the success and fail queries also
			// receive the session id.
			n_res = updateResultOnSubmitReq(new String[]{ tr_num }, UPDATE_SUBMIT_TYPE.RETRY);

			Util.llog("insufficient count U=[{}{}] DA=[{}] K=[{}] R=[{}]", new Object[]{
				id, subid, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)),tr_num, String.valueOf(n_result)});
			Util.sleep(5000);
			break;
		default:
			n_res = updateResultOnSubmitReq(new String[]{ tr_num, id }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(this.mModuleName).convert("LGU", n_result+""),
					Timex.toFormat14(),
					ResourceManager.getSchemaConverter(this.mModuleName).convertTelcoType("NUL"),
					tr_num
			}, UPDATE_RESULT_TYPE.NORMAL);

			break;
		}
		
		return n_res;
	}

	
	/**
	 * Builds attachments from FILE_CNT and the FILE_PATH1..FILE_PATHn columns, e.g. FILE_CNT "2"
	 * reads FILE_PATH1 and FILE_PATH2. Returns null when the count is negative or any file can't
	 * be fetched or found, and sendMMS records that as failure code 9007; a count of 0 yields no
	 * file attachments.
	 */
	private ArrayList<Attach> makeAttachList(Map<String, String> params, String msg, String text_type ) {
		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT));
		
		if ( file_cnt < 0 ){
			Log.getLogx("sys").warn("FILE_CNT=[{}] is invalid", new Object[]{params.get(MMSDBField.FILE_CNT)});
			return null;
		}
		
		String	filename = null;
		String	fieldname = null;
		Attach  attch = null;
		ArrayList<Attach>	list = new ArrayList<Attach>();
				
		ImageDownloader 	imageDownloader = new ImageDownloader();
		String FIELD_FILE_PREFIX = "FILE_PATH";
		
		for ( int i = 0; i < file_cnt; i++ ){
			fieldname = FIELD_FILE_PREFIX + (i+1);
			filename = params.get(fieldname);
			if( filename.toUpperCase().indexOf("HTTP://") > -1 || filename.toUpperCase().indexOf("HTTPS://") > -1 ) {
				try {
					URL url = new URL(filename);
					filename = imageDownloader.downloadFromUrl(url, params.get(MMSDBField.MSGKEY), i+"");
					if ( filename == null || Filex.getSize(filename) < 0 ){
						Util.llog("can't save URL Image[{}] err=[{}]", new Object[]{filename, imageDownloader.getErrMsg()});
						return null;
					}
					Util.llog("URL Image Downloaded. IMG[{}] FN[{}]", new Object[]{url, filename});
				} catch (Exception e) {
					Util.llog("can't init URL[{}] err=[{}]", new Object[]{filename, e.getMessage() + imageDownloader.getErrMsg()});
					return null;
				}
			} else {
				filename = ConfigInfo.MMS_FILE_PATH + filename;
				if ( !Filex.isFile(filename)) {
					Log.getLogx("sys").warn("invalid file. field=[{}] filename=[{}]", new Object[]{fieldname, filename});
					return null;
				}
			}
			
			attch = new Attach();
			attch.setAttachFileName(filename);

			// Names longer than 20 bytes are replaced with media_<index>.<extension>, e.g. a
			// 26-byte name ending in .jpg at index 0 becomes "media_0.jpg". The byte length
			// follows the platform default charset.
			if ( attch.getAttachName().getBytes().length > 20 ){
				String	chagne_filename = "media_" + i + "." + Filex.getExtension(attch.getAttachName());
				
				Util.llog("K=[{}] FN=[{}] CFN=[{}]", new Object[]{
						params.get(MMSDBField.MSGKEY), attch.getAttachName(), chagne_filename});
				attch.setAttachName(chagne_filename);
			}
			
			if ( attch != null ){
				list.add(attch);
			}
		}
		
		// Text over 2000 bytes is carried as an extra stream attachment, typed "H" when text_type
		// is "c" and "T" otherwise.
		if ( msg.getBytes().length > 2000){
			attch = new Attach();
			attch.setAttachStream(msg.getBytes());
			
			if(text_type.equals("c")) {
				attch.setAttachType("H");
			} else {
				attch.setAttachType("T");
			}

			if ( attch != null ){
				list.add(attch);
			}
		}
		
		return list;
	}

	/**
	 * Applies only to DB type "1". The first space-separated token is taken as the URL and the
	 * rest as the body; the body is HTML-escaped unless it already contains <br>, then joined with
	 * <BR> to MMS_URL_TAG with ${URL} replaced. E.g. "LINK a & b" with tag "<a>${URL}</a>" gives
	 * "a &amp; b<BR><a>LINK</a>". The text is returned unchanged for another type, when it has no
	 * space or when the tag is empty.
	 */
	private String checkUrlTypeAndMakeMessageAndTextType( String text_type_in_db, String msg ){
		
		if( !"1".equals(text_type_in_db) ) {
			return msg;
		}
		
		int pos = msg.indexOf(" "); 
		if( pos < 0 ) {
			return msg;
		}
		
		String url = msg.substring(0, pos); 
		String message = msg.substring(pos + 1);
	
		if( message.toLowerCase().indexOf("<br>") < 0) {
			// & must be escaped first, because escaping it later would turn the &lt; and &gt; just
			// produced into &amp;lt; and &amp;gt;.
			message = message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");	
			message = message.replaceAll("\"", "&quot;");
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			// CRLF is folded to LF first so that each line break yields one <BR> instead of two.
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}
		
		String urlMessage = ConfigInfo.MMS_URL_TAG; 
		if( urlMessage == null || urlMessage.length() < 1) { 
			Util.llog("mms.url.tag value error.");
			return msg;
		}
	
		msg = message + "<BR>" + urlMessage.replaceAll("\\$\\{URL\\}", url);

		return msg;
	}
	
	
	/**
	 * Inserts the message cut to 2000, takes the first queued row and checks it before submitting.
	 * A bad type, a receiver with fewer than 10 digits or unusable attachments marks the row
	 * failed with code 9008, 9002 or 9007 and returns that update's count without sending. Returns
	 * -1 when there is no row or session, or when the submit or its reply fails.
	 */
	private int sendMMS(String phone, String callback, String msg ) {
		
		insertMessageToDB(phone,callback,  Util.cutString(msg, 2000));
		
		
		int n_res = 0;
			
	    List<HashMap<String, String>> 	list = this.select();
	    if ( list == null || list.size() == 0 ) {
	    	return -1;
	    }
	    
	    
	    String[]	data = null;
	    // Telco value recorded with every result update made by this method.
	    String		telco = ResourceManager.getSchemaConverter(this.mModuleName).convertTelcoType("NUL");
	    
	    String		query_id = "select_data_to_send";
	    Map<String, String>		db_data = list.get(0);

        // Same mapping as in sendSMS; the code below reads data by position: 0 key, 1 phone, 3
        // text, 4 type, 5 sub id, 6 callback.
        if (this.mDBLogic.mHtVariables.get(query_id) != null) {
			ArrayList<FieldInfo> variables = this.mDBLogic.mHtParams.get(query_id);
			data = new String[variables.size()];
            for (int i = 0; i < variables.size(); i++) {
                FieldInfo variable = variables.get(i);
                if (variable.getDefaultValue() != null) {
                    data[i] = variable.getDefaultValue();
                } else if (variable.getName() != null) {
	                data[i] = db_data.get(variable.getName());
	            }
	        }
        } else{
        	data = new String[]{
        		db_data.get(MMSDBField.MSGKEY),
              	db_data.get(MMSDBField.PHONE),
              	db_data.get(MMSDBField.REQDATE),
              	db_data.get(MMSDBField.MSG),
              	db_data.get(MMSDBField.TYPE),
              	db_data.get(MMSDBField.ID),
              	db_data.get(MMSDBField.CALLBACK)
        	};
        }
        
        String		id = "";
		LGUMMSPacket	net = null;
		
		Enumeration<String>	keys = this.mHtNet.keys();
		while(keys.hasMoreElements()){
			String 	key = keys.nextElement();
			if ( key.startsWith("LGU")){
				net = (LGUMMSPacket) this.mHtNet.get(key);
				id = key.replace("LGU", "");
			}
		}
		
		if ( net == null ){
			System.out.println("net is null");
			return -1;
		}
        
	
		// When MMS_USE_TEXTFILE is "y" and MSG_FILE names an existing file, the file's text
		// replaces the message column.
		if ( "y".equals(ConfigInfo.MMS_USE_TEXTFILE) ) {
		    String		file = db_data.get(MMSDBField.MSG_FILE);
		    if ( file != null && Filex.isFile(file) ){
		        data[3] = Filex.getText(file);
		    }
		}
		
		if ( data[3] == null ){
            data[3] = "";
        }
		
		// The type comes from the converted DB type and the text length, which is measured before
		// the URL rewrite below.
		String		text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(this.mModuleName).convertMsgType(data[4]) , data[3].length());
		
		if ( text_type == null ){
			Log.getLogx("sys").warn("invalid msg type. K=[{}] DA=[{}] T=[{}]", new Object[]{
					data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), data[4]});
			
			// A failure before any submit passes an attachment count of "0" with the row key and
			// session id.
			n_res = updateResultOnSubmitReq(new String[]{ "0", data[0], id }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(this.mModuleName).convert("LGU", "9008"),
					Timex.toFormat14(),
					telco,
					data[0]
				}, UPDATE_RESULT_TYPE.NORMAL);
			
			return n_res;
		}

		data[3] = checkUrlTypeAndMakeMessageAndTextType( data[4], data[3] );
		
		// The receiver is the digits of the PHONE column; e.g. "010-123" gives "010123", and with
		// fewer than 10 digits the row fails.
		String 	receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		if ( receiver == null || receiver.length() < 10 ){
			Log.getLogx("sys").warn("invalid K=[{}] DA=[{}]", new Object[]{
					data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)});
			
			n_res = updateResultOnSubmitReq(new String[]{ "0", data[0], id }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(this.mModuleName).convert("LGU", "9002"),
					Timex.toFormat14(),
					telco,
					data[0]
				}, UPDATE_RESULT_TYPE.NORMAL);
			
			return n_res;
		}
 
		ArrayList<MMSRcv>	rcv_list = new ArrayList<MMSRcv>();
		rcv_list.add(new MMSRcv(receiver, db_data.get(MMSDBField.CALLBACK)));
		
		ContentTypeMaker 	contentTypeMaker = new ContentTypeMaker();
		// A missing content.map is only logged; contentType below may then return null, which
		// fails the row with 9007.
		if ( contentTypeMaker.reload(ConfigInfo.HOME_DIR + "/conf/content.map") == false ){
			Log.getLogx("sys").warn("can't read content.map. err=[{}]", new Object[]{contentTypeMaker.getErrMsg()});
		}
		
		ArrayList<Attach>	attach_list = makeAttachList(db_data, data[3], text_type);
		if ( attach_list == null ){
			n_res = updateResultOnSubmitReq(new String[]{ "0", data[0], id }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(this.mModuleName).convert("LGU", "9007"),
					Timex.toFormat14(),
					telco,
					data[0]
				}, UPDATE_RESULT_TYPE.NORMAL);
			
			return n_res;
		}
		
		String content_type = contentTypeMaker.contentType(data[3].length(), attach_list);
		if ( content_type == null ){
			Util.llog("invalid content extension K=[{}] DA=[{}] err=[{}]", new Object[]{
					data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), contentTypeMaker.getErrMsg()});
			
			// At this point the count passed on failure is the real number of attachments.
			n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), data[0], id}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(this.mModuleName).convert("LGU", "9007"),
					Timex.toFormat14(),
					telco,
					data[0]
			}, UPDATE_RESULT_TYPE.NORMAL);
			
			return n_res;
		}
		
		String	rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		
		// For type "e" no body text is sent; trailing blanks are trimmed from both subject and
		// body.
		String	rmsg = Util.rtrim(text_type.equals("e")?"":data[3]);
		rmsg.length();
		
		long current_time = System.currentTimeMillis();
		
		// The submit uses the row's key, sub id and callback from data; a negative result returns
		// -1 and leaves the row unchanged.
		n_res = net.SubmitReq(data[0], "1", text_type, content_type, data[5], rsubject, rmsg, data[6], rcv_list, attach_list);
		if ( n_res < 0 ){
			Log.getLogx("sys").error("[CU-2002]can't SubmitReq. err=[{}] T=[{}]", new Object[]{net.getErrMsg(), System.currentTimeMillis()-current_time});
			return -1;
		}
	
		String 	subid = data[5] != null && data[5].length() > 0 ? "(" + data[5] + ")" : "";
		Util.llog("DLV U=[{}{}] K=[{}] DA=[{}] T=[{}]", new Object[]{
				id, subid, 
				data[0], 
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
				net.getLastUsedTime() - current_time});
		
	
		current_time = System.currentTimeMillis();
		// Only reply "d" counts. Its Code field decides the update, and its MsgSeq supplies the
		// key used for that update.
		String s_res = net.waitMessage();
		if ( !"d".equals(s_res) ){
			Util.llog("can't receive SubmitRes. U=[{}] s_res=[{}] err=[{}] T=[{}]", new Object[]{
				id, s_res, net.getErrMsg(), System.currentTimeMillis()-current_time+""});
			return -1;
		}
		
	
		int n_code = Util.atoi(net.getString(LGUMMSField.Code));
		String code = n_code + "";
		String msgkey = net.getString(LGUMMSField.MsgSeq);
	
		
		Util.llog(db_data.get(MMSDBField.ETC1));	
		subid = db_data.get(MMSDBField.ID) != null && db_data.get(MMSDBField.ID).length() > 0 ? "(" + db_data.get(MMSDBField.ID) + ")" : "";
		Util.llog("DAK U=[{}{}] K=[{}] DA=[{}] R=[{}] T=[{}]", new Object[]{
				id, subid,
				msgkey,
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE)),
				code,
				String.valueOf(net.getLastUsedTime() - current_time)});
	
		// 1000 marks the row sent. 4104 passes the key to the retry query and pauses 5 seconds.
		// 5201 records only the result, through the not-to-finish query, with no submit update.
		// Any other code marks the row failed and records the mapped code.
		switch( n_code ) {		

		case 1000:
			n_res = updateResultOnSubmitReq(new String[]{ String.valueOf(attach_list.size()), msgkey, id }, UPDATE_SUBMIT_TYPE.SUCCESS);
	    		if ( n_res == 0 ) {	        			
	      			Util.llog("can't update status after sending. U[{}] K=[{}] DA=[{}]", new Object[]{
	      					id, msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE))});
	  			
	    		}
	    		break;
	    		
	    case 4104:
	    	n_res = updateResultOnSubmitReq(new String[]{ msgkey }, UPDATE_SUBMIT_TYPE.RETRY);
	    	Util.llog("insufficeint count U=[{}{}] K=[{}] DA=[{}] R=[{}]", new Object[]{
	    			id, subid, msgkey, 
	    			RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE)),code});
	    	Util.sleep(5000);
	    	break;
	    
	    case 5201:
	    	n_res = updateResult(new String[]{
	    			ResourceManager.getCodeMapper(this.mModuleName).convert("LGU", code),
					Timex.toFormat14(),
					telco,
					msgkey
				}, UPDATE_RESULT_TYPE.NOT_TO_FINISH);
	    	
	    	break;
	    	
	    default:
	    	n_res = updateResultOnSubmitReq(new String[]{ String.valueOf(attach_list.size()), msgkey, id }, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[]{
	    			ResourceManager.getCodeMapper(this.mModuleName).convert("LGU", code),
					Timex.toFormat14(),
					telco,
					msgkey
				}, UPDATE_RESULT_TYPE.NORMAL);
	    	break;
		}
		
		return n_res;
	}


	/**
	 * Reads this module's sessions from conf/session.xml and skips any without id or password.
	 * Each remaining session is opened by JS binding when IS_AGENT_USE_JS is set, or by class id
	 * otherwise. The return value is that of the last session tried, so a later success hides an
	 * earlier failure; it is -1 when the file can't be read or no session qualifies.
	 */
	private int CheckupConnection(String module_name) {
		int n_res = -1;
		
		Hashtable<String, SessionBean>	ht_session = XmlFileReader.getSession(ConfigInfo.HOME_DIR + "/conf/session.xml", module_name.toUpperCase());
		if ( ht_session != null ){
			Enumeration<String>	keys = ht_session.keys();
			while(keys.hasMoreElements()){
				String 		key = keys.nextElement();
				SessionBean	session = ht_session.get(key);
				if ( session.getId() == null || session.getNPwd() == null ){
					continue;
				}
				
				if ( ConfigInfo.IS_AGENT_USE_JS ){
					n_res = this.CheckupJSConnection(session,module_name);
				}else{
					if ( "sms".equals(module_name)){
						n_res = this.CheckupSMSConnection(session);
					}
					if ( "mms".equals(module_name)){
						n_res = this.CheckupMMSConnection(session);
					}
				}
			}
		}else{
			Util.llog("don't read session.xml.");
		}

		return n_res;
	}
	
	/**
	 * Binds with request "2010" carrying id, password, session type and service type. Success
	 * needs reply "2011" and result "1000"; the packet is then stored under class id plus id.
	 */
	public int CheckupJSConnection(SessionBean session, String module_name) {
		YPacket		net = new YPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		
		if (net.makeSocket() == false){
			System.out.println("can't make socket. err=" + net.getErrMsg());
			return -1;
		}
		
		this.mNetData.clear();
		this.mNetData.put(LMC.COM_ID, session.getId());
		this.mNetData.put(LMC.COM_PW, session.getNPwd());
		this.mNetData.put("SESSION_TYPE", "SEND");
		this.mNetData.put("SERVICE_TYPE", module_name);
		this.mNetData.put("CLIENT_INFO", ConfigInfo.APP_INFO);
		
		if ( net.Send("2010", this.mNetData) < 0 ){
			System.out.println("can't connect to LGU+ " + module_name + " Server with=[" + session + "]. err=[" + net.getErrMsg() + "]");
			return -1;
		}

		String	s_res = net.waitMessage();
		if ( "2011".equals(s_res) == false ){
			System.out.println("can't connect to LGU+ " + module_name + " Server with=[" + session + "]. err=[" + net.getErrMsg() + "]");
			return -1;
		}
		
		String	code = net.getString(LMC.RS_RSLT);
		if ( !code.equals("1000") ){
			System.out.println("can't auth to LGU+ " + module_name + " Server with=[" + session + "]. " + "code=[" + code + "] err=[" + net.getString(LMC.RS_DESC) + "]");
			return -1;
		}
	
		System.out.println( "[" + session.getId() + "] is successfully connected to LGU+ " + module_name + " Server");
		((Hashtable) this.mHtNet).put(session.getClassId() + session.getId(), net);
		return 0;
	}
	
	/**
	 * Dispatches on class id; an unknown class id is printed and yields -1.
	 */
	private int CheckupSMSConnection(SessionBean session) {
		int n_res = -1;
		
		if ( "LGU".equals(session.getClassId()) ){
			n_res = this.connectLGUSMS(session);
		}else if ( "SKN".equals(session.getClassId()) ){
			n_res = this.connectSKNSMS(session);
		}else if ( "Xroshot".equals(session.getClassId()) ) {
			n_res = this.connectXroshot(session);
		}else{
			System.out.println("Unknown classid " + session.getClassId());
		}
		
		return n_res;
	}
	
	/**
	 * Same dispatch as the SMS variant, using the MMS packet classes.
	 */
	private int CheckupMMSConnection(SessionBean session) {
		int n_res = -1;
		
		if ( "LGU".equals(session.getClassId()) ){
			n_res = this.connectLGUMMS(session);
		}else if ( "SKN".equals(session.getClassId()) ){
			n_res = this.connectSKNMMS(session);
		}else if ( "Xroshot".equals(session.getClassId()) ) {
			n_res = this.connectXroshot(session);
		}else{
			System.out.println("Unknown classid " + session.getClassId());
		}
		
		return n_res;
	}

	/**
	 * Binds with BindReq; success needs reply "b" with Code "0". On an auth failure the code's
	 * text comes from the MMS result descriptor.
	 */
	private int connectLGUMMS(SessionBean session) {
		LGUMMSPacket		net = new LGUMMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		
		if (net.makeSocket() == false){
			System.out.println("can't make socket to LGU+ MMS Server.");
			return -1;
		}
		
		if ( !net.BindReq("S", session.getId(), session.getNPwd(), "0","SMS Connection Test") ){
			System.out.println("can't connect to LGU+ MMS Server with=[" + session + "]. err=[" + net.getErrMsg() + "]");
			return -1;
		}

		String	s_res = net.waitMessage();
		if ( !"b".equals(s_res) ){
			System.out.println("can't connect to LGU+ MMS Server with=[" + session + "]. res=[" + s_res + "] err=[" + net.getErrMsg() + "]");
			return -1;
		}
		
		if ( !"0".equals(net.getString(LGUMMSField.Code)) ){
			System.out.println("can't auth to LGU+ MMS Server with=[" + session + "]. " + "code=[" + net.getString(LGUMMSField.Code) + "] " + 
				"err=[" + this.mMMSResultDescriptor.getDescription(s_res, net.getString(LGUMMSField.Code)) + "]");
			return -1;
		}
	
		System.out.println( "[" + session.getId() + "] is successfully connected to LGU+ MMS Server");
		((Hashtable) this.mHtNet).put(session.getClassId() + session.getId(), net);
		
		return 0;
	}
	
	/**
	 * Authenticates with a fixed protocol version string and report line "N"; any negative Auth
	 * result fails.
	 */
	private int connectSKNMMS(SessionBean session) {
		SKNMMSPacket		net = new SKNMMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		
		if (net.makeSocket() == false){
			System.out.println("can't make socket to SKN MMS Server.");
			return -1;
		}
		
		String	rVersion = "SMGP/2.0.5"; 
		String 	isRptLine = "N";
		
		int n_res = net.Auth(session.getId(), session.getNPwd(), isRptLine, rVersion);
		if ( n_res < 0 ){
			System.out.println("can't connect to SKN MMS Server with=[" + session + "]. err=[" + net.getErrMsg() + "]");
			return -1;
		}
	
        
		System.out.println( "[" + session.getId() + "] is successfully connected to SKN MMS Server");
		this.mHtNet.put(session.getClassId() + session.getId(), net);
	
		return 0;
	}

	/**
	 * Sends bind message type 10, built in mNetData with the current time as TID; success needs
	 * reply type 11 and RESULT 0.
	 */
	private int connectLGUSMS(SessionBean session) {
		LGUSMSPacket		net = new LGUSMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		
		if (net.makeSocket() == false){
			System.out.println("can't make socket to LGU+ SMS Server.");
			return -1;
		}
		
		this.mNetData.clear();
		this.mNetData.put(LGUSMS.ID, session.getId());
		this.mNetData.put(LGUSMS.PWD, session.getNPwd());
		this.mNetData.put(LGUSMS.TID, System.currentTimeMillis() + "");
		this.mNetData.put(LGUSMS.LINE_TYPE, "S");
		this.mNetData.put(LGUSMS.VERSION, "SMS Connection Test");
		
		boolean b_res = net.send(10, this.mNetData);
		if ( b_res == false ){
			System.out.println("can't connect to LGU+ SMS Server with=[" + session + "]. err=[" + net.getErrMsg() + "]");
			return -1;
		}
		
		int n_res = net.waitMessage();
		if ( 11 != n_res ){
			System.out.println("can't connect to LGU+ SMS Server with=[" + session + "]. err=[" + net.getErrMsg() + "]");
			return -1;
		}
	
		int		code = net.getInt(LGUSMS.RESULT);
		if ( code != 0 ){
			System.out.println("can't auth to LGU+ SMS Server with=[" + session + "]. " + "code=[" + code + "]");
			return -1;
		}
		
		System.out.println( "[" + session.getId() + "] is successfully connected to LGU+ SMS Server");
		((Hashtable) this.mHtNet).put(session.getClassId() + session.getId(), net);
		
		return 0;
	}
	
	/**
	 * Same handshake as connectSKNMMS, using the SMS packet class.
	 */
	private int connectSKNSMS(SessionBean session) {
		SKNSMSPacket		net = new SKNSMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		
		if (net.makeSocket() == false){
			System.out.println("can't make socket to SKN SMS Server.");
			return -1;
		}
		
		String	rVersion = "SMGP/2.0.5"; 
		String 	isRptLine = "N";
		
		int n_res = net.Auth(session.getId(), session.getNPwd(), isRptLine, rVersion);
		if ( n_res < 0 ){
			System.out.println("can't connect to SKN SMS Server with=[" + session + "]. err=[" + net.getErrMsg() + "]");
			return -1;
		}
	
		System.out.println( "[" + session.getId() + "] is successfully connected to SKN SMS Server");
		this.mHtNet.put(session.getClassId() + session.getId(), net);
	
		return 0;
	}

	/**
	 * Logs in through the Xroshot client. It takes a 128-character window of the account's cert
	 * file and, if recommend answers, switches to the address and port it returns. It then
	 * connects, requests auth, reads the Time element, logs in with that time and the window's
	 * offset, and requires Result "0". The client is kept in mMas, not in mHtNet.
	 */
	private int connectXroshot(SessionBean session) {
		int certkeyPosition = 0 ;
		
		String	cert_file = ConfigInfo.HOME_DIR + "/conf/"+session.getId()+".cert";						
		if (!Filex.isFile(cert_file)){System.out.println("Unknown cert file!");return -1;}
        String certkey = Filex.getText(cert_file);
		Random 	random = new Random();
		// The cert text must be longer than 128 characters, or nextInt gets a bound of zero or
		// less and throws. E.g. 300 characters give an offset from 0 to 171, so the 128-character
		// substring always fits.
		certkeyPosition = random.nextInt((certkey.length()-128));
	
		this.mMas = new XroshotPacket(session.getId(), session.getNPwd(), session.getId(), certkey.substring(certkeyPosition,certkeyPosition+128),Log.getLogx("sys"));
		String certUrl = YConf.get("Xroshot.mas.url"); 
		if ( certUrl!= null && certUrl.length() >= 1 ){
			System.out.println("Xroshot.mas.url : " + certUrl);
		}else{
			Log.getLogx("sys").error("[CU-3002]Xroshot.mas.url is invalid.");
			return -1;
		}	
		
		
		// A non-null answer overwrites the session's ip and port; a missing or non-numeric Port
		// makes parseInt throw.
		HashMap<String, String>		params = this.mMas.recommend(certUrl);
		if ( params != null ){
			session.setIp(params.get("Address"));
			session.setPort(Integer.parseInt(params.get("Port")));
		}
		
		
		int n_res = this.mMas.connect(session.getIp(), Util.atoi(session.getPort()), 5000);
		if ( n_res < 0 ){
			System.out.println("can't make socket to Xroshot Service Server. E=" + this.mMas.getErrMsg());
			return -1;
		}
		
		n_res = this.mMas.reqAuth();
		if ( n_res < 0 ){
			System.out.println("can't auth to Xroshot Service Server. E=" + this.mMas.getErrMsg());
			return -1;
		}
		
		n_res = this.mMas.nextMsg();
		if ( n_res < 0 ){
			System.out.println("can't receive time to Xroshot Service Server. E=" + this.mMas.getErrMsg());
			return -1;
		}

		// The login needs the Time text from the message just read and the same offset that was
		// used to cut the cert key.
		n_res = this.mMas.reqLogin(this.mMas.lastElement().getChildText("Time"), certkeyPosition);
		if ( n_res < 0 ){
			System.out.println("can't login to Xroshot Service Server. E=" + this.mMas.getErrMsg());
			return -1;
		}
		
		n_res = this.mMas.nextMsg();
		if ( n_res < 0 ) {
			System.out.println("can't receive login to Xroshot Service Server. E=" + this.mMas.getErrMsg());
			return -1;
		}
	
		String.format("login information to Xroshot R=[%s] SID=[%s] T=[%s].", 
				this.mMas.lastElement().getChildText("Result"), 
				this.mMas.lastElement().getChildText("SessionID"),
				this.mMas.lastElement().getChildText("SendLimitPerSecond"));
		
	
		if ( !this.mMas.lastElement().getChildText("Result").equals("0") ){
			System.out.println("can't login to Xroshot Service Server. E=" + this.mMas.getErrMsg());
			return -1;
		}
	
		System.out.println( "[" + session.getId() + "] is successfully connected to Xroshot Service Server");
		return 0;
	}
	

	/**
	 * Fills data from the query's configured variables. A default value is used as is; otherwise
	 * the variable's position from convertFieldToNum selects the entry of param, and names it
	 * can't map (-1) are skipped.
	 */
	private void setDataFromVariable(String query_id, Map<String, String> data, String[] param) {
		ArrayList<FieldInfo> variables = this.mDBLogic.mHtParams.get(query_id);
		for (int i = 0; i < variables.size(); i++) {
			FieldInfo variable = variables.get(i);
			if (variable.getDefaultValue() != null) {
				data.put(variable.getName(), variable.getDefaultValue());
			} else if (variable.getName() != null && this.mDBLogic.convertFieldToNum(query_id, variable.getName()) != -1) {
				data.put(variable.getName(), param[this.mDBLogic.convertFieldToNum(query_id, variable.getName())]);
			}
		}
	}
	
	/**
	 * Runs select_data_to_send with no parameters; returns null on a DB error and may return an
	 * empty list. Callers use only the first row.
	 */
	private List<HashMap<String, String>> select() {
	    String 		query_id = "select_data_to_send";
	    List<HashMap<String, String>>	list = this.mDBLogic.select(query_id, null);
	    
	    if ( list == null ){
	    	System.out.println("select fail. err=[" + this.mDBLogic.getErrMsg() + "]");
	    	return null;
	    }
	    
	    if ( list.size() > 0 ){
	    	System.out.println("select data to send. CNT=[" + list.size() + "] T=[" + this.mDBLogic.getRunningTime() + "]");
	    }

	    return list; 
	}
	
		
	/**
	 * Inserts one row built from {"0", "0", phone, callback, msg}. Returns -1 when the connection
	 * check fails, the phone or message is null or blank, or the update changes no row, and 1
	 * otherwise.
	 */
	private int insertMessageToDB(String phone, String callback, String msg){
		
		if(mDBLogic.checkConnection() == false) {
			System.out.println("db connection failed.");
			return -1;
		}
		
		if(phone == null || msg == null) return -1;
		if(phone.trim().equals("") || msg.trim().equals("")) return -1;

		String query_id =  "insert_into_"+ mModuleName + "_table";
		
		HashMap<String, String> db_data = new HashMap<String, String>();
		
		 String[]	param = {
				 "0",
				 "0",
				 phone,
				 callback,
				 msg
			};
		
		// Without configured variables the parameters are paired by position with the query's
		// default field list; a length mismatch is only logged, and the loop still runs over the
		// length of param.
		if(mDBLogic.mHtVariables.get(query_id) == null) {
			String[] field_list = mDBLogic.getDefaultFieldList(query_id);
			if (field_list.length != param.length) {
				Log.getLogx("sys").error("[CU-1002]update fail. parameter length error");
			}
			for (int i = 0; i < param.length; i++) {
				db_data.put(field_list[i], param[i]);
			}
		} else {
			setDataFromVariable(query_id, db_data, param);
		}
		
		System.out.println("Message DB Insert. phone=[" + phone + "] msg=[" + msg + "]");
		
		int n_res =  mDBLogic.update(query_id, db_data);
		if (n_res <= 0) {
			System.out.println("can't DB insert. Qry=[" + query_id + "] Params=[" + db_data + "] Err=[" + mDBLogic.getErrMsg() + "]");
			return -1;
		}
		
		return 1;
	}



	/**
	 * Records the submit outcome. The FAIL and RETRY queries are optional: when neither a query
	 * nor a procedure with that id exists, it logs at debug level and returns 0. Otherwise it
	 * returns the update count, which is 0 when no row matched and negative on error.
	 */
	private int updateResultOnSubmitReq(String[] param, UPDATE_SUBMIT_TYPE update_type) {
		String	query_id = "update_on_submitres"; 
	    
		if ( update_type == UPDATE_SUBMIT_TYPE.FAIL ){
			query_id = "update_on_submitres_fail";
			if ( this.mDBLogic.mHtQuerys.get(query_id) == null && this.mDBLogic.mHtProcedures.get(query_id) == null){
				Log.getLogx("sys").debug("updateResultOnSubmitReq fail D=[{}]. but query_id:[{}] don't exist in xml.", new Object[]{
						param[this.mDBLogic.convertFieldToNum(query_id, this.mDBLogic.mPKName)], query_id});
				return 0;
			}
		}else if ( update_type == UPDATE_SUBMIT_TYPE.RETRY ){
			query_id = "update_on_submitres_to_retry";
			if ( this.mDBLogic.mHtQuerys.get(query_id) == null && this.mDBLogic.mHtProcedures.get(query_id) == null){
				Log.getLogx("sys").debug("updateResultOnSubmitReq fail D=[{}]. but query_id:[{}] don't exist in xml.", new Object[]{
						param[this.mDBLogic.convertFieldToNum(query_id, this.mDBLogic.mPKName)], query_id});
				return 0;
			}
		}

		HashMap<String, String>			net_data = new HashMap<String, String>();

		if (this.mDBLogic.mHtVariables.get(query_id) == null) {
			String[] field_list = this.mDBLogic.getDefaultFieldList(query_id);
			if (field_list.length != param.length) {
				Log.getLogx("sys").error("[CU-1002]update fail. parameter length error");
			}
			for (int i = 0; i < param.length; i++) {
				net_data.put(field_list[i], param[i]);
			}
		} else {
			setDataFromVariable(query_id, net_data, param);
		}

		int n_res =  this.mDBLogic.update(query_id, net_data); 
		if ( n_res == 0 ) {
			Log.getLogx("sys").warn("update count is 0. D=[{}]", new Object[]{ param[this.mDBLogic.convertFieldToNum(query_id, this.mDBLogic.mPKName)]});
		} else if ( n_res < 0 ) {
			Log.getLogx("sys").error("[CU-1003]update fail. ecode=[{}] err=[{}]", new Object[]{
					String.valueOf(this.mDBLogic.getErrCode()), this.mDBLogic.getErrMsg()});
		}
		
		return n_res;
	}
	
	/**
	 * Records the final result; param is {mapped code, Timex.toFormat14() time, telco, key}.
	 * NOT_TO_FINISH switches to update_result_not_to_finish. When no row matches, each parameter
	 * is logged as a warning.
	 */
	private int updateResult(String[] param, UPDATE_RESULT_TYPE update_result_type) {
		String 		query_id = "update_result"; 
		if ( update_result_type == UPDATE_RESULT_TYPE.NOT_TO_FINISH ){
			query_id = "update_result_not_to_finish";
		}

		HashMap<String, String>			net_data = new HashMap<String, String>();
		if (this.mDBLogic.mHtVariables.get(query_id) == null) {
			String[] field_list = this.mDBLogic.getDefaultFieldList(query_id);
			if (field_list.length != param.length) {
				Log.getLogx("sys").error("[CU-1002]update fail. parameter length error");
			}
			for (int i = 0; i < param.length; i++) {
				net_data.put(field_list[i], param[i]);
			}
		} else {
			setDataFromVariable(query_id, net_data, param);
		}

		int n_res = this.mDBLogic.update(query_id, net_data);
		if ( n_res == 0 ) {
				Log.getLogx("sys").warn("update count is 0. D=[{}]", new Object[]{query_id});
				for (int i = 0; i < param.length; i++) {
					Log.getLogx("sys").warn("Data : [{}]", new Object[]{ param[i] });
				}
				return n_res;
		} else if ( n_res < 0 ) {
				Log.getLogx("sys").error("[CU-1004]update fail. ecode=[{}] err=[{}]", new Object[]{this.mDBLogic.getErrCode(), this.mDBLogic.getErrMsg()});
		}
			
		return n_res;
	}
}
