/*
 * Builds and sends the client side of the login, keep-alive, report and template exchanges over a
 * YPacket connection. A session supplies the credentials and RSA key and receives the values
 * derived along the way. auth encrypts the plain password and stores it; readyToBind (or
 * readyToBindNAT) then takes the relay address and decrypted session key from the received
 * elements and reconnects; bind finally sends the encrypted password and session key. Each send
 * method refills the shared mData map before calling Send, so every call overwrites the previous
 * contents.
 */
package priralio.mmsplus.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bririvio.net.packet.YPacket;
import bririvio.net.packet.YPacketFileField;
import bririvio.security.RSA;
import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSPlusPacket extends YPacket
{
	public MMSPlusSession mSession = null;
	
	RSA mRSA = null;
	
	HashMap<String, String> mData = new HashMap<String, String>();
	HashMap<String, String> mResultData = new HashMap<String, String>();
	ArrayList<MMSPlusAttach> mAttachList = new ArrayList<MMSPlusAttach>();
	
	
	/**
	 * The session must already hold its private key. The constructor loads it into a new RSA
	 * object, which is used both to encrypt the password and to decrypt the session key.
	 */
	public MMSPlusPacket(MMSPlusSession session)
	{
		setWriteBufferSize(MMSPlusM.PACKET_MAX_SIZE);
		mSession = session;
		
		mRSA = new RSA();
		mRSA.setPrivateKey(mSession.getPKey());;
	}
	
	public int auth()
	{
		// 패킷으로 변경
		mData.clear();
		
		// 암호
		String encrypted_passwd = mRSA.encryptToBase64(mSession.getNPwd());
		// If encryption fails, nothing is sent and the session's encrypted password is left as it
		// was. The return value is -2 for this case, -1 for a failed Send and 0 for success.
		if (encrypted_passwd == null)
		{
			setErrMsg("can't encrypt passwd. err=[{}]", new String[]{mRSA.getErrMsg()});

			return -2;
		}
		
		mSession.setEPwd(encrypted_passwd);
		
		mData.put(MMSPlusField.session_type, mSession.getType()); 
		mData.put(MMSPlusField.id, mSession.getId());
		mData.put(MMSPlusField.password, mSession.getEPwd());
		
		if (Send(MMSPlusM.AUTH, mData) < 0)
			return -1;
		
		return 0;
	}
	
	public int bind()
	{
		return bind(null);
	}

	public int bind(String encColumnStr)
	{
		// 패킷으로 변경
		mData.clear();
		mData.put(MMSPlusField.id, mSession.getId());
		mData.put(MMSPlusField.password, mSession.getEPwd());
		
		mData.put(MMSPlusField.session_type, mSession.getType());
		// encColumnStr may be null, as the no-argument bind passes it; it is put into the map
		// as-is.
		mData.put(MMSPlusField.encoding_columns, encColumnStr);
		
		mData.put(MMSPlusField.session_key, mSession.getSKey());
		
		mData.put(MMSPlusField.client_info, mSession.getInfo());


		if (Send(MMSPlusM.BIND, mData) < 0)
			return -2;
		
		return 0;
	}
	
	public boolean readyToBind()
	{
		mSession.setRsIp(getElements().get(MMSPlusField.rs_ip) + "");
		mSession.setRsPort(getElements().get(MMSPlusField.rs_port) + "");
		
		// The session key arrives encrypted and is decrypted here with the private key, so bind
		// must run after this step to send the decrypted value.
		mSession.setSKey(mRSA.decrypt(getElements().get(MMSPlusField.session_key) + ""));
		
		// 연결종료
		super.close();
		
		// 연결
		setHostIP(mSession.getRsIp());
		setHostPort(Util.atoi(mSession.getRsPort()));
		
		return super.makeSocket();
	}
	
	public String getRsIP() {
		return getElements().get(MMSPlusField.rs_ip) + "";		
	}
	
	public String getRsPort() {
		return getElements().get(MMSPlusField.rs_port) + "";		
	}
	
	// 재접속 주소를 직접 지정하여 접속 (NAT 환경)
	public boolean readyToBindNAT(String rs_ip, String rs_port)
	{
		mSession.setRsIp(rs_ip);
		mSession.setRsPort(rs_port);
		
		mSession.setSKey(mRSA.decrypt(getElements().get(MMSPlusField.session_key) + ""));
		
		// 연결종료
		super.close();
		
		// 연결
		setHostIP(mSession.getRsIp());
		setHostPort(Util.atoi(mSession.getRsPort()));
		
		return super.makeSocket();
	}
	
	// 발송결과를 보고자.
	public boolean ReportAck(String cli_key, String result, String description)
	{
		// 패킷으로 변경
		mData.clear();
		mData.put(MMSPlusField.cli_key, cli_key);
		mData.put(MMSPlusField.result, result);
		mData.put(MMSPlusField.description, description);
				
		if (Send(MMSPlusM.REPORT_ACK, mData) < 0)
			return false;
		
		return true;
	}
	
	public boolean Link()
	{
		// 패킷으로 변경
		mData.clear();
		mData.put(MMSPlusField.num, System.currentTimeMillis() + "");
		mData.put(MMSPlusField.time, Timex.toFormat("yyyy/MM/dd HH:mm:ss"));
		if (Send(MMSPlusM.LINK, mData) < 0)
			return false;
		
		return true;
	}
	
	public boolean LinkAck()
	{
		// 패킷으로 변경
		mData.clear();
		mData.put(MMSPlusField.num, System.currentTimeMillis() + "");
		mData.put(MMSPlusField.time, Timex.toFormat("yyyy/MM/dd HH:mm:ss"));
		if (Send(MMSPlusM.LINK_ACK, mData) < 0)
			return false;
		
		return true;
	}

	public boolean sendTemplate(HashMap<String, String> data)
	{
		mData = data;
		mAttachList.clear();

		String templateXML = null;
		
		// The single file entry carries only the path from TEMPLATE_PATH. Send receives it
		// alongside the caller's map, which now also backs mData.
		String thisFilePath = mData.get(MMSPlus.TEMPLATE_PATH);
		List<Map<String, String>> files = new ArrayList<Map<String,String>>();
		Map<String, String> file_info = null;
		
		file_info = new HashMap<String, String>();
		file_info.put(YPacketFileField.FILEPATH, thisFilePath);
		files.add(file_info);
		
		if (Send(MMSPlusM.TEMPLATE, mData, files) < 0)
			return false;

		return true;
	}
}
