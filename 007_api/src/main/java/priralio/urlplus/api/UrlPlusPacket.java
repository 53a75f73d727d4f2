package priralio.urlplus.api;

import java.util.HashMap;

import bririvio.net.packet.YPacket;
import bririvio.security.RSA;
import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * Packet Class For UrlPlus
 *
 */
public class UrlPlusPacket extends YPacket {
	public UrlPlusSession           mSession     = null;// MS Session
	RSA                             mRSA         = null;// 암호화 handler
	HashMap<String, String>         mData        = new HashMap<String, String>();
	HashMap<String, String>         mResultData  = new HashMap<String, String>();

	/**
	 * Write buffer is 800 * 1024 = 819200 bytes; the session must already hold the private key.
	 */
	public UrlPlusPacket(UrlPlusSession aSession) {
		setWriteBufferSize(800 * 1024);
		mSession = aSession;
		mRSA     = new RSA();
		mRSA.setPrivateKey(mSession.getPKey());// 비밀번호 암호화를 위한 Private Key 설정.
	}
	
	public int auth() {// MS에 접속하고 id/비밀번호를 전송하여 인증처리요청.
		mData.clear();
		// The encrypted password is kept on the session because bind() resends it instead of the
		// plain one.
		mSession.setEPwd( mRSA.encryptToBase64( mSession.getNPwd() ) );// 평문비밀번호를 RSA 암호화하여 세션정보에 설정
		mData.put(UrlPlus.CLI_ID, mSession.getId() );
		mData.put("PASSWD", mSession.getEPwd() ); 	// 평문비밀번호를 RSA 암호화하여 전송한다.
		mData.put("SESSION_TYPE", mSession.getType() );
		// Returns -1 on send failure and 0 otherwise; bind() uses -2, so callers can tell the two
		// steps apart.
		if( Send( "1010", mData ) < 0 )//전송한다.
			return -1;
		return 0;
	}
	
	public int bind() {// MS에 접속하고 Rs에 접속하기 위한 정보를 요청
		return bind( null );
	}
	public int bind( String aStrEnColumn ) {// MS에 접속하고 Rs에 접속하기 위한 정보를 요청
		mData.clear();
		mData.put(UrlPlus.CLI_ID, mSession.getId() );
		mData.put("PASSWD", mSession.getEPwd() ); 	// 암호화된 비밀번호를 전송한다.
		mData.put("SESSION_KEY", mSession.getSKey() ); 	// 세션키를 전송한다.
		mData.put("SESSION_TYPE", mSession.getType() );
		mData.put("CLIENT_INFO", mSession.getInfo() );
		if( Send( "2010", mData ) < 0 )//Rs 접속정보를 요청한다.
			return -2;
		return 0;
	}
	
	// 위 bind로 받은 정보를 통해, OS(RS)진입을 위한 준비
	public boolean readyToBind() {
		// Reads fields of the last received packet, so it must follow the reply to bind(); a
		// missing field becomes the text "null".
		mSession.setRsIp( getElements().get("RS_IP")+"" );// Rs Ip를 설정
		mSession.setRsPort( getElements().get("RS_PORT")+"" );// Rs Port를 설정
		String skey = mRSA.decrypt( getElements().get("SESSION_KEY")+"" );// SKey를 복호화하여 세션정보에 설정한다.
		mSession.setSKey( skey );// 세션키를 설정
		// The existing connection is closed before the host is changed, so the new socket goes to
		// the RS address.
		super.close();//기존 Client를 종료한다.
		// 소켓을 생성한다.
		setHostIP( mSession.getRsIp() );
		setHostPort( Util.atoi( mSession.getRsPort() ) );
		return super.makeSocket();
	}

	public String getRsIP() {
		return getElements().get("RS_IP")+"";// Rs Ip를 리턴
	}

	public String getRsPort() {
		return getElements().get("RS_PORT")+"";// Rs Port를 리턴
	}

	// NAT 환경에서 위 bind로 받은 정보를 통해, OS(RS)진입을 위한 준비
	public boolean readyToBindNAT( String aIP, String aPort ) {
		mSession.setRsIp(aIP);// Rs Ip를 설정
		mSession.setRsPort(aPort);// Rs Port를 설정
		String skey = mRSA.decrypt( getElements().get("SESSION_KEY")+"" );// SKey를 복호화하여 세션정보에 설정한다.
		mSession.setSKey(skey);// 세션키를 설정
		super.close();//기존 Client를 종료한다.
		// 소켓을 생성한다.
		setHostIP( mSession.getRsIp() );
		setHostPort( Util.atoi( mSession.getRsPort() ) );
		return super.makeSocket();
	}

	// MS에서 작업이 되었음을 확인하는 Ack 를 보낸다.
	public boolean ReportAck( String aType, String aCliKey, String aRslt, String aDesc ) {
		mData.clear();
		mData.put( UrlPlus.CLI_KEY, aCliKey);
		mData.put( UrlPlus.RSLT, aRslt );
		mData.put( "DESC", aDesc );
		if( Send( aType, mData ) < 0 )//전송한다.
			return false;
		return true;		
	}

	// default 타입(2041)으로 확인 Ack 를 보낸다.
	public boolean ReportAck( String aCliKey, String aRslt, String aDesc ) {
		// Same as the four-argument overload with the type fixed to 2041.
		mData.clear();
		mData.put( UrlPlus.CLI_KEY, aCliKey);
		mData.put( UrlPlus.RSLT, aRslt );
		mData.put( "DESC", aDesc );
		if( Send( "2041", mData ) < 0 )//전송한다.
			return false;
		return true;		
	}
	// MS에 지속적으로 접속가능하다는 Alive Request
	public boolean Link() {
		mData.clear();
		// The current millisecond time serves as the sequence number, so each alive request
		// carries a new value.
		mData.put( UrlPlus.NUM, System.currentTimeMillis()+"" );
		mData.put( UrlPlus.TIME, Timex.toFormat("yyyy/MM/dd HH:mm:ss") );
		if( Send( "2020", mData ) < 0 )//전송한다.
			return false;
		return true;		
	}
	// MS에 접속가능하다는 Alive Ack
	public boolean LinkAck() {
		mData.clear();
		mData.put( UrlPlus.NUM, System.currentTimeMillis()+"" );
		mData.put( UrlPlus.TIME, Timex.toFormat("yyyy/MM/dd HH:mm:ss") );
		if( Send( "2021", mData ) < 0 )//전송한다.
			return false;
		return true;
	}
}
