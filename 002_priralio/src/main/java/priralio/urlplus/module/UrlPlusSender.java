/*
 * Sends queued message rows from the database to a remote server over a session socket, and
 * records each outcome back to the database. doNormalService takes one row and rejects it if it is
 * too old or if its receiver, message and exception-text key is already held by the module's
 * duplicate checker. Otherwise it builds a field map, encrypts the columns the server named, and
 * sends it; service types M and L also carry text and image attachments. Unless the module is
 * asynchronous, the delivery acknowledgement is read at once; checkDeliverAck, updateResult and
 * updateStats share dbParams and the row kept in mMsgData. doAbnormalForPacket must succeed first,
 * since it connects, authenticates, binds and sets the encrypted column list and AES key that
 * getEncParams needs.
 */
package priralio.urlplus.module;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;
import priralio.urlplus.api.UrlPlus;
import priralio.urlplus.api.UrlPlusPacket;
import priralio.urlplus.api.UrlPlusSession;

import bririvio.net.packet.YPacketFileListMaker;
import bririvio.security.AES;
import bririvio.sql.error.DBErrorCode;
import bririvio.util.Filex;
import bririvio.util.Util;

public class UrlPlusSender extends Sender
{
	/**
	 * AES cipher, keyed in doAbnormalForPacket with the session key; getEncParams uses it to turn
	 * column values into Base64 ciphertext.
	 */
	AES aes = new AES();
	/**
	 * Comma-separated column names read from the bind acknowledgement; setEncColumnStr splits them
	 * into encColumns, which stays null until a bind succeeds.
	 */
	String encColumnStr = null;
	String[] encColumns = null;
	
	/**
	 * Packet connection built over mSession; every send, wait, ping and reconnect goes through it.
	 */
	UrlPlusPacket	mNet = null;
	UrlPlusSession	mSession = new UrlPlusSession();

	/**
	 * Message codes for the delivery request and its acknowledgement, chosen as a pair in the
	 * constructor; checkDeliverAck accepts only a reply whose code equals mDAKProtocol.
	 */
	String mDLVProtocol = null;
	String mDAKProtocol = null;

	ImageDownloader mImageDownloader = null;

	// To-do: static??
	Map<String, String> mMsgData = null;	
	
	/**
	 * Column values for the database writes, shared by updateResult, updateStats and
	 * checkDeliverAck; as a field it keeps entries from earlier rows unless they are overwritten.
	 */
	Hashtable<String, String> dbParams = new Hashtable<>();
	
	public UrlPlusSender(SessionBean session, int module_type)
	{
		// Copies the URL-plus settings out of the shared session bean into mSession before the
		// packet object is built over it; no socket is opened here.
		super(session, module_type);

		session.getUrlPlusSessionBean(mSession);		
		mNet	= new UrlPlusPacket(mSession);
		mImageDownloader = new ImageDownloader();
		
		// A CLIENT install uses 2033 and 2034; any other value, including null, uses 2030 and
		// 2031.
		if("CLIENT".equals(ConfigInfo.URLPLUS_INSTALL_TYPE))
		{
			mDLVProtocol	= "2033";
			mDAKProtocol	= "2034";
		}
		else
		{
			mDLVProtocol	= "2030";
			mDAKProtocol	= "2031";
		}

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
	 * Does nothing, because all connection setup happens in doAbnormalForPacket.
	 */
	@Override
	public void preparation()
	{
	}
	
	/**
	 * Handles one send-table row. The two early rejections and a failed send each write a failure
	 * result, update stats and call handleFailCase before returning; after a successful send, only
	 * a synchronous module reads the acknowledgement here.
	 */
	@Override
	public void doNormalService(Map<String, String> db_data)
	{
		// Init Msg Data
		mMsgData = db_data;
		// Drops a URL left by the previous row's acknowledgement, so that updateResult does not
		// pick update_on_submitres for this row.
		dbParams.remove(UrlPlus.MW_URL);
		
		int		n_res;
		n_res		= 0;

		// message data 주요 정보 설정
		String dt_req	= mMsgData.get(UrlPlus.DT_REQ);
		String cli_key	= mMsgData.get(UrlPlus.CLI_KEY);
		String receiver	= mMsgData.get(UrlPlus.NO_RCV);
		String msg		= mMsgData.get(UrlPlus.MSG_TEXT);
		String exc_msg	= mMsgData.get(UrlPlus.EXC_TEXT);
		String SVC_TP	= mMsgData.get(UrlPlus.SVC_TP);
		String BILL_ID   = mMsgData.get(UrlPlus.BILL_ID);
		int    result = 0;
		
		//=============================================================================
		// 1. OLD REQUEST 판단 : 처리 TIME_OUT 초과한 요청은 처리하지 않는다
		// ---------------------------------------------------------------
		if(isSubmitTimeout(dt_req) == true)
		{
			// A rejected row gets status 2 in both status columns and a total fail count of 1
			// before updateResult writes code 9301.
			mLogModule.warn("old req time. K=[{}] RT=[{}]", cli_key, dt_req);
			dbParams.put(UrlPlus.TOT_FAIL_CNT, "1");
			dbParams.put(UrlPlus.STATUS, "2");
			dbParams.put(UrlPlus.EXC_STATUS, "2");
			
			result = 9301;
			updateResult(cli_key, result + "");
			updateStats(result);
			if(n_res < 0)
			{
				setStatus(ABNORMAL);
			}

			handleFailCase(db_data);
			return;
		}
		
		// 2. 수신자(RECEIVER전화번호+메시지+예외메시지)가 동일한 요청 판단
		// ---------------------------------------------------------------
		String key_for_dup;
		// Plain concatenation with no separator, so a null part becomes the text null; receiver
		// 0101, msg hi and a null exception text give 0101hinull.
		key_for_dup = receiver + msg + exc_msg;
		if(ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup) == true)
		{
			mLogModule.warn( "can't send. bsc same message(RECEIVER + MSG + EXC_MSG) K=[{}]", cli_key);
			dbParams.put(UrlPlus.TOT_FAIL_CNT, "1");
			dbParams.put(UrlPlus.STATUS, "2");
			dbParams.put(UrlPlus.EXC_STATUS, "2");
			
			result = 9302;
			updateResult(cli_key, result + "");
			updateStats(result);
			
			if(n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			handleFailCase(db_data);
			return;
		}
		//============================================================================= END
		
		//============================================================================= System Msg
		// 3. 메시지 처리를 위한 Data 생성
		// ---------------------------------------------------------------
		HashMap<String, String> net_data;
		net_data = new HashMap<>();
		net_data.put(UrlPlus.CLI_ID, mSession.getId());
		// An empty or missing billing ID falls back to the session ID, the same rule updateStats
		// uses for its stats key.
		if(BILL_ID ==null||BILL_ID.equals(""))
		{
			BILL_ID = mSession.getId();
		}
		net_data.put(UrlPlus.BILL_ID, BILL_ID);
		net_data.put(UrlPlus.CLI_KEY, mMsgData.get(UrlPlus.CLI_KEY));
		net_data.put(UrlPlus.HTML_KEY, mMsgData.get(UrlPlus.HTML_KEY));		
		net_data.put(UrlPlus.EXC_YN, mMsgData.get(UrlPlus.EXC_YN));				
		net_data.put(UrlPlus.NO_SND, mMsgData.get(UrlPlus.NO_SND));
		net_data.put(UrlPlus.NO_CB, mMsgData.get(UrlPlus.NO_CB));
		net_data.put(UrlPlus.NO_RCV, receiver);
		net_data.put(UrlPlus.SUBJECT, mMsgData.get(UrlPlus.SUBJECT));
		net_data.put(UrlPlus.SVC_TP, mMsgData.get(UrlPlus.SVC_TP));
		
		// Some outgoing keys differ from the row keys: the exception text goes out as EXC_MSG and
		// the coupon number as COUP_NUM.
		net_data.put(UrlPlus.EXC_MSG, mMsgData.get(UrlPlus.EXC_TEXT));
		net_data.put(UrlPlus.COUP_NUM, mMsgData.get(UrlPlus.COUPON_NUM));
		
		net_data.put(UrlPlus.CERT_TYPE1, mMsgData.get(UrlPlus.CERT_TYPE1));
		net_data.put(UrlPlus.CERT_USER_RES1, mMsgData.get(UrlPlus.CERT_USERDEF_REP1));
		net_data.put(UrlPlus.CERT_TYPE2, mMsgData.get(UrlPlus.CERT_TYPE2));
		net_data.put(UrlPlus.CERT_USER_RES2, mMsgData.get(UrlPlus.CERT_USERDEF_REP2));
		net_data.put(UrlPlus.CERT_TYPE3, mMsgData.get(UrlPlus.CERT_TYPE3));
		net_data.put(UrlPlus.CERT_USER_RES3, mMsgData.get(UrlPlus.CERT_USERDEF_REP3));
		
		net_data.put(UrlPlus.MW_TEXT, mMsgData.get(UrlPlus.MOBILE_WEB_TEXT));	
		net_data.put(UrlPlus.MW_IMAGE, mMsgData.get(UrlPlus.MOBILE_WEB_IMAGE));

		net_data.put(UrlPlus.DT_CLI, mMsgData.get(UrlPlus.DT_CLI));
		net_data.put(UrlPlus.CLI_ETC1, mMsgData.get(UrlPlus.CLI_ETC1));
		net_data.put(UrlPlus.CLI_ETC2, mMsgData.get(UrlPlus.CLI_ETC2));
		net_data.put(UrlPlus.MSG, mMsgData.get(UrlPlus.MSG_TEXT));
		//============================================================================= end System Msg


		//============================================================================= Send message
		// 4. DLV_REQ 전송 작업
		// --------------------------------------------------------------------------
		if("M".equalsIgnoreCase(SVC_TP) == true || "L".equalsIgnoreCase(SVC_TP) == true)
		{
			// Service types M and L send a file list in which the message text becomes msg.txt, so
			// MSG is removed from the field map; only M also attaches images.
			YPacketFileListMaker list_maker;
			list_maker = new YPacketFileListMaker();
			list_maker.addText(msg, "msg.txt", "text/plain");

			net_data.remove(UrlPlus.MSG);

			// IMAGE Field 처리
			String filepath = null;
			String fieldname = null;
			final String FIELD_FILE_PREFIX = "FILEPATH";
			final int MAX_IMG_CNT = 3;
			int img_cnt = 0;
			
			if("M".equalsIgnoreCase(SVC_TP) == true)
			{
				for(int i=0; i < MAX_IMG_CNT; i++)
				{
					fieldname = FIELD_FILE_PREFIX + (i+1);
					filepath = mMsgData.get(fieldname);

					// URL인 경우는 다른 로직을 적용한다.
					if(filepath != null && (filepath.toUpperCase().indexOf("HTTP://") > -1 || filepath.toUpperCase().indexOf("HTTPS://") > -1))
					{
						try
						{
							URL url = new URL(filepath);
							filepath = mImageDownloader.downloadFromUrl(url, mMsgData.get(UrlPlus.CLI_KEY), i+"");
							// A failed download ends this row through handleFailCase and writes no
							// result row here, unlike the timeout and duplicate branches.
							if((filepath == null) || (Filex.getSize(filepath) < 0))
							{
								// url 이미지 처리에서 에러가 났음을 로깅하고 이 메시지에 대한 처리는 더 이상 하지 않는다.
								Log.getLogx("sys").error("[E-2002]can't save URL Image[{}] err=[{}]", filepath, mImageDownloader.getErrMsg());
								handleFailCase(db_data);
								return;
							}
							else
							{
								mLogModule.info("URL Image Downloaded. IMG[{}] FN[{}]", url, filepath);
							}
						}
						catch(Exception e)
						{
							Log.getLogx("sys").error("[E-2002]can't init URL[{}] err=[{}]", filepath, e.getMessage() + mImageDownloader.getErrMsg());
							handleFailCase(db_data);
							return;
						}
					}

					// 직접입력의 경우는 기존처리로직을 적용한다.
					else if(filepath != null && filepath.length() > 0)
					{
						// 이미지 파일이 존재하지 않는 경우
						if(Filex.isFile(filepath) == false)
						{
							mLogModule.warn("invalid file. field=[{}] filename=[{}]", fieldname, filepath);
							// A missing local file skips only that image; the message still goes
							// out with the others.
							continue;
						}
					}
					else	// 이미지가 입력되지 않은 경우(FILEPATH*이 NULL)
					{
						// 스킵
						continue;
					}

					// 정상적으로 이미지를 확보한 경우, FILE LIST 패킷을 만들기 위해 파일정보를 저장한다.
					if(filepath != null)
					{
						File file = new File(filepath);
						String fileName = file.getName();
						String fileType = null;	// 파일 타입은 지정하지 않는다.

						if(0 > list_maker.addFile(filepath, fileName, fileType))
						{
							Log.getLogx("sys").error("[E-3003]can't make file list FP=[{}]", filepath);
						}
						// img_cnt counts the images that reach this step and is sent as
						// MMS_IMG_CNT; a valid FILEPATH1, an empty FILEPATH2 and a downloaded URL
						// in FILEPATH3 give 2.
						img_cnt++;
					}
				}
			}

			net_data.put(UrlPlus.MMS_IMG_CNT, img_cnt+"");
			// Encryption runs after every field is set, so each column named in encColumns that is
			// present goes out as Base64 ciphertext.
			net_data = getEncParams(net_data);
			n_res = mNet.Send(mDLVProtocol, net_data, list_maker);
		}
		else	// sms
		{
			net_data = getEncParams(net_data);
			n_res = mNet.Send(mDLVProtocol, net_data);
		}
		//============================================================================= END Send message


		///////////////////////////////////////////////////////////////////////////////////
		// DLV ACK 및 결과처리
		///////////////////////////////////////////////////////////////////////////////////
		// 1. 전송실패
		if(n_res < 0)
		{
			Log.getLogx("sys").error("[E-2003]can't send. err=[{}] R=[{}]", mNet.getErrMsg());
			
			// A failed send writes code 9102 and sets the sender ABNORMAL before the row goes to
			// handleFailCase.
			dbParams.put(UrlPlus.TOT_FAIL_CNT, "1");
			dbParams.put(UrlPlus.STATUS, "2");
			dbParams.put(UrlPlus.EXC_STATUS, "2");

			// 전송실패
			result = 9102;
			updateResult(cli_key, result + "");
			updateStats(result);

			// 데이터를 받지 못하였으니 일단 status_failed 로 설정
			setStatus(ABNORMAL);
			handleFailCase(db_data);
			
			return;
		}
		// The send succeeded; the result is written only when the acknowledgement arrives.
		mLogModule.info("DLV U=[{}] K=[{}]", mSession.getId(), cli_key);

		// 비동기 모듈이 아니면 바로 처리한다
		if(mIsAsync == false)
		{
			// A synchronous module blocks here for the acknowledgement; a failure is only logged,
			// because checkDeliverAck has already set ABNORMAL.
			if(checkDeliverAck() < 0)
			{
				Log.getLogx("sys").warn("checkDeliverAck return error");
			}
		}
	}

	/**
	 * Writes the outcome for cli_key from dbParams. With a log table it inserts into the log table
	 * and then deletes the row from the send table; without one it updates the send table in
	 * place. The row must hold EXC_YN, since it is dereferenced, and N forces EXC_STATUS to 0
	 * whatever the caller set.
	 */
	void updateResult(String cli_key, String result)
	{
		dbParams.put(UrlPlus.CLI_KEY, cli_key);
		dbParams.put(UrlPlus.DT_CLI, mMsgData.get(UrlPlus.DT_CLI));
		
		if (mMsgData.get(UrlPlus.EXC_YN).equalsIgnoreCase("N"))
		{
			dbParams.put(UrlPlus.EXC_STATUS, "0");
		}

		// The same code is stored in both RSLT and EXC_RSLT.
		dbParams.put(UrlPlus.RSLT, result + "");
		dbParams.put(UrlPlus.EXC_RSLT, result + "");

		// 로그테이블 사용 유무를 체크하여 그에 따라 따라처리한다.
		DBErrorCode db_error_code;
		db_error_code = null;
		if(mDBLogic.mIsUsingLogTable)
		{
			int n_res = mDBLogic.insertDataIntoLog(dbParams);

			if(n_res < 0)
			{
				// A duplicate insert (I0001) is only logged and still falls through to the delete;
				// a missing log table (F0005), or any other error, stops before the delete and
				// sets ABNORMAL.
				db_error_code = mDBLogic.getDBErrorCode();
	
				// duplicate 가 발생할 경우 결과를 보고하고 지우는 과정을 반복수행한다.
				if ("I0001".equals(db_error_code.getErrorCode()))
				{
					mLogModule.warn( "data exists K=[{}]", cli_key);
				}
				else if ("F0005".equals(db_error_code.getErrorCode()))
				{
					Log.getLogx("sys").warn("the log table is not found. K=[{}] REQDATE=[{}]", cli_key, mMsgData.get(UrlPlus.DT_REQ));
					setStatus(ABNORMAL);
					return;
				}
				else
				{
					Log.getLogx("sys").error("[E-1003]can't insert data K=[{}] UC=[{}] ecode=[{}] err=[{}]", cli_key, "" + n_res, mDBLogic.getErrCode() + "", mDBLogic.getErrMsg());
					setStatus(ABNORMAL);
					return;
				}
			}
	
	        // t_mov adds the running times of the insert and the delete for the MOV log line,
	        // whose TB value is the first six characters of DT_CLI.
	        long t_mov = mDBLogic.getRunningTime();
	
			// send 테이블에서 해당 레코드를 삭제한다.
			if(mDBLogic.update("delete_from_send_table", dbParams) < 0)
			{
				Log.getLogx("sys").error("[E-1003]can't delete data K=[{}] E=[{}]", cli_key, mDBLogic.getErrMsg());
				setStatus(ABNORMAL);
			}
			else
			{
				t_mov += mDBLogic.getRunningTime();
			
				mLogModule.info("MOV U=[{}] K=[{}] TB=[{}] T=[{}] ", mSession.getId(), cli_key, mMsgData.get(UrlPlus.DT_CLI).substring(0, 6), t_mov + "");
			}
		}
		else
		{
			// update_on_submitres is used when checkDeliverAck stored an MW_URL for this row, and
			// update_result otherwise.
			if(dbParams.containsKey(UrlPlus.MW_URL))
			{
				// submit result 시점의 URL 정보를 같이 기록한다.
				if(mDBLogic.update("update_on_submitres", dbParams) < 0)
				{
					Log.getLogx("sys").error("[E-1003]can't update data K=[{}] E=[{}]", cli_key, mDBLogic.getErrMsg());
					setStatus(ABNORMAL);
				}
			}
			else
			{
				if(mDBLogic.update("update_result", dbParams) < 0)
				{
					Log.getLogx("sys").error("[E-1003]can't update data K=[{}] E=[{}]", cli_key, mDBLogic.getErrMsg());
					setStatus(ABNORMAL);
				}
			}
		}
	}

	// Statistic 테이블을 업데이트한다.
	void updateStats(int result)
	{
		// 1. 사용의 유무를 판단한다.
		if(ConfigInfo.IS_URLPLUS_USE_STATS == true)
		{
			// Stats rows are keyed by CLI_ETC1, the first eight characters of DT_CLI and the
			// billing ID stored under CLI_ETC2. Every caller runs updateResult first, which
			// matters because the truncated DT_CLI overwrites the shared dbParams entry. DT_CLI
			// must be at least eight characters long.
			dbParams.put(UrlPlus.CLI_ETC1, mMsgData.get(UrlPlus.CLI_ETC1));
			dbParams.put(UrlPlus.CLI_ETC3, mMsgData.get(UrlPlus.CLI_ETC3));
			String BILL_ID  = mMsgData.get(UrlPlus.BILL_ID);
			if(BILL_ID ==null||BILL_ID.equals(""))
			{
				BILL_ID = mSession.getId();
			}
			dbParams.put(UrlPlus.CLI_ETC2, BILL_ID);

			String dt_cli = mMsgData.get(UrlPlus.DT_CLI);
			dt_cli = dt_cli.substring(0, 8);
			dbParams.put(UrlPlus.DT_CLI, dt_cli);	// 년월일까지만 대입한다.
			// Code 1000 goes to update_on_dak_to_stats; any other code goes to
			// update_on_dak_f_to_stats.
			String query = "update_on_dak_to_stats";
			if(result != 1000)
			{
				query = "update_on_dak_f_to_stats";
			}

			// 해당 키로 적재된 레코드를 업데이트한다.
			int n_res = updateResult(query, dbParams);
			// The query-name overload of updateResult returns a count; zero or less means no stats
			// row matched, so one is inserted with SVC_TP added.
			if(n_res <= 0)
			{
				// 레코드가 없는 경우 새로 적재를 한다.
				Log.getLogx("sys").info("Stats Table has no data. Create new data. Key=[{},{},{}]",
						dbParams.get(UrlPlus.CLI_ETC1), dt_cli, dbParams.get(UrlPlus.CLI_ETC2));
				dbParams.put(UrlPlus.SVC_TP, mMsgData.get(UrlPlus.SVC_TP));
				n_res = updateResult("insert_into_stats", dbParams);
				if(n_res < 0)
				{
					// A unique violation on insert means the row already exists, so the update is
					// tried once more; any other insert error, or a failed retry, sets ABNORMAL
					// and skips the completion log.
					String dbErrCode = mDBLogic.getDBErrorCode().getErrorCode();
					if(dbErrCode.equals(DBErrorCode.R_UNIQUE_VIOLATION) == true)
					{
						// duplicate 가 발생하는 레코드는 이미 생성된 경우이다. 이 경우는 업데이트 과정을 반복한다.
						n_res = updateResult(query, dbParams);
						if(n_res < 0)
						{
							setStatus(ABNORMAL);
							return;
						}
					}
					else
					{
						setStatus(ABNORMAL);
						return;
					}
				}
			}

			Log.getLogx("sys").info("Complete Update StatsTable. Key=[{},{},{}] T=[{}]",
					dbParams.get(UrlPlus.CLI_ETC1), dt_cli, dbParams.get(UrlPlus.CLI_ETC2), mDBLogic.getRunningTime()+"");
		}
	}

	/**
	 * Reads one reply for the row held in mMsgData. A reply code other than mDAKProtocol returns
	 * -1 with ABNORMAL and writes nothing. Otherwise code 1000 sets status 1 and a fail count of
	 * 0, any other code sets status 2 and a fail count of 1, and both paths write the result and
	 * stats before returning 0.
	 */
	@Override
	public int checkDeliverAck()
	{
		String cli_key = mMsgData.get(UrlPlus.CLI_KEY);
		
		String s_res = mNet.waitMessage();
		
		// 2. 데이터를 받지 못한 경우
		if(s_res.equals(mDAKProtocol) == false)
		{
			Log.getLogx("sys").warn("can't recv DLV ACK. K=[{}] s_res=[{}], Err=[{}]", cli_key, s_res, 
					mNet.getErrMsg());

			// 데이터를 받지 못하였으니 일단 status_failed 로 설정
			setStatus(ABNORMAL);
			return -1;
		}

		// 2. 수신 데이터를 파싱하여 결과를 획득한다.
		int result = mNet.getInt(UrlPlus.RSLT);
		
		// 3. 정상 전송시의 처리
		if(result == 1000)
		{
			dbParams.put(UrlPlus.STATUS, "1");
			dbParams.put(UrlPlus.EXC_STATUS, "1");
			dbParams.put(UrlPlus.EXC_RSLT, result + "");
			dbParams.put(UrlPlus.TOT_FAIL_CNT,"0");

			// 결과값에 URL이 포함된 경우 URL도 함께 업데이트한다.
			if(mNet.getString(UrlPlus.MW_URL) != null)
			{
				// Storing the URL makes updateResult pick update_on_submitres for this row.
				dbParams.put(UrlPlus.MW_URL, mNet.getString(UrlPlus.MW_URL));
			}
		}
		// 4. 오류 전송시의 예외처리
		else
		{
			// 전송실패
			dbParams.put(UrlPlus.STATUS, "2");
			dbParams.put(UrlPlus.TOT_FAIL_CNT,"1");
			dbParams.put(UrlPlus.EXC_STATUS, "2");
		}
		updateResult(cli_key, result+"");
		
		mLogModule.info("DLV ACK U=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), cli_key, result+"", mDBLogic.getRunningTime()+"");

		// 3. Stats Table 업데이트
		updateStats(result);

		// 4. 정상적으로 처리됨을 리턴한다.
		return 0;
	}
	
	/**
	 * Returns 0 only when the link check is sent and the next message has code 2021; a send
	 * failure or any other reply returns -1.
	 */
	@Override
	public int doPingPong()
	{
		// 1. PING 전송
		if(mNet.Link() == false)
		{
			Log.getLogx("sys").error("[E-2003]can't ping. Err=[{}]", mNet.getErrMsg());
			return -1;
		}
		mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());

		// 2. PONG 수신 확인
		String s_res = mNet.waitMessage();
		if(s_res.equals("2021") == true)
		{
			mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
		}
		// pong 을 받지 못하면 disconnect 이다.
		else
		{
			Log.getLogx("sys").error("[E-2002]can't recv pong. s_res=[{}] err=[{}]", s_res, mNet.getErrMsg());
			return -1;
		}
		
		return 0;
	}

	/**
	 * Rebuilds the connection from scratch in a fixed order: close, connect to the session
	 * address, authenticate, then bind. Authentication needs reply 1011 and binding needs reply
	 * 2011, each with RSLT 1000, and any failed stage returns -1. Only after the bind are the
	 * encrypted columns, the AES key and the socket read timeout set, and the method returns 1.
	 */
	@Override
	public int doAbnormalForPacket()
	{
		// default port info는 미리 설정해 둔다.
		mNet.close();
		mNet.setHostIP(mSession.getIp());
		mNet.setHostPort(Util.atoi(mSession.getPort()));

		// 소켓 생성
		if(mNet.makeSocket() == false)
		{
			Log.getLogx("sys").error("[E-2001]{} can't auth to LGU+ URL Plus Server with=[{}]. Err[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}

		// 패킷 전송이 안되거나 데이터를 받지 못한 경우 
		if(mNet.auth() < 0)
		{
			Log.getLogx("sys").error("[E-2001]{} AUTH Fail. Session[{}]. Err[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}

		// 데이터를 받지 못한 경우 처리
		String s_res = mNet.waitMessage();
		if(!s_res.equals("1011"))
		{
			Log.getLogx("sys").error("[E-2001]{} AUTH_ACK Fail. Session[{}]. Err=[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}
			
		int code = mNet.getInt(UrlPlus.RSLT);
		if(code != 1000)
		{
			Log.getLogx("sys").error("[E-2001]{} AUTH_ACK XML Fail.[{}]. Code=[{}] Desc=[{}] err=[{}]", getName(), mSession, code+"", mNet.getString("DESC"), mNet.getErrMsg());
			return -1;
		}
		
		if(mNet.readyToBind() == false)
		{
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ URL Plus Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}

		if(mNet.bind() < 0)
		{
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ URL Plus Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}
		
		s_res = mNet.waitMessage();
		if(s_res.equals("2011") == false)
		{
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ URL Plus Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}

		code = mNet.getInt(UrlPlus.RSLT);
		if(code != 1000)
		{
			Log.getLogx("sys").error("[E-2001]{} BIND_ACK XML Fail.[{}]. Code=[{}] Desc=[{}] err=[{}]", getName(), mSession.bindString(), code+"", mNet.getElements(), mNet.getErrMsg());
			return -1;
		}
		
		// BIND_ACK 때 구해와야 할 파라메터 획득
		// encrypt column을 설정한다.
		encColumnStr = mNet.getString("ENCRYPT_COLUMS");
		// The list from the bind acknowledgement must be non-null for the split, and it must be
		// set before getEncParams runs in doNormalService.
		setEncColumnStr();
		// aes key를 설정한다.
		aes.setKey(mSession.getSKey());
		
		mNet.setSoTimeOut(mSocketTimeout);

		Log.getLogx("sys").info(getName() + "=[{}] is connected to LGU+ URL Plus Server", mSession.bindString());
		return 1;
	}
	
	/**
	 * Splits on commas and trims each name, so "A, B" gives A and B.
	 */
	public void setEncColumnStr() {
		encColumns = encColumnStr.split(",");
		for(int i = 0; i<encColumns.length; i++) {
			encColumns[i] = encColumns[i].trim();
		}
	}
	



	/**
	 * Replaces each map value whose key is in encColumns with its AES Base64 form and returns the
	 * same map; listed keys that are absent are ignored.
	 */
	public HashMap<String, String> getEncParams(HashMap<String, String> param) {
		for(int i = 0; i<encColumns.length; i++) {
			String thisParamKey = encColumns[i];
			if(param.containsKey(thisParamKey)) {
				String thisParamValue = param.get(thisParamKey);
				String thisEncParamValue = aes.encryptToBase64(thisParamValue);
				param.put(thisParamKey, thisEncParamValue);
			}
		}

		return param;
	}
	
}
