/*
 * Parses a packet laid out by YPacketEncoder from a byte array: a fixed header of text fields at
 * fixed offsets, a JSON part that Jackson turns into the element map, then one record per file.
 * Each record holds the sign "FILES", a 10-digit header length, a 10-digit data length, a JSON
 * file header and the raw data. decode keeps a reference to the caller's array and stores each
 * file's data offset and length, so copyFile reads from that same array and works only while the
 * caller leaves it unchanged.
 */
package bririvio.net.packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class YPacketDecoder<T> extends InnerMsg {

	/**
	 * Header layout read by the getters below: protocol 0-19, message type 20-39, charset 40-59,
	 * JSON length 60-69, file count 70-74, file part length 75-84.
	 */
	byte[] mStream = null;
	int mCurrentPos = 0;
	int mMaxLength = 0;

	List<Map<String, String>> mFiles = new ArrayList<Map<String, String>>();

	/**
	 * The header getters reread mStream on each call, so they are valid only after decode has been
	 * given a stream.
	 */
	public String getProtocol() {
		return NetByte.decodeString(mStream, 0, 20);
	}

	public String getMsgType() {
		return NetByte.decodeString(mStream, 20, 20);
	}

	public String getCharset() {
		return NetByte.decodeString(mStream, 40, 20);
	}

	public int getJsonPartLength() {
		return Util.atoi(NetByte.decodeString(mStream, 60, 10));
	}

	public int getFileCount() {
		return Util.atoi(NetByte.decodeString(mStream, 70, 5));
	}

	public int getFilePartLength() {
		return Util.atoi(NetByte.decodeString(mStream, 75, 10));
	}

	public String getJson() {
		return NetByte.decodeString(mStream, YPacketEncoder.PACKET_HEADER_LEN, getJsonPartLength());
	}

	/**
	 * Returns the header plus the JSON part as text, without the file records.
	 */
	public String getPacketContentUtilJson() {
		return NetByte.decodeString(mStream, 0, YPacketEncoder.PACKET_HEADER_LEN + getJsonPartLength());
	}

	ObjectMapper mJson = null;
	
	public YPacketDecoder()
	{
		mJson = new ObjectMapper();
		mJson.getSerializationConfig().enable( SerializationConfig.Feature.INDENT_OUTPUT );		
	}
	
	
	Map<String, T> mElements = null;

	public Map<String, T> getElements() {
		return mElements;
	}

	public List<Map<String, String>> getFiles() {
		return mFiles;
	}


	/**
	 * Empties the current map in place, so anyone holding the map returned by getElements sees it
	 * emptied.
	 */
	public void clear() {
		if (mElements != null) mElements.clear();

		mFiles.clear();
	}

	// returns 1 on success, 0 if more data is needed, -1 on a malformed packet
	public int decode(byte[] stream, int length) {
		int offset = 0;
		int expected_length = 0;

		mStream = stream;
		mMaxLength = length;

		mFiles.clear();

		// A stream shorter than the header, or shorter than all the parts the header announces, is
		// reported as incomplete (0), not as an error.
		if (length < YPacketEncoder.PACKET_HEADER_LEN) return 0;

		if (this.getJsonPartLength() < 0 || this.getFilePartLength() < 0) {
			this.setErrMsg("invalid part length. json=[{}] file=[{}]", new String[]{""+this.getJsonPartLength(), ""+this.getFilePartLength()});
			return -1;
		}

		// Summed as a long so that large part lengths cannot overflow int.
		if ((long)YPacketEncoder.PACKET_HEADER_LEN + this.getJsonPartLength() + this.getFilePartLength() > length) return 0;

		offset += YPacketEncoder.PACKET_HEADER_LEN; // json area

		try {
			// If parsing fails, mElements keeps its previous map.
			mElements = (Map<String, T>)mJson.readValue(mStream, offset, this.getJsonPartLength(), new TypeReference<HashMap<String, T>>() { });
		} catch (Exception e) {
			this.setErrMsg("can't parse json part. e=[{}]", new Serializable[]{e});
			return -1;
		}
		
		offset += this.getJsonPartLength(); // file area

		HashMap<String, String> file_info = null;
		int file_header_length = 0;
		int file_data_length = 0;
		int len = 0;
		String file_begin_sign = "";

		// Example: with a 30-byte JSON part, the first record starts at header length + 30; its
		// fixed part is 5 + 10 + 10 = 25 bytes, so with a 40-byte file header the data starts at
		// header length + 95, and with 100 data bytes the next record starts at header length +
		// 195.
		for (int i = 0; i < this.getFileCount(); i++) {
			expected_length = offset + YPacketEncoder.PACKET_FILE_HEADER_LEN;
			// Records parsed before an incomplete or malformed one stay in mFiles.
			if (length < expected_length) return 0;


			len = 5;
			file_begin_sign = NetByte.decodeString(mStream, offset, len);

			offset += len;
			len = 10;

			file_header_length = Util.atoi(NetByte.decodeString(mStream, offset, len));
			offset += len;
			len = 10;
			file_data_length = Util.atoi(NetByte.decodeString(mStream, offset, len));
			offset += len;

			// Any other 5-byte sign marks the packet as malformed.
			if(!"FILES".equals(file_begin_sign)) {
				this.setErrMsg("invalid file_begin_sign=[{}]", new String[]{file_begin_sign});
				return -1;
			}

			
			if (file_header_length < 0 || file_data_length < 0) {
				this.setErrMsg("invalid file length. header=[{}] data=[{}]", new String[]{""+file_header_length, ""+file_data_length});
				return -1;
			}

			if ((long)offset + file_header_length + file_data_length > length) return 0;



			try {
				file_info = (HashMap<String, String>)mJson.readValue(mStream, offset, file_header_length, new TypeReference<HashMap<String, Object>>() { });
			} catch (Exception e) {
				this.setErrMsg("can't parse json of fileinfo");
				return -1;
			}

			offset += file_header_length;
			
			// Stored as decimal strings so that copyFile can later locate the data inside mStream.
			file_info.put(YPacketFileField.LENGTH, ""+file_data_length);
			file_info.put(YPacketFileField.OFFSET, ""+offset);

			offset += file_data_length;


			
			mFiles.add(file_info);
		}

		return 1;
	}

	/**
	 * Writes the bytes of file i to os without closing it; any exception, such as an index out of
	 * range, gives -1 with a message.
	 */
	public int copyFile(int i, OutputStream os) {
		Map<String, String> file_info = null;
		try {
			file_info = mFiles.get(i);
			int length = Util.atoi(file_info.get(YPacketFileField.LENGTH));
			os.write(mStream, Util.atoi(file_info.get(YPacketFileField.OFFSET)), length);
			
			return length;
		} catch (Exception e) {
			this.setErrMsg("index=[{}] stream=[{}] file_info=[{}]", new Object[]{Integer.valueOf(i), mStream, file_info});
			return -1;
		}
	}

	/**
	 * Creates the parent directory first, and closes the file it opened whatever the outcome.
	 */
	public int copyFile(int i, String file) {
		FileOutputStream fis = null;
		try {
			String dir = new File(file).getParent();
			int n_res = Filex.makeDir(dir);
			if(n_res < 0) {
				this.setErrMsg("can't create dir=[{}]", new String[]{dir});
				return -1;
			}
			
			fis = new FileOutputStream(new File(file));
			return copyFile(i, fis);
		} catch (Exception e) {
			this.setErrMsg(e);
			return -1;
		} finally {
			try{if(fis != null)fis.close();}catch(Exception e) {}
		}
	}

}
