/*
 * Sends a message type with a map of values and optional file attachments as one binary packet,
 * and receives such a packet back. Send has YPacketEncoder fill the fixed-size write buffer and
 * writes only the encoded length. waitMessage reads the fixed header first, takes the JSON and
 * file part lengths from it, reads exactly the rest into the read buffer and hands the whole
 * packet to YPacketDecoder. The decoded map and file list stay available until the next
 * waitMessage, and attachments are copied out of the read buffer afterwards, so a whole packet
 * must fit in each buffer.
 */
package bririvio.net.packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bririvio.net.Net;
import bririvio.util.NetByte;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

// 첨부파일을 지원하는 map 형식의 데이터 전송을 제공하는 패킷 Class
public class YPacket<T> extends Net {

	public static final String ERROR_PREFIX = "SSERR";
	public static final String PACKET_ERROR = "SSERR_PACKET";
	public static final String SOCKET_ERROR = 	"SSERR_SOCKET";
	public static final String NODATA = 	"SSERR_NODATA";

	/**
	 * Returned by Send when encoding fails; the encoder's message is copied into this object.
	 */
	public static final int ERROR_ENCODING = -10000;

	/**
	 * Both buffers start at this size; setWriteBufferSize and setReadBufferSize replace them with
	 * new empty arrays.
	 */
	int mDefaultBufferSize = 1024;
	byte[] mWriteBuffer = null;
	byte[] mReadBuffer = null;

	SpeedGun mSpeedGun = new SpeedGun();
	YPacketEncoder mEncoder = new YPacketEncoder();
	YPacketDecoder<T> mDecoder = new YPacketDecoder<T>();

	int lastWriteLen = 0;
	int lastReadLen = 0;
	
	public YPacket() {

		setWriteBufferSize(mDefaultBufferSize);
		setReadBufferSize(mDefaultBufferSize);
	}

	public YPacket(String host_ip, int host_port) {
		setHostIP(host_ip);
		setHostPort(host_port);

		setWriteBufferSize(mDefaultBufferSize);
		setReadBufferSize(mDefaultBufferSize);
	}

	public YPacket(Socket socket) {
		super(socket);

		setWriteBufferSize(mDefaultBufferSize);
		setReadBufferSize(mDefaultBufferSize);
	}

	public void setWriteBufferSize(int size) {
		mWriteBuffer = new byte[size];
	}

	public void setReadBufferSize(int size) {
		mReadBuffer = new byte[size];
	}


	public long runningTime() {
		return mSpeedGun.getRunningTime();
	}

	/**
	 * Returns 1 on success, ERROR_ENCODING if the packet cannot be encoded into mWriteBuffer, or
	 * -1 if the write fails; only the write is timed, not the encoding.
	 */
	public int Send(String msg_type, Map<String, T> ht) {
		lastWriteLen=0;
		lastWriteLen = mEncoder.encode(mWriteBuffer, msg_type, ht, null);
		if (lastWriteLen < 0) {
			this.setErrMsg(mEncoder.getErrMsg());
			return ERROR_ENCODING;
		}

		mSpeedGun.start();

		if (!this.write(mWriteBuffer, 0, lastWriteLen)) return -1;

		mSpeedGun.stop();

		return 1;

	}

	public int Send(String msg_type, Map<String, T> ht, List<Map<String, String>> files) {
		lastWriteLen=0;
		lastWriteLen = mEncoder.encode(mWriteBuffer, msg_type, ht, files);
		if (lastWriteLen < 0) {
			this.setErrMsg(mEncoder.getErrMsg());
			return ERROR_ENCODING;
		}

		mSpeedGun.start();

		if (!this.write(mWriteBuffer, 0, lastWriteLen)) return -1;

		mSpeedGun.stop();

		return 1;
	}

	public int Send(String msg_type, Map<String, T> ht, List<Map<String, String>> files, List<byte[]> streams) {
		lastWriteLen=0;
		lastWriteLen = mEncoder.encode(mWriteBuffer, msg_type, ht, files, streams);
		if (lastWriteLen < 0) {
			this.setErrMsg(mEncoder.getErrMsg());
			return ERROR_ENCODING;
		}


		mSpeedGun.start();

		if (!this.write(mWriteBuffer, 0, lastWriteLen)) return -1;

		mSpeedGun.stop();

		return 1;
	}

	/**
	 * The maker supplies both the file info list and the matching byte streams.
	 */
	public int Send(String msg_type, Map<String, T> ht, YPacketFileListMaker file_list_maker) {
		return this.Send(msg_type, ht, file_list_maker.getFileInfoList(), file_list_maker.getFileStreamList());
	}

	public String waitMessage() {
		int n_res = 0;
		mDecoder.clear();
		NetByte.clear(mReadBuffer);

		// Reads only the fixed header first, because the lengths of the parts that follow are
		// stored in it.
		n_res = this.read(mReadBuffer, 0, YPacketEncoder.PACKET_HEADER_LEN);
		if (n_res == -100)	return NODATA;
		if (n_res < 0) return SOCKET_ERROR;

		// header bytes 60..69: json part length, 75..84: file part length
		int json_part_length = Util.atoi(NetByte.decodeString(mReadBuffer, 60, 10));
		if (json_part_length < 0) {
			this.setErrMsg("json part length=[{}] invalid.", new String[]{NetByte.decodeString(mReadBuffer, 60, 10)});
			return PACKET_ERROR;
		}

		int file_part_length = Util.atoi(NetByte.decodeString(mReadBuffer, 75, 10));
		if (file_part_length < 0) {
			this.setErrMsg("file part length=[{}] invalid.", new String[]{NetByte.decodeString(mReadBuffer, 75, 10)});
			return PACKET_ERROR;
		}

		// Summed as a long so that two large lengths cannot overflow int. With the default
		// 1024-byte buffer, a JSON part of 900 and a file part of 200 give 1100, which exceeds
		// 1024 minus the header length and is rejected.
		if ((long)json_part_length + file_part_length > mReadBuffer.length - YPacketEncoder.PACKET_HEADER_LEN) {
			this.setErrMsg("packet length=[{}] exceeds read buffer size=[{}].", new String[]{""+((long)YPacketEncoder.PACKET_HEADER_LEN + json_part_length + file_part_length), ""+mReadBuffer.length});
			return PACKET_ERROR;
		}

		int remain_length = json_part_length + file_part_length;
		// Places the body directly after the header so that the decoder sees one contiguous
		// packet.
		n_res = this.read(mReadBuffer, YPacketEncoder.PACKET_HEADER_LEN, remain_length);
		if (n_res < 0) return SOCKET_ERROR;
	
		lastReadLen = YPacketEncoder.PACKET_HEADER_LEN + remain_length;
		
		// Only a negative result is treated as failure here.
		n_res = mDecoder.decode(mReadBuffer,lastReadLen);
		if(n_res < 0) {
			this.setErrMsg(mDecoder.getErrMsg());
			return PACKET_ERROR;
		}
		
	
		// Shares the decoder's map, which mDecoder.clear() empties at the start of the next
		// waitMessage.
		mElement = mDecoder.getElements();
		
		return mDecoder.getMsgType();
	}

	public int getLastWriteLen()
	{
		return lastWriteLen;
	}
	public int getLastReadLen()
	{
		return lastReadLen;
	}
	
	/**
	 * Copies only the encoded bytes of the last Send; returns null if the copy fails.
	 */
	public byte[] getLastWritePacket()
	{
		try {		
			byte[] buff = new byte[lastWriteLen];
			System.arraycopy(mWriteBuffer, 0, buff, 0,lastWriteLen);
			return buff;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public byte[] getLastReadPacket()
	{
		try {		
			byte[] buff = new byte[lastReadLen];
			System.arraycopy(mReadBuffer, 0, buff, 0,lastReadLen);
			return buff;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes the last received packet, header included, and returns its length, or -1 on failure.
	 */
	public int saveReadPacket(String file)
	{
		FileOutputStream fos = null;
		try {		
			fos = new FileOutputStream(new File(file));
			fos.write(mReadBuffer,0, lastReadLen);

			return lastReadLen;
		}catch(Exception e) {
			this.setErrMsg(e);
			return -1;
		}finally {
			try{fos.close();}catch(Exception e) {}
		}
	}

	
	
	// 마지막에 받은 데이터를 HashMap 으로 return 한다. 메소드를 또 부르면 해쉬맵 데이터는 값들이 채워지니 주의한다.
	Map<String, T> mElement = null;

	/**
	 * Copies the entries so that they outlive the next waitMessage.
	 */
	public Map<String, T> getNewReadHashMap() {
		Map<String, T> e = new HashMap<String, T>();
		e.putAll(mElement);

		return e;
	}


	/**
	 * Returns this fixed text when nothing was decoded; otherwise the value is cast to String, so
	 * this suits only keys whose decoded value is a String.
	 */
	public String getString(String key)
	{
		if(mElement == null) return "no elements. may be decode fail.";
		
		return (String)mElement.get(key);
	}

	public int getInt(String key)
	{
		// Fixed value returned when nothing was decoded.
		if(mElement == null) return -888888;
		
		return Util.atoi(getString(key));
	}



	public Map<String, T> getElements() {
		return mElement;
	}

	public List<Map<String, String>> getFiles() {
		return mDecoder.getFiles();
	}

	/**
	 * Copies attachment i out of the last read packet; on failure the decoder's message is copied
	 * here.
	 */
	public int copyFile(int i, OutputStream is) {
		int n_res = mDecoder.copyFile(i, is);
		if (n_res < 0) this.setErrMsg(mDecoder.getErrMsg());

		return n_res;
	}


	public int copyFile(int i, String file) {
		int n_res = mDecoder.copyFile(i, file);
		if (n_res < 0) this.setErrMsg(mDecoder.getErrMsg());

		return n_res;
	}

}
