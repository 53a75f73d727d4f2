/*
 * Sends and receives line-based text messages over the connection inherited from Net: a HEAD line
 * carrying a type, key:value lines, then a TAIL line. Callers fill the outgoing table with
 * addData, set the type with setHeadType and call Send, which frames, writes and then clears the
 * type, so every send needs a new setHeadType. waitMessage reads lines until the TAIL, fills the
 * read table and returns the type or an SSERR-prefixed error code; the PlaneText pair carries free
 * text instead of pairs. The read and write buffers keep the last raw message for getDump.
 */
package bririvio.net.packet;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import bririvio.net.Net;
import bririvio.util.Base64;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/**
 * Simple String Packet Protocol Format<p>
 * HEAD_TAG:type   (HEAD)<p>
 * key:value<p>
 * .<p>
 * .<p>
 * TAIL_TAG:       (TAIL)<p>
 */

public class SimpleStringPacket extends Net {

	public static final String ERROR_PREFIX = "SSERR";
	public static final String PACKET_ERROR = "SSERR_PACKET";
	public static final String SOCKET_ERROR = "SSERR_SOCKET";
	public static final String NODATA = "SSERR_NODATA";

	/**
	 * The tags are static, so setHeadNTailTag changes framing for every instance in the process,
	 * and both peers must use the same string.
	 */
	static String HEAD_TAG = "START#BRIRIVIO";
	static String TAIL_TAG = "END#BRIRIVIO";
	static String DEL_TAG = ":";

	/**
	 * Only the socket and host/port constructors call init to replace this with line.separator;
	 * the no-argument constructor keeps \r\n.
	 */
	String LF = "\r\n"; //default
	StringBuffer mWriteBuffer = new StringBuffer();
	StringBuffer mReadBuffer = new StringBuffer();

	String header = "";

	Hashtable<String, String> mHtWrite = new Hashtable<String, String>();
	Hashtable<String, String> mHtRead = new Hashtable<String, String>();

	/**
	 * waitMessage processes up to max_line + 1 lines; values longer than max_length_of_line
	 * characters are refused.
	 */
	int max_line = 100000;
	int max_length_of_line = 2048;
	SpeedGun mSpeedGun = new SpeedGun();

	public SimpleStringPacket() 
	{		
		super();
	}

	public SimpleStringPacket(String host_ip, int host_port)
	{
		super();
		this.setHostIP(host_ip);
		this.setHostPort(host_port);

		init();
	}

	public SimpleStringPacket(Socket socket) 
	{
		super(socket);
		init();
	}

	public void setHeadNTailTag(String str)
	{
		HEAD_TAG = "START#" + str;
		TAIL_TAG = "END#" + str;
	}

	public void setMaxLineToRead(int nn)
	{
		max_line = nn;
	}

	public void init()
	{
		try {
			LF = System.getProperties().getProperty("line.separator");
		} catch (Exception exx){
			//fall back to "\r\n"
			exx.printStackTrace();
			LF = "\r\n";
		}
	}

	public void setHeadType(int ttype)
	{
		setHeadType("" + ttype);
	}

	public void setHeadType(String ttype)
	{
		header = ttype;
	}

	/**
	 * A key equal to either tag would be read back as framing, so such a table is refused.
	 */
	private boolean checkReservedWord(Hashtable<String, String> ht)
	{
		if (ht.containsKey(HEAD_TAG))
		{
			this.setErrMsg("The tag=[" + HEAD_TAG + "] is not allowed to use!");
			return false;
		}

		if (ht.containsKey(TAIL_TAG))
		{
			this.setErrMsg("The tag=[" + TAIL_TAG + "] is not allowed to use!");
			return false;
		}

		return true;
	}

	public void clearSendData()
	{
		mHtWrite.clear();
	}

	public boolean addData(String key, int value)
	{
		return addData(key, "" + value);
	}
	/**
	 * Base64-encodes the value so embedded line breaks survive the line format; the receiver must
	 * read it with getStringHavingLF, and the length limit applies to the encoded text.
	 */
	public boolean addDataHavingLF(String key, String value)
	{

		String b64Value = Base64.encode2String(value);

		return addData(key, b64Value);

	}
	public boolean addData(String key, String value)
	{
		// A null key or value is ignored but still reported as success.
		if (key==null){ return true;}
		else if (value==null){ return true;}
		else if (key.startsWith(ERROR_PREFIX)){
			this.setErrMsg("start with 'SSERR' is reserved keyword. use the other word.");
			return false;
		}

		// With the default limit a value of exactly 2048 characters passes and 2049 fails.
		if (value.length() > max_length_of_line) {
			this.setErrMsg("the length of line is too long. it should be less than " + max_length_of_line);
			return false;
		}

		mHtWrite.put(key, value);

		return true;
	}

	public boolean Send()
	{
		return Send(mHtWrite);
	}

	public long runningTime()
	{
		return mSpeedGun.getRunningTime();
	}

	/**
	 * The key and length checks repeat here because this overload accepts any table, not only one
	 * filled by addData. Hashtable enumeration order is unspecified, so key lines may go out in
	 * any order.
	 */
	public boolean Send(Hashtable<String, String> ht)
	{
		mSpeedGun.start();
		//clear current buffer
		mWriteBuffer.delete(0, mWriteBuffer.length());
		//header 미설정시 에러 발생
		if (header.length() ==0){
			this.setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}

		//special word 처리
		if (!checkReservedWord(ht)) return false;

		mWriteBuffer.append(HEAD_TAG + DEL_TAG + header + LF );

		String key, value;
		Enumeration<String> en = ht.keys();
		while(en.hasMoreElements()){
			key = en.nextElement();	
			value = ht.get(key);

			//key validation check
			if (key.startsWith(ERROR_PREFIX)){
				this.setErrMsg("start with 'SSERR' is reserved keyword. use the other word.");
				return false;
			}
			//value validation check
			if (value.length() > max_length_of_line) {
				this.setErrMsg("the length of line is too long. it should be less than " + max_length_of_line);
				return false;
			}

			//\n 이 포함된 값은 라인 형식을 깨뜨리므로 보내지 않는다
			if(value.indexOf("\n") >= 0){
				continue;
			}

			mWriteBuffer.append(key + DEL_TAG + value + LF );
		}

		mWriteBuffer.append(TAIL_TAG + DEL_TAG);

		boolean b_res = this.write(mWriteBuffer.toString());
		mSpeedGun.stop();

		//header clear
		header = "";

		return b_res;
	}

	/**
	 * Any type other than "read", ignoring case, returns the last written message.
	 */
	public String getDump(String type)
	{
		if (type.toLowerCase().equals("read"))
		{
			return mReadBuffer.toString();
		} else {
			//default write dump
			return mWriteBuffer.toString();
		}
	}

	public String getStringHavingLF(String name)
	{
		String value = getString(name);

		String new_value = Base64.decode2String(value);

		return new_value;

	}
	public String getString(String name)
	{
		return mHtRead.get(name);
	}

	public int getInt(String name)
	{
		return Util.atoi(getString(name));
	}


	//return header type
	public String waitMessage()
	{
		String str = "";
		int cnt = 0;
		boolean bhead = false;
		boolean btail = false; //정상적인 tag 를 찾았는지 확인하기 위해

		// A message whose first line is the TAIL returns this unchanged; otherwise the HEAD value
		// or an SSERR constant is returned.
		String header_type = "Undefined";

		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());

		mSpeedGun.start();

		while(true)
		{
			str = this.read();

			if (str==null) {
				// A read status of -100 maps to NODATA; any other null read maps to SOCKET_ERROR.
				if (this.getReadStatus() == -100)
					return NODATA;
				else
					return SOCKET_ERROR;
			}

			mReadBuffer.append(str + LF);

			if (cnt++ > max_line) break;

			if (str.startsWith(TAIL_TAG))
			{
				btail = true;
				break;
			}

			//DEL_TAG 가 포함 되지 않으면, parsing 에러

			if (str.indexOf(DEL_TAG) <= 0) {
				// indexOf <= 0 rejects both a line with no colon and one with an empty key.
				this.setErrMsg("invalid line format. line=[" + str + "]");
				return PACKET_ERROR;
			}

			// Splitting at the first colon lets values contain colons: "a:b:c" gives key a and
			// value b:c.
			String key = str.substring(0, str.indexOf(DEL_TAG));
			String value = str.substring(str.indexOf(DEL_TAG) + 1);

			if (key.equals(HEAD_TAG)){
				header_type = value;
			} else {
				// A repeated key keeps the last value read.
				mHtRead.put(key, value);
			}


			//첫 줄은 HEAD tag 여야 함
			if (!bhead)
			{
				// This check runs after storing, so a non-HEAD first line is already in mHtRead
				// when PACKET_ERROR is returned.
				if (key.equals(HEAD_TAG))
				{
					bhead = true;
					continue;
				}

				this.setErrMsg("HEAD tag is required. but line=[" + str + "]");

				return PACKET_ERROR;
			}
		}

		mSpeedGun.stop();

		if (cnt > max_line) 
		{
			this.setErrMsg("too long lines. body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}

		if (!btail) 
		{
			this.setErrMsg("TAIL tag is required body=[" + mReadBuffer + "]");

			return PACKET_ERROR;
		}

		return header_type;
	}

	/**
	 * Text is written verbatim between the tags with no length or newline checks, unlike Send, and
	 * the type is cleared afterwards.
	 */
	public boolean SendPlaneText(String text)
	{
		//clear current buffer
		mWriteBuffer.delete(0, mWriteBuffer.length());

		//header 미설정시 에러 발생
		if (header.length() ==0)
		{
			this.setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}

		mWriteBuffer.append(HEAD_TAG+ DEL_TAG + header + LF);
		mWriteBuffer.append(text + LF);
		mWriteBuffer.append(TAIL_TAG + DEL_TAG);

		boolean b_res = this.write(mWriteBuffer.toString());

		header = "";

		return b_res;
	}

	/**
	 * Collects every line except the tag lines into mReadBuffer, read back with getDump("read"),
	 * and returns the HEAD value; mHtRead is cleared but never filled.
	 */
	public String waitMessagePlaneText()
	{
		String str = "";
		int cnt = 0;
		boolean bhead = false;

		String str_header = "";

		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());

		while(true)
		{
			str = this.read();

			if (str==null) {
				if (this.getReadStatus() == -100)
					return NODATA;
				else
					return SOCKET_ERROR;
			}

			if (str.startsWith(HEAD_TAG) || str.startsWith(TAIL_TAG)){
				//skip
			} else {
				mReadBuffer.append(str + LF);	
			}

			if (cnt++ > max_line) break;

			// Lines without a usable colon are skipped before the HEAD check, so they are accepted
			// even ahead of the HEAD line, while a line with a colon there is a PACKET_ERROR.
			if (str.indexOf(DEL_TAG) <= 0) continue;

			String key = str.substring(0, str.indexOf(DEL_TAG));
			String value = str.substring(str.indexOf(DEL_TAG) + 1);

			if (key.equals(TAIL_TAG))
			{
				break;
			}

			if (!bhead)
			{
				if (key.equals(HEAD_TAG))
				{
					str_header = value;
					bhead = true;
					continue;
				} else {
					this.setErrMsg("HEAD tag is required. but line=[" + str + "]");
					return PACKET_ERROR;
				}
			}
		}

		if (cnt > max_line) 
		{
			this.setErrMsg("too long lines. body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}

		// Empty if the TAIL came before any HEAD line.
		return str_header;
	}

	/**
	 * Returns the live table, which the next waitMessage call clears.
	 */
	public Hashtable<String, String> readHashtabale()
	{
		return mHtRead;
	}
	
	/**
	 * Copies the entries so the result survives the next waitMessage call.
	 */
	public Hashtable<String, String> getNewReadHashtable(){
		
		Hashtable<String, String> ht = new Hashtable<String, String>();
		
		Enumeration<String> keys = this.mHtRead.keys();
		String key = null;
		
		while( keys.hasMoreElements() ){
			key = keys.nextElement();
			ht.put(key, this.mHtRead.get(key));
		}
		
		return ht;
	}
}
