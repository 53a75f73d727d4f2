/*
 * Frames a string-keyed map as text lines and exchanges it over the inherited Net connection. Send
 * writes a head line carrying the header type, one "key:value" line per entry and a tail line,
 * then clears the header, so setHeadType must be called again before the next send. waitMessage
 * reads lines back until the tail, fills mHtRead and returns the header type or one of the SSERR
 * constants. Both directions reuse per-instance buffers and the read map, so each call replaces
 * what the previous one left.
 */
package bririvio.net.packet;

import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bririvio.net.Net;
import bririvio.util.Base64;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class SimpleStringPacketx extends Net { 	
	/**
	 * Prefix shared by the three error results below; keys passed to addData or Send may not start
	 * with it.
	 */
	public static final String ERROR_PREFIX = "SSERR";
	public static final String PACKET_ERROR = "SSERR_PACKET";
	public static final String SOCKET_ERROR = 	"SSERR_SOCKET";
	public static final String NODATA = 	"SSERR_NODATA";
	

	/**
	 * Static, so setHeadNTailTag on any instance changes these tags for every instance.
	 */
	static String HEAD_TAG = "START#BRIRIVIO"; // length = 12
	static String TAIL_TAG = "END#BRIRIVIO"; // length = 10
	static String DEL_TAG =":"; // length = 1
	/**
	 * Line ending used both when writing and when rebuilding mReadBuffer; init replaces it with
	 * the platform separator, while the no-argument constructor keeps this default.
	 */
	String LF = "\r\n" ; // length = 2


	StringBuffer mWriteBuffer = new StringBuffer(); // string buffer to save sending data.
	StringBuffer mReadBuffer = new StringBuffer();

	
	String header = "";
	

	HashMap<String,String> mHtWrite = new HashMap<String,String>();
	HashMap<String,String> mHtRead = new HashMap<String,String>();
	
	
	/**
	 * Line limit for waitMessage; a packet is rejected once it reaches max_line + 2 lines.
	 */
	int max_line = 100000;		// it means maxinum line of data. over this it return PACKET_ERROR

	
	/**
	 * Longest value, in characters, that addData or Send accepts.
	 */
	int max_length_of_line = 2048;
	
	
	SpeedGun mSpeedGun = new SpeedGun();

	
	public SimpleStringPacketx()
	{
		
	}

	
	
	public SimpleStringPacketx(String host_ip ,int host_port)
	{
		super();
		
		setHostIP(host_ip);
		setHostPort(host_port);
		
		init();
	}
	
	public SimpleStringPacketx(Socket socket )
	{
		super(socket);
		
		init();
	}
	
	
	public void setHeadNTailTag(String str)
	{
		// Only the part after "START#" and "END#" changes; both peers must use the same string, or
		// waitMessage fails to find the head.
		HEAD_TAG = "START#"+str;
		TAIL_TAG= "END#"+str;
	}
	
	public void setMaxLineToRead(int nn)
	{
		max_line = nn;
	}
	

	public void init()
	{
		try {
			// Falls back to "\r\n" only if reading the property throws.
			LF = System.getProperties().getProperty("line.separator");
		}catch(Exception e) {
			e.printStackTrace();
			LF = "\r\n";
		}	
	}
	
	public void setHeadType(int ttype)
	{
		setHeadType(""+ttype);
	}
	public void setHeadType(String ttype)
	{
		header = ttype;
	}
	
	
	/**
	 * waitMessage would read keys equal to the head or tail tag back as frame markers, so Send
	 * refuses them.
	 */
	private boolean checkReservedWord(HashMap<String,String> ht)
	{
		if(ht.containsKey(HEAD_TAG)) {
			setErrMsg("The tag=["+HEAD_TAG+"] is not allowed to use!");
			return false;
		}
		
		if(ht.containsKey(TAIL_TAG)) {
			setErrMsg("The tag=["+TAIL_TAG+"] is not allowed to use!");
			return false;
		}
		
		
		return true;
		
	}
	
	
	// 모든 보낼  데이터들을 clear 시킨다. 
	public void clearSendData()
	{
		mHtWrite.clear();
	}
		
	
	public boolean addData(String key, int value)
	{
		return addData(key,""+value);
	}
	
	
	/**
	 * Base64-encodes the value so that a multi-line string fits on one line; read it back with
	 * getStringHavingLF.
	 */
	public boolean addDataHavingLF(String key,String value)
	{
		return addData(key,Base64.encode2String(value));
	}
	public boolean addData(String key,String value)
	{
		// A null key or value is ignored but still reported as success.
		if(key == null) return true;
		if(value == null) return true;
		
		if(key.startsWith(ERROR_PREFIX)) {
			setErrMsg("start with '"+ERROR_PREFIX+"' is reserved keyword. use the other word.");
			return false;
		}
		
		
		if(value.length() > max_length_of_line) {
			setErrMsg("the length of line is too long. it should be less than "+max_length_of_line);
			return false;
		}
		
		
		mHtWrite.put(key, value);
		
		return true;
	}
	
	
	public boolean  Send()
	{
		return Send(mHtWrite);
	}
	
	public long runningTime()
	{
		return mSpeedGun.getRunningTime();
	}
	
	/**
	 * Example: with header "7" and the single entry id=42, the buffer becomes "START#BRIRIVIO:7",
	 * LF, "id:42", LF, then "END#BRIRIVIO:" with no trailing LF.
	 */
	public boolean  Send(HashMap<String,String> ht)
	{
		mSpeedGun.start();
		
		// Cleared first so that getDump("write") shows only this attempt, even if it fails below.
		mWriteBuffer.delete(0, mWriteBuffer.length());
		
		if(header.length() == 0) {
			setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}
		
		
		// The key and length checks repeat those in addData because callers may pass their own
		// map.
		if(!checkReservedWord(ht)) return false;
		

		mWriteBuffer.append(HEAD_TAG+DEL_TAG+header	+LF);
		
		
		Iterator<Map.Entry<String,String>> iter = ht.entrySet().iterator();
		Map.Entry<String, String> entry = null;

		while(iter.hasNext() ) {
		    entry = iter.next();    
		    String key = entry.getKey(); 
		    // Entries with a null key are skipped, and a null value is sent as an empty value.
		    if(key == null) continue;
		    
		    String value = entry.getValue();
		    if(value == null) value = "";
		    


			if(key.startsWith(ERROR_PREFIX)) {
				setErrMsg("start with '"+ERROR_PREFIX+"' is reserved keyword. use the other word.");
				return false;
			}
			
			
			if(value.length() > max_length_of_line) {
				setErrMsg("the length of line is too long. it should be less than "+max_length_of_line);
				return false;
			}
			
			// Values containing a newline are dropped without error, since the reader would split
			// them into extra lines; addDataHavingLF avoids this.
			if(value.indexOf("\n")>=0) continue;
			
		    mWriteBuffer.append(key+DEL_TAG+value	+LF);
		}
		
		
		mWriteBuffer.append(TAIL_TAG+DEL_TAG);
		
		boolean b_res = this.write(mWriteBuffer.toString());
		
		mSpeedGun.stop();
	
		// Reset after the write whether or not it succeeded, but not on the early returns above.
		header = "";
		return b_res;
	}
	


	// 내부에서 보내고 받은 데이터를 debugging용으로 제공한다.
	public String getDump(String type)
	{
		
		// Any type other than "read", in any letter case, returns the last written packet.
		if(type.toLowerCase().equals("read") ) {
			return mReadBuffer.toString();
		}
		
		return mWriteBuffer.toString();
	}
	
	
	public String getStringHavingLF(String name)
	{
		
		return Base64.decode2String(mHtRead.get(name));
	}
	
	public String getString(String name)
	{
		
		return mHtRead.get(name);
	}
	
	public int getInt(String name)
	{
		return Util.atoi(getString(name));
	}


	
	/**
	 * Each string from read() is handled as one line. The first line must be the head, and its
	 * value becomes the return value; each later "key:value" line goes into mHtRead, split at the
	 * first colon so values may contain colons. A line starting with the tail tag ends the packet,
	 * and a line without a colon, or starting with one, gives PACKET_ERROR.
	 */
	public String waitMessage()
	{
		String str = "";
		int cnt = 0;
		boolean bhead = false;
		boolean btail = false;
		
		String header_type = "Undefined";
		
		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());
		
		mSpeedGun.start();
		
		while(true) {

			str = this.read();
			
			if(str == null) {
				
				// A read status of -100 is reported as NODATA; any other null read is reported as
				// SOCKET_ERROR.
				if(this.getReadStatus() == -100) return NODATA;
				
				return SOCKET_ERROR;
			}
			
			
			mReadBuffer.append(str+LF);
		
			// Checked before the tail test: with max_line 2, lines one to three pass (cnt 0, 1, 2)
			// and the fourth breaks with cnt 3, giving PACKET_ERROR even if that line was the
			// tail.
			if(cnt++ > max_line) break;
			
			if(str.startsWith(TAIL_TAG)) {
				btail = true;
				break;
			}
			
			if(str.indexOf(DEL_TAG) <= 0) {
				this.setErrMsg("invalid line format. line=["+str+"]");
				return PACKET_ERROR;
			}
	
			String key = str.substring(0,str.indexOf(DEL_TAG));
			String value = str.substring(str.indexOf(DEL_TAG) + 1);

			if(key.equals(HEAD_TAG)) {
				header_type = value;
			}else {
				// Stored before the head check below, so a bad first line still leaves its pair in
				// mHtRead.
				mHtRead.put(key,value);
			}
			
			
			if(!bhead) {
				if(key.equals(HEAD_TAG)) {
					bhead = true;
				}else {
					this.setErrMsg("HEAD tag is required. but line=["+str+"]");
					return PACKET_ERROR;
				}
			}
		}
		
		mSpeedGun.stop();
		
		if(cnt > max_line) {
			this.setErrMsg("too long lines. body=["+mReadBuffer+"]");
			return PACKET_ERROR;
		}

		
		
		if(!btail) {
			this.setErrMsg("TAIL tag is required body=["+mReadBuffer+"]");
			return PACKET_ERROR;
		}
		

		return header_type;
	}

	
	
	
	
	
	
	
	

	/**
	 * Sends the text verbatim between the head and tail lines; unlike Send, it does not check the
	 * text for newlines or reserved tags and does not time the call.
	 */
	public boolean SendPlaneText(String text)
	{
		
		mWriteBuffer.delete(0, mWriteBuffer.length());
		
		if(header.length() == 0) {
			setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}
		

		mWriteBuffer.append(HEAD_TAG+DEL_TAG+header	+LF);
		
		mWriteBuffer.append(text+LF);
		
		mWriteBuffer.append(TAIL_TAG+DEL_TAG);
		
		
		
		boolean b_res = this.write(mWriteBuffer.toString());
		
		header = "";
		
		return b_res;
	}
	
	
	/**
	 * Collects every line except the head and tail into mReadBuffer, readable with
	 * getDump("read"), and returns the head value. Lines without a colon are kept as body and skip
	 * the head check, so the first line containing a colon must be the head, or the tail, which
	 * returns an empty header; mHtRead is cleared but never filled.
	 */
	public String waitMessagePlaneText()
	{
		String str = "";
		int cnt = 0;
		boolean bhead = false;


		
		String str_header = "";
		
		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());
		
		
		while(true) {

			str = this.read();
			
			if(str == null) {
				
				if(this.getReadStatus() == -100) return NODATA;
				
				return SOCKET_ERROR;
			}
			
			
			
			if(!(str.startsWith(HEAD_TAG)) && (!str.startsWith(TAIL_TAG))) {
				mReadBuffer.append(str+LF);
			}
			
			
			if(cnt++ > max_line) break;
			
			
	
			if(str.indexOf(DEL_TAG) <= 0) continue ;

			
			String key = str.substring(0,str.indexOf(DEL_TAG));
			String value = str.substring(str.indexOf(DEL_TAG) + 1);

			
			if(key.equals(TAIL_TAG)) {
				break;
			}

			
			if(!bhead) {
				if(key.equals(HEAD_TAG)) {
					str_header = value;
					bhead = true;
				}else {
					this.setErrMsg("HEAD tag is required. but line=["+str+"]");
					return PACKET_ERROR;
				}
			}
			
		}
		
		if(cnt > max_line) {
			this.setErrMsg("too long lines. body=["+mReadBuffer+"]");
			return PACKET_ERROR;
		}

		

		return str_header;
		
		
	}

	
	
	
	
	// 마지막에 받은 데이터를 HashMap으로 return 한다.  메소드를 또부르면 해쉬맵 데이터는 값들이 채워지니 주의한다.
	public HashMap<String,String> readHashMap()
	{
		return mHtRead;
	}
	
	/**
	 * Returns a copy, so its entries survive the next waitMessage clearing mHtRead.
	 */
	public HashMap<String,String> getNewReadHashMap()
	{
		HashMap<String,String> ht = new HashMap<String,String>();
		ht.putAll(mHtRead);		
		
		return ht;
	}
	
	
	
}
