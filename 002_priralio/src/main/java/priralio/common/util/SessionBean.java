/*
 * Holds one relay account and hands its connection and login fields to a client session. Setters
 * fill it one field at a time. The two copy methods each push the same eight values onto their
 * client's session: type, address, port, login, both passwords, the private key value and the
 * rate. The session number, send ratio and emergency alarm fields are not copied.
 */
package priralio.common.util;

import java.util.ArrayList;

import priralio.mmsplus.api.MMSPlusSession;
import priralio.urlplus.api.UrlPlusSession;

/**
 * One relay account of session.xml: its relay type (class id), address, login and the
 * emergency alarm that a Sender writes when the connection drops or comes back.
 */
public class SessionBean {
	String mClassId = null;
	/**
	 * Shown after '#' in toString, which lets two accounts of one class id be told apart in the
	 * log.
	 */
	int mSessionNum = 0;
	String mIp = null;
	String mPort = null;
	String mId = null;
	String mNPwd = null;	// plain password
	String mEPwd = null;	// encrypted password
	String mPKey = null;
	int mCps = 0;
	int mSendRatio = 0;
	/**
	 * Starts empty, not null, so addEmergencyTel works before any setEmergencyTel. setEmergencyTel
	 * keeps the caller's list itself, so later adds go into that same list.
	 */
	ArrayList<String> mEmergencyTel = new ArrayList<String>();
	/**
	 * The emergency callback and message start as empty text, unlike the login fields above, which
	 * start null.
	 */
	String mEmergencyCallback = "";
	String mEmergencyMsg = "";

	public String getClassId() { return mClassId; }
	public void setClassId(String class_id) { mClassId = class_id; }

	public int getSessionNum() { return mSessionNum; }
	public void setSessionNum(int session_num) { mSessionNum = session_num; }

	public String getIp() { return mIp; }
	public void setIp(String ip) { mIp = ip; }

	public String getPort() { return mPort; }
	public void setPort(String port) { mPort = port; }
	/**
	 * Stores the number as text, e.g. 8000 as "8000", so both overloads fill the one String field
	 * that the client sessions receive.
	 */
	public void setPort(int port) { mPort = String.valueOf(port); }

	public String getId() { return mId; }
	public void setId(String id) { mId = id; }

	public String getNPwd() { return mNPwd; }
	public void setNPwd(String npwd) { mNPwd = npwd; }

	public String getEPwd() { return mEPwd; }
	public void setEPwd(String epwd) { mEPwd = epwd; }

	public String getPKey() { return mPKey; }
	public void setPKey(String pkey) { mPKey = pkey; }

	public int getCps() { return mCps; }
	public void setCps(int cps) { mCps = cps; }

	public int getSendRatio() { return mSendRatio; }
	public void setSendRatio(int send_ratio) { mSendRatio = send_ratio; }

	public ArrayList<String> getEmergencyTel() { return mEmergencyTel; }
	public void setEmergencyTel(ArrayList<String> tels) { mEmergencyTel = tels; }
	public void addEmergencyTel(String tel) { mEmergencyTel.add(tel); }

	public String getEmergencyCallback() { return mEmergencyCallback; }
	public void setEmergencyCallback(String callback) { mEmergencyCallback = callback; }

	public String getEmergencyMsg() { return mEmergencyMsg; }
	public void setEmergencyMsg(String msg) { mEmergencyMsg = msg; }

	/** Copies this account into the MMSPlus client's session. */
	public void getMMSPlusSessionBean(MMSPlusSession session) {
		// Session number, send ratio and the emergency fields are not copied here.
		session.setType(mClassId);
		session.setIp(mIp);
		session.setPort(mPort);
		session.setId(mId);
		session.setNPwd(mNPwd);
		session.setEPwd(mEPwd);
		session.setPKey(mPKey);
		session.setCps(mCps);
	}

	/** Copies this account into the UrlPlus client's session. */
	public void getUrlPlusSessionBean(UrlPlusSession session) {
		// Copies the same eight values as getMMSPlusSessionBean, so a field added to one copy
		// usually belongs in both.
		session.setType(mClassId);
		session.setIp(mIp);
		session.setPort(mPort);
		session.setId(mId);
		session.setNPwd(mNPwd);
		session.setEPwd(mEPwd);
		session.setPKey(mPKey);
		session.setCps(mCps);
	}

	/** The account as logged, without its passwords. */
	public String toString() {
		return "[" + mClassId + "#" + mSessionNum + "] " + mId + "@" + mIp + ":" + mPort;
	}
}
