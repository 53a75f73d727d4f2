/*
 * Sends queued messages from the database to the messaging server, one row per doNormalService
 * call, and records each outcome with a result code. A row goes through several checks in order:
 * template lookup, request age, then a duplicate check on receiver plus message. Next, the packet
 * fields are built, the configured columns are encrypted with AES, and up to five image
 * attachments are resolved. After that the row is sent as code 104, and the 105 acknowledgement
 * supplies the server key and result. The AES key is set in doAbnormalForPacket only after a
 * successful bind, so encryption depends on a completed reconnect. doPingPong and the reconnect
 * handshake share the same mNet channel.
 */
package priralio.mmsplus.module;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;
import priralio.mmsplus.api.MMSPlus;
import priralio.mmsplus.api.MMSPlusField;
import priralio.mmsplus.api.MMSPlusPacket;
import priralio.mmsplus.api.MMSPlusSession;
import priralio.mmsplus.common.TemplateChecker;

import bririvio.net.packet.YPacketFileField;
import bririvio.security.AES;
import bririvio.util.Filex;
import bririvio.util.Util;

public class MMSPlusSender extends Sender{
	/**
	 * Holds no key until doAbnormalForPacket sets the session key after the bind acknowledgement;
	 * getEncParams uses it for every outgoing message.
	 */
	AES aes = new AES();
	/**
	 * Names of the net_data keys to encrypt, such as "dest_addr", taken from configuration; they
	 * are matched against packet field names, not database column names.
	 */
	String [] encColumns = null;

	MMSPlusPacket mNet = null;
	MMSPlusSession mSession = new MMSPlusSession();
	ImageDownloader mImageDownloader = null;
    Map<String, String> mMsgData = null; // 전송 할 하나의 메시지
	/**
	 * Reused by every updateResult call and never cleared; only SVR_KEY, CLI_KEY and RESULT_CODE
	 * are written, and each call overwrites all three.
	 */
	Hashtable<String, String> dbParams = new Hashtable<String, String>();
	HashMap<String, String> mTemplateData = null;
	TemplateChecker mTemplateChecker = null;
	
	public MMSPlusSender(SessionBean session, int module_type){
		super(session, module_type);
		session.getMMSPlusSessionBean(mSession);
		mNet = new MMSPlusPacket(mSession);
		setEncColumnStr();
		// The checker shares this sender's packet channel and DB logic, so template lookups use
		// the same connection state as sending.
		mTemplateChecker = new TemplateChecker(session, 5, mNet, mDBLogic);
		mImageDownloader = new ImageDownloader();
		setStatus( PREPARATION );
	}
	
	public void setEncColumnStr(){
		// A configured value like "dest_addr, msg" becomes ["dest_addr", "msg"] after the split
		// and the trim below; without the trim, " msg" would never match a packet key.
		encColumns = ConfigInfo.MMSPLUS_ENC_COLUMN.split(",");
		
		for(int i = 0 ; i < encColumns.length ; i++){
			encColumns[i] = encColumns[i].trim();
		}
	}

	@Override
	public void doNormalService(Map<String, String> db_data) {
		// 변수 정리
		mMsgData = db_data;
		int n_res = 0;
		String reqdate = mMsgData.get(MMSPlus.REQ_DT);
		String cli_key = mMsgData.get(MMSPlus.CLI_KEY);
		String template_id = mMsgData.get(MMSPlus.TEMPLATE_ID);
		String receiver = mMsgData.get(MMSPlus.RECEIVER);
		String msg = mMsgData.get(MMSPlus.MSG);
		String tt_key = "";

		// 템플릿 키를 조회하고, 없으면 오류코드 9101 업데이트
		mTemplateData = mTemplateChecker.getTemplateKey(template_id);
		// RESULT is parsed with Util.atoi; -2 means the template is missing, -1 means the lookup
		// failed, and any other value is treated as success.
		int t_res = Util.atoi(mTemplateData.get("RESULT"));
		
		int result = 0;
		
		switch (t_res) {
			case -2 : // 템플릿 없음
				mLogModule.warn("not exist template data. TK=[{}] K=[{}]", template_id, cli_key);
				result = 9101;
				n_res = updateResult(cli_key, result, null);	// DB 기록
				if (n_res < 0)
					setStatus( ABNORMAL );
				handleFailCase(db_data);
				return;
			// A failed lookup writes no result code to the row; it only marks the module ABNORMAL
			// and hands the row to handleFailCase.
			case -1 : // 조회 실패
				setStatus( ABNORMAL );
				handleFailCase(db_data);
				return;
			default : // 성공
				tt_key = mTemplateData.get(MMSPlus.GW_REG_KEY);
				break;
		} // end of switch(t_res)
		
		// 요청 시간이 오래된 메시지는 전송하지 않는다.
		if (isSubmitTimeout(reqdate)) {
			mLogModule.warn("old req time. K=[{}] RT=[{}]", cli_key, reqdate);
			result = 9301;
			n_res = updateResult(cli_key, result, null);	// DB 기록
			
			if (n_res < 0) {
				setStatus( ABNORMAL );
			}
			handleFailCase(db_data);
			return;
		}
		
		// 중복 메시지 체크
		String key_for_dup = receiver + msg;
		if (ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup)) {
			mLogModule.warn("can't send. bsc same message(RECEIVER + MSG) K=[{}]", cli_key);
			result = 9302;
			n_res = updateResult(cli_key, result, null);
			
			if (n_res < 0) {
				setStatus( ABNORMAL );
			}
			handleFailCase(db_data);
			return;
		}

		HashMap<String, String> net_data = new HashMap<String, String>();

		net_data.put("cli_id", mSession.getId());
		net_data.put("cli_sub_id",mMsgData.get(MMSPlus.CLI_SUB_ID));
		net_data.put("cli_key",mMsgData.get(MMSPlus.CLI_KEY));
		net_data.put("tt_key",tt_key);
		net_data.put("tt_type",mMsgData.get(MMSPlus.TEMPLATE_TYPE));
		net_data.put("page_cnt",mMsgData.get(MMSPlus.PAGE_CNT));
		net_data.put("vr_img_cnt",mMsgData.get(MMSPlus.VR_IMG_CNT));
		net_data.put("callback",mMsgData.get(MMSPlus.SENDER));
		net_data.put("dest_addr",receiver);
		net_data.put("subject",mMsgData.get(MMSPlus.SUBJECT));
		net_data.put("text_data",mMsgData.get(MMSPlus.TEXT_DATA));
		net_data.put("coupon_data",mMsgData.get(MMSPlus.COUPON_DATA));
		net_data.put("qrcode_data",mMsgData.get(MMSPlus.QRCODE_DATA));
		net_data.put("bc_txt_type",mMsgData.get(MMSPlus.BC_TXT_TYPE));
		net_data.put("bc_img_type",mMsgData.get(MMSPlus.BC_IMG_TYPE));
		net_data.put("qr_img_type",mMsgData.get(MMSPlus.QR_IMG_TYPE));
		net_data.put("goods_id",mMsgData.get(MMSPlus.GOODS_ID));
		net_data.put("goods_type",mMsgData.get(MMSPlus.GOODS_TYPE));
		net_data.put("msg", mMsgData.get(MMSPlus.MSG));
		
		// Encrypts in place the configured fields present in net_data, so the plain values are
		// replaced before sending.
		net_data = getEncParams(net_data);
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		
		// 이미지는 최대 5개까지 첨부한다.
		int MAX_IMG_CNT = 5;
		
		// The loop always adds one entry per slot, VR_IMG_PATH1 to VR_IMG_PATH5, even when the
		// path is null or empty, so a send always carries five file entries.
		for( int i=0; i< MAX_IMG_CNT ; i++){
			Map<String, String> file_info = null;
			String imgPath = 	mMsgData.get("VR_IMG_PATH"+(i+1));
			
			if ( imgPath != null && (imgPath.toUpperCase().indexOf("HTTP://") > -1 || imgPath.toUpperCase().indexOf("HTTPS://") > -1) ){
				try {
					URL url = new URL(imgPath);
					// The returned local path replaces the URL in imgPath, so the file entry below
					// points at the downloaded copy.
					imgPath = mImageDownloader.downloadFromUrl(url , cli_key, i+"");
					
					// A null path or a file of size zero or less counts as a failed download and
					// is recorded as 9501, while an exception from URL parsing or the download is
					// recorded as 9502.
					if ( imgPath == null || Filex.getSize(imgPath) <= 0 ) {
						Log.getLogx("sys").error("[E-3003]can't save URL Image[{}] err=[{}]",imgPath, mImageDownloader.getErrMsg());
						result = 9501;
						n_res = updateResult(cli_key, result, null);	// DB 기록
						
						if (n_res < 0) {
							setStatus( ABNORMAL );
						}
						
						handleFailCase(db_data);
						return;
					}
					
					mLogModule.info("URL Image[{}] P[{}]",url,imgPath);
				} catch (Exception e) {
					Log.getLogx("sys").error("[E-3003]can't init URL[{}] err=[{}]",imgPath, e.getMessage()+mImageDownloader.getErrMsg());
					result = 9502;
					n_res = updateResult(cli_key, result, null);	// DB 기록
					
					if (n_res < 0) {
						setStatus( ABNORMAL );
					}
					
					handleFailCase(db_data);
					return;
				}
			}
			
			
			file_info = new HashMap<String, String>();
			file_info.put(YPacketFileField.FILEPATH,imgPath);
			
			files.add(file_info);
		}
		
		// Sends message code 104 with the encrypted fields and the five file entries; a negative
		// return is recorded as 9102 and the module goes ABNORMAL.
		n_res = mNet.Send("104", net_data, files);
		
		if (n_res < 0) {
			Log.getLogx("sys").error("[E-2003]can't send. err=[{}] R=[{}]", mNet.getErrMsg());
			result = 9102;
			updateResult(cli_key, result, null);	// DB 기록
			setStatus( ABNORMAL );
			handleFailCase(db_data);
			return;
		}

		mLogModule.info("DLV U=[{}] K=[{}] TID=[{}] TK=[{}]", mSession.getId(), cli_key, template_id, tt_key);

		String s_res = mNet.waitMessage();
		
		// A missing or wrong acknowledgement leaves the row without a result update and marks the
		// module ABNORMAL.
		if (s_res.equals("105") != true) {	// ack 오류 처리
			mLogModule.error("[E-2002]can't DLV ACK. K=[{}] n_res=[{}], Err=[{}]", cli_key, s_res, mNet.getErrMsg());
			setStatus( ABNORMAL );
			handleFailCase(db_data);
			return;
		}

		String svr_key = mNet.getString(MMSPlusField.svr_key);
		// The result code comes from the server's acknowledgement, so a value of 1000 here routes
		// updateResult to the update_on_submitres statement.
		result = mNet.getInt(MMSPlusField.result);
		
		n_res = updateResult(cli_key, result, svr_key);
		
		if (n_res < 0) {
			setStatus(ABNORMAL);
		}
		
		mLogModule.info("DAK U=[{}] K=[{}] R=[{}]",mSession.getId(),cli_key,result+"",mDBLogic.getRunningTime()+"");
		
	}// end of doNormalService(Map<String, String> db_data) {

	/**
	 * 전송 결과를 DB에 업데이트 한다.
	 * 
	 * @param cli_key
	 * @param result
	 * @param svr_key null 이면 "0" 으로 기록
	 * @return 업데이트 결과, 실패 시 음수
	 */
	public int updateResult(String cli_key, int result, String svr_key) { 
		
		// For example, pre-send failures pass null and store "0", while a 105 acknowledgement
		// supplies the real server key.
		if(svr_key == null) svr_key = "0";
		
		dbParams.put(MMSPlus.SVR_KEY, svr_key);
		dbParams.put(MMSPlus.CLI_KEY, cli_key);
		
		dbParams.put(MMSPlus.RESULT_CODE, result+"");		
		String query = "update_result";
		
		// result가 1000 이면 update_on_submitres를 호출한다.
		if ( result == 1000 ) query = "update_on_submitres";
		
		int n_res = mDBLogic.update(query, dbParams);
		
		if(n_res < 0){
			Log.getLogx("sys").error("[E-1003]sql fail. err=[{}]", mDBLogic.getErrMsg());
		}
		
		return n_res;
	}

	@Override
	public int doPingPong() {

		// Sends the ping and expects code 201 as the very next message; it returns 0 on success
		// and -1 if either step fails.
		if (mNet.Link() != true) {
			Log.getLogx("sys").error("[E-2003]can't ping. Err=[{}]", mNet.getErrMsg());
			return -1;
		}

		mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());
		
		String s_res = mNet.waitMessage();
		
		if (s_res.equals("201") != true) {
			Log.getLogx("sys").error("[E-2002]can't recv pong. s_res=[{}] err=[{}]", s_res +"", mNet.getErrMsg());
			return -1;
		}
		
		mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());

		return 0;
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public boolean isConnected() {
		return mNet.isConnected();
	}


	@Override
	public void close() {
		mNet.close();
	}
	
	
	@Override
	public int checkDeliverAck() {
		// Always reports 0; delivery acknowledgements are read inline in doNormalService rather
		// than here.
		return 0;
	}
	
	@Override
	public void preparation() {
	}


	
	
	@Override
	public int doAbnormalForPacket() {
		
		// 일단 소켓이 살아 있을 수 있으니 close 합니다.
		mNet.close();

		mNet.setHostIP(mSession.getIp());
		// Host and port are taken from mSession again on each reconnect, with the port converted
		// by Util.atoi.
		mNet.setHostPort(Util.atoi(mSession.getPort()));
		
		// 소켓을 다시 만듭니다.
		if (mNet.makeSocket() == false) {
			Log.getLogx("sys").error("[E-2001]{} can't auth to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}
		
		/*
		*   AUTH 데이터를 만들어서 socket에게 넘겨서 보냅니다.
		*/
		if ( mNet.auth() < 0) {
			Log.getLogx("sys").error("[E-2001]{} AUTH Fail. Session[{}]. Err[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}
		
		String s_res = mNet.waitMessage();
		// The auth reply must be message code 109 whose result field is exactly 1000; otherwise
		// the reconnect stops with -1.
		if (s_res.equals("109") != true) {
			Log.getLogx("sys").error("[E-2001]{} AUTH_ACK Fail. Session[{}]. Err=[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}

		/*
		*   AUTH Ack가 정상 인지 확인
		*/		
		int code = mNet.getInt(MMSPlusField.result);
		
		if (1000 != code) {
			Log.getLogx("sys").error( "[E-2001]{} AUTH_ACK XML Fail.[{}]. Code=[{}] Desc=[{}] err=[{}]", getName(), mSession, code + "", mNet.getString("DESCRIPTION"), mNet.getErrMsg());
			return -1;
		}
		
		if (mNet.readyToBind() == false) {
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}
		
		/*
		*   보낼 packet을 만들고, 그것을 socket에서 보냅니다.
		*/
		if (mNet.bind(ConfigInfo.MMSPLUS_ENC_COLUMN) < 0) {
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}
		
		s_res = mNet.waitMessage();
		// Bind succeeds only when code 101 arrives and its result field is 1000.
		if (s_res.equals("101") != true) {
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}

		/*
		*    Bind Ack가 정상 인지 확인
		*/		
		
		code = mNet.getInt(MMSPlusField.result);
		if (1000 != code) {
			Log.getLogx("sys").error( "[E-2001]{} BIND_ACK XML Fail.[{}]. Code=[{}] Desc=[{}] err=[{}]", getName(), mSession.bindString(), code + "", mNet.getString("DESCRIPTION"), mNet.getErrMsg());
			return -1;
		}
		
		// The AES key is set only after both acknowledgements pass, so a failed reconnect leaves
		// the earlier key, or none, in place.
		aes.setKey(mSession.getSKey());

		mNet.setSoTimeOut(mSocketTimeout);
		
		mLogModule.info(getName()+"=[{}] is connected to LGU+ SMART Messaging Server", mSession.bindString());
			
		return 1;
	}
	
	/**
	 * 암호화 대상 컬럼에 해당하는 값을 AES로 암호화하여 Base64로 바꿔 넣는다.
	 * 
	 * @param param
	 * @return param
	 */
	public HashMap<String, String> getEncParams(HashMap<String, String> param) {		
		
		for( int i = 0 ; i < encColumns.length ; i++ ) {
			String thisParamKey = encColumns[i];
			if (param.containsKey(thisParamKey)) {
				String thisParamValue = param.get(thisParamKey);
				// The value is encrypted and Base64-encoded, then stored under the same key,
				// replacing the plain value in the caller's map, which is also the map returned.
				String thisEncParamValue = aes.encryptToBase64(thisParamValue);
				param.put(thisParamKey, thisEncParamValue);
			}
		}
		
		return param;
	}
}
