package priralio.urlplus.api;

/**
 * Holds the connection state shared with UrlPlusPacket. ip and port are the first address; rsip
 * and rsport are filled from the auth reply and are used for bind.
 */
public class UrlPlusSession
{
	// 접속방식
	String type;
	
	// 접속IP 
	String ip;
	
	// 접속PORT 
	String port;
	
	// 재접속IP 
	String rsip;
	
	// 재접속PORT 
	String rsport;
	
	// 인증아이디
	String id;
	
	// 인증암호평문
	String npwd;
	
	// 인증암호암호화 
	String epwd;
	
	// 개인 키
	String pkey;
	
	// 세션키 (접속확정이후 설정되는 키)
	String skey;
	
	// 정보
	String info;
	
	/**
	 * This has no getter in this class.
	 */
	int cps;
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public String getPort()
	{
		return port;
	}
	
	public void setPort(String port)
	{
		this.port = port;
	}

	public String getRsIp()
	{
		return rsip;
	}
	
	public void setRsIp(String rsip)
	{
		this.rsip = rsip;
	}
	
	public String getRsPort()
	{
		return rsport;
	}
	
	public void setRsPort(String rsport)
	{
		this.rsport = rsport;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getNPwd()
	{
		return npwd;
	}
	
	public void setNPwd(String npwd)
	{
		this.npwd = npwd;
	}
	
	public String getEPwd()
	{
		return epwd;
	}
	
	public void setEPwd(String epwd)
	{
		this.epwd = epwd;
	}
	

	public String getPKey()
	{
		return pkey;
	}
	
	public void setPKey(String pkey)
	{
		this.pkey = pkey;
	}

	public String getSKey()
	{
		return skey;
	}
	
	public void setSKey(String skey)
	{
		this.skey = skey;
	}
	
	/**
	 * info has no setter here. Only code in this package can set it, since the field is
	 * package-private.
	 */
	public String getInfo()
	{
		return info;
	}
	
	public void setCps(int cps) {
		this.cps = cps;
	}

	/**
	 * Shows the first address. bindString shows the reconnect address and the session key instead.
	 */
	public String toString()
	{
		return "[" + getType() + "] " + getIp() + ":" + getPort() + " " + getId() + " " + getInfo();
	}
	
	/**
	 * Meant for use after auth has filled rsip, rsport and skey; before that they print as "null".
	 */
	public String bindString()
	{
		return "[" + getType() + "] " + getRsIp() + ":" + getRsPort() + " " + getId() + " [" + getSKey() + "]";
	}
}
