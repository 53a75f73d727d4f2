/*
 * Parses a packet laid out as an 85-byte text header, a JSON element block and a sequence of file
 * blocks, all held in one byte array. decode must run first. It stores the array, reads the JSON
 * into mElements and records, for each file, its JSON header fields plus the data length and the
 * byte offset inside that array. The header getters and both copyFile methods read straight from
 * the stored array, so the caller must not overwrite that array until the files have been copied.
 */
package bririvio.net.packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class YPacketDecoder2 extends InnerMsg {

	/**
	 * Array last passed to decode, kept by reference; every getter and both copyFile methods read
	 * from it.
	 */
	byte[] mStream = null;
	int mCurrentPos = 0;
	int mMaxLength = 0;

	/**
	 * One map per file block from the last decode, each holding that file's JSON header plus
	 * LENGTH and OFFSET entries that point into mStream.
	 */
	List<Map<String,String>> mFiles = new ArrayList<Map<String,String>>();

	/**
	 * Header fields sit at fixed positions: protocol 0-19, message type 20-39, charset 40-59, JSON
	 * length 60-69, file count 70-74 and file part length 75-84, which gives the 85-byte header.
	 */
	public String getProtocol() {
		return NetByte.decodeString(mStream,0,20);
	}
	public String getMsgType() {
		return NetByte.decodeString(mStream,20,20);
	}
	public String getCharset() {
		return NetByte.decodeString(mStream,40,20);
	}
	public int getJsonPartLength() {
		return Util.atoi(NetByte.decodeString(mStream,60,10));
	}

	public int getFileCount() {
		return Util.atoi(NetByte.decodeString(mStream,70,5));
	}

	public int getFilePartLength() {
		return Util.atoi(NetByte.decodeString(mStream,75,10));
	}

	public String getJson() {
		return NetByte.decodeString(mStream,YPacketEncoder.PACKET_HEADER_LEN,getJsonPartLength());
	}

	/**
	 * Returns the header and the JSON block together as text; for example, with a 40-byte JSON
	 * block it covers 85 + 40 = 125 bytes.
	 */
	public String getPacketContentUtilJson(){
		return NetByte.decodeString(mStream,0,YPacketEncoder.PACKET_HEADER_LEN+getJsonPartLength());
	}

	ObjectMapper mJson = null;
	Map<String,Object> mElements = null;


	public YPacketDecoder2(){
		mJson = new ObjectMapper();
		mJson.getSerializationConfig().enable(SerializationConfig.Feature.INDENT_OUTPUT);
	}


	public Map<String, Object> getElements() {
		return mElements;
	}

	/**
	 * Copies mElements into a String map by casting each value, and null values stay null. A
	 * decode must have parsed the JSON first, since mElements starts as null.
	 */
	public HashMap<String, String> getElements2() {
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		Iterator<Map.Entry<String, Object>> keys = mElements.entrySet().iterator();
		
		while(keys.hasNext()){
			Map.Entry<String, Object> entry = keys.next();
			String key = entry.getKey();
			String value = null;
			
			value = (entry.getValue() == null) ? null : (String)(entry.getValue());
			
			map.put(key, value);
		}
		
		return map;
	}	
	
	public List<Map<String, String>> getFiles() {
		return mFiles;
	}


	public void clear(){
		if (mElements != null) {
			mElements.clear();
		}
		
		mFiles.clear();
	}

	/**
	 * Returns 0 when length is shorter than the header or than the sizes the header announces,
	 * meaning more bytes are needed. It returns -1 on a JSON or signature error, and 1 when every
	 * file block is indexed. Example: a 40-byte JSON block and one file with a 30-byte header and
	 * 100 data bytes give a file part of 25 + 30 + 100 = 155 and a total of 85 + 40 + 155 = 280,
	 * and the file data then starts at 85 + 40 + 25 + 30 = 180.
	 */
	public int decode(byte[] stream,int length){
		mStream = stream;
		mMaxLength = length;
		// The list is cleared up front, so a decode that stops early leaves only the blocks
		// indexed so far.
		mFiles.clear();

		int offset = 0;
		int expected_length = 0;

		if(length < YPacketEncoder.PACKET_HEADER_LEN){
			return 0;
		}

		// The header's length fields are read only after the 85-byte check has passed.
		expected_length = YPacketEncoder.PACKET_HEADER_LEN + getJsonPartLength() + getFilePartLength();
		if(length < expected_length){
			return 0;
		}

		offset = offset + YPacketEncoder.PACKET_HEADER_LEN;

		try{
			mElements = (Map<String,Object>)mJson.readValue(mStream,offset,getJsonPartLength() , new TypeReference<HashMap<String,Object>>() {});
		}catch(Exception e){
			this.setErrMsg("can't parse json part. e=[{}]",e);
			return -1;
		}

		offset = offset + getJsonPartLength();

		HashMap<String,String> file_info = null;
		int file_header_length = 0 , file_data_length = 0 , len = 0;
		String file_begin_sign = "";

		for(int i = 0; i< getFileCount(); i++) {

			expected_length = offset + YPacketEncoder.PACKET_FILE_HEADER_LEN ;

			if(length < expected_length){
				return 0;
			}

			len = 5;
			file_begin_sign = NetByte.decodeString(mStream,offset,len);
			offset = offset + len ;

			len = 10;
			file_header_length = Util.atoi(NetByte.decodeString(mStream,offset,len));
			offset = offset + len ;

			len = 10;
			file_data_length = Util.atoi(NetByte.decodeString(mStream,offset,len));
			offset = offset + len ;

			// The signature is checked only after all 25 bytes of the block header have been read;
			// a mismatch ends the decode with -1.
			if(!"FILES".equals(file_begin_sign)){
				this.setErrMsg("invalid file_begin_sign=[{}]",file_begin_sign);
				return -1;
			}

			expected_length =  offset + file_header_length + file_data_length;

			if(length < expected_length){
				return 0;
			}

			try{
				file_info = (HashMap<String,String>)mJson.readValue(mStream,offset,file_header_length , new TypeReference<HashMap<String,Object>>() {});
			}catch(Exception e){
				this.setErrMsg("can't parse json of fileinfo");
				return -1;
			}

			offset = offset + file_header_length;

			file_info.put(YPacketFileField.LENGTH, file_data_length+"");
			// OFFSET is the absolute position of the data in mStream, taken after skipping the
			// file's JSON header; copyFile relies on it.
			file_info.put(YPacketFileField.OFFSET, offset+"");

			offset = offset + file_data_length;

			mFiles.add(file_info);
		}

		return 1;
	}

	/**
	 * Writes the stored byte range of file index to os and returns its length. Any failure,
	 * including an index past the end of the list, gives -1.
	 */
	public int copyFile(int index,OutputStream os){

		Map<String,String> file_info = null;

		try{

			file_info = getFiles().get(index);

			int length = Util.atoi(file_info.get(YPacketFileField.LENGTH));
			int offset = Util.atoi(file_info.get(YPacketFileField.OFFSET));

			os.write(mStream,offset,length);

			return length;

		}catch(Exception e){
			this.setErrMsg("index=[{}] stream=[{}] file_info=[{}]",index,mStream,file_info);
			return -1;
		}

	}


	/**
	 * Creates the parent directory of file, then writes the file's bytes through the stream
	 * variant. The stream is closed in finally whether or not the copy succeeded.
	 */
	public int copyFile(int index, String file) {

		FileOutputStream fis = null;

		try {

			String dir = new File(file).getParent();

			int n_res = Filex.makeDir(dir);
			if (n_res < 0) {
				this.setErrMsg("can't create dir=[{}]", dir);
				return -1;
			}

			fis = new FileOutputStream(new File(file));
			return copyFile(index, fis);

		} catch (Exception e) {
			this.setErrMsg(e);
		} finally {

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ignore) {
			}

		}

		return -1;

	}

}
