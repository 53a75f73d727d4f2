/*
 * Builds the packet that YPacketDecoder2 reads, into a byte array the caller supplies. Each full
 * encode writes the serialized element map at byte 85 and then appends one block per file: the
 * "FILES" sign, two 10-character lengths, the file's JSON header and then its bytes. Only after
 * that does it fill the 85-byte header, because the file part length is known only once the loop
 * ends. The file-path overload reads files from disk, while the byte-array overload takes contents
 * prepared elsewhere, such as by YPacketFileListMaker. Every overload returns the total length
 * written, or -1 with an error message.
 */
package bririvio.net.packet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;

public class YPacketEncoder extends InnerMsg {

	String mProtocol = "BRIRIVIO/1.0";
	/**
	 * Charset written to the header. It starts as utf8 and is replaced by an element named
	 * charset, and the replacement stays for later encode calls on this instance.
	 */
	String mJsonCharset = null;
    byte[] mStrem = null;
    ObjectMapper mJson = null;

    /**
     * Sum of the header field widths: 20 + 20 + 20 + 10 + 5 + 10 = 85.
     */
    public static int PACKET_HEADER_LEN = 85;
    public static int PACKET_FILE_HEADER_LEN = 25; // signature(5) json_len(10) data_len(10)

    public YPacketEncoder(){

    	mJson = new ObjectMapper();
    	mJson.getSerializationConfig().enable(SerializationConfig.Feature.INDENT_OUTPUT);
    	mJsonCharset = "utf8";

	}

    /**
     * Encodes a packet with no file blocks.
     */
    public <T> int encode(byte[] buff, String vMsgType, Map<String,T> vElements ){
        return encode(buff,vMsgType,vElements,null);

    }


    /**
     * Each map in vFiles names a file through FILEPATH, and the map itself becomes that file's
     * JSON header. Example: a 40-byte element JSON and one 100-byte file whose header serializes
     * to 30 bytes return 85 + 40 + 25 + 30 + 100 = 280.
     */
    public <T> int encode(byte[] buff, String vMsgType, Map<String,T> vElements ,List<Map<String,String>> vFiles){

        int offset = 0, len = 0, file_part_length = 0, json_part_len = 0;

        byte[] json_element_part = null;
        FileInputStream fis = null;

        try{

            mStrem = buff;
            NetByte.clear(mStrem);

			if (vFiles == null){
				vFiles = new ArrayList<Map<String,String>>();
			}


            // The JSON is serialized before the header is written, because its byte length goes
            // into the header.
            json_element_part = mJson.writeValueAsBytes(vElements);
            json_part_len = json_element_part.length;

            Map<String,String> file_info = null;
            String filepath = "";
            int file_len = 0 , file_header_len = 0;
            byte[] file_header = null;

            offset = PACKET_HEADER_LEN;

            if(json_part_len > 0){

                len = json_element_part.length;

                // Returns -1 when the element JSON would run past the end of buff.
                if(offset + len > mStrem.length){
                    this.setErrMsg("buffer size=[{}] is small to copy data=[{}].",mStrem.length,offset + len);
                    return -1;
                }

                NetByte.arraycopy(json_element_part, 0, mStrem, offset, len);
                offset = offset + len;
            }

            for(int i  = 0 ; i< vFiles.size();i++){

                file_info = vFiles.get(i);

                filepath = file_info.get(YPacketFileField.FILEPATH);
				if (filepath == null){
					filepath = "";
				}
				
                // A negative size is clamped to 0 below; such a block then carries only its
                // header, and no file bytes are read.
                file_len = (int)Filex.getSize(filepath);
				
				// NAME defaults to the file's last path component. It is put into the caller's
				// map, so it also appears in the serialized header.
				if(! file_info.containsKey(YPacketFileField.NAME)){
					file_info.put(YPacketFileField.NAME, new File(filepath).getName());
				}
				
				if (file_len < 0){
					file_len = 0;
				}
				
                file_header = mJson.writeValueAsBytes(file_info);
                file_header_len = file_header.length;

                if(offset + PACKET_FILE_HEADER_LEN + file_len > mStrem.length){
                    this.setErrMsg("buffer size=[{}] is small to copy data=[{}].",mStrem.length,offset + PACKET_FILE_HEADER_LEN + file_len);
                    return -1;
                }

				// Block header: the 5-byte sign, then the header JSON length and the data length
				// as 10-character decimal text, 25 bytes in all as PACKET_FILE_HEADER_LEN.
				len = 5; NetByte.encodeString("FILES", mStrem, offset, len);	offset = offset + len;
				len = 10; NetByte.encodeString(file_header_len+"",mStrem,offset,len);	offset = offset + len;
				len = 10; NetByte.encodeString(file_len+"",mStrem, offset, len);	offset = offset + len;


                len = file_header_len;
                NetByte.arraycopy(file_header, 0, mStrem, offset, len);
                offset = offset + len;


				len = file_len;
				if (file_len > 0) {
					try {
						fis = new FileInputStream(new File(filepath));
						// readFully fills exactly file_len bytes or throws, so a file that has
						// shrunk since its size was taken ends the encode with -1.
						new DataInputStream(fis).readFully(mStrem, offset, len);
						offset = offset + len;
					} catch (Exception e) {
						this.setErrMsg("file_info=[{}] stream_len=[{}] offset=[{}] file_len=[{}] read error=[{}]", file_header, mStrem.length, offset, len, e);
						return -1;
					} finally {
						try {
							fis.close();
						} catch (Exception ignore) {
						}
					}
				}


                // Accumulates the value for header bytes 75-84, which the decoder uses to check
                // that the whole packet has arrived.
                file_part_length = file_part_length + PACKET_FILE_HEADER_LEN + file_header_len + file_len;

            }// for each file

            if(vElements.containsKey("charset")){
                mJsonCharset = (String)vElements.get("charset");
            }


            // The header goes into the 85 bytes that were left free at the start.
            offset = 0;

            len = 20;		NetByte.encodeString(mProtocol, mStrem, offset, len);	offset = offset + len;
			len = 20;		NetByte.encodeString(vMsgType, mStrem, offset, len);	offset = offset + len;
			len = 20;		NetByte.encodeString(mJsonCharset, mStrem, offset, len);	offset = offset + len;
			len = 10;		NetByte.encodeString(json_part_len+"",mStrem,offset,len);		offset = offset + len;
			len = 5;		NetByte.encodeString(vFiles.size()+"",mStrem,offset,len);		offset = offset + len;
			len = 10;		NetByte.encodeString(file_part_length+"",mStrem,offset,len);	offset = offset + len;



        }catch(Exception e){
             this.setErrMsg(e);
             return -1;
        } finally {
        	try{
        		if (fis != null){ fis.close();}
        	}catch(Exception ignore){}
        }

        return PACKET_HEADER_LEN + json_part_len + file_part_length;

    }


	/**
	 * Works like the file-path overload, but file i's bytes come from vFileStreams at index i. The
	 * two lists must line up, and vFileStreams needs at least as many entries as vFiles. The maps
	 * are serialized as given, with no FILEPATH or NAME handling.
	 */
	public <T> int encode(byte[] buff, String vMsgType,
			Map<String, T> vElements, List<Map<String, String>> vFiles,List<byte[]> vFileStreams) {

			int offset = 0, len = 0, json_part_len = 0, file_part_length = 0;
	
			byte[] json_element_part = null;
	
			try{
	
				mStrem = buff;
				NetByte.clear(mStrem);
	
				if (vFiles == null){
					vFiles = new ArrayList<Map<String,String>>();
				}
				
				if (vFileStreams == null){
					vFileStreams = new ArrayList<byte[]>();
				}				
	
	
	
				json_element_part = mJson.writeValueAsBytes(vElements);
				json_part_len = json_element_part.length;
	
				Map<String,String> file_info = null;
				int file_len = 0 , file_header_len = 0;
				byte[] file_header = null;
	
				offset = PACKET_HEADER_LEN;
	
				if(json_part_len > 0){
	
					len = json_part_len;
					NetByte.arraycopy(json_element_part, 0, mStrem, offset, len);
					offset = offset + len;
				}
	
				file_len = 0;
				for(int i  = 0 ; i< vFiles.size();i++){
	
					file_info = vFiles.get(i);
					// The data length comes from the byte array, not from any LENGTH entry in
					// file_info.
					file_len = vFileStreams.get(i).length;
					
					file_header = mJson.writeValueAsBytes(file_info);
					file_header_len = file_header.length;
					
					len = 5; NetByte.encodeString("FILES", mStrem, offset, len);	offset = offset + len;
					len = 10; NetByte.encodeString(file_header_len+"",mStrem,offset,len);	offset = offset + len;
					len = 10; NetByte.encodeString(file_len+"",mStrem, offset, len);	offset = offset + len;
	
	
					len = file_header_len;
					NetByte.arraycopy(file_header, 0, mStrem, offset, len);
					offset = offset + len;
	
	
					len = file_len;
					System.arraycopy(vFileStreams.get(i),0,mStrem,offset,len);
					offset = offset + len;
	
					file_part_length = file_part_length + PACKET_FILE_HEADER_LEN + file_header_len + file_len;
	
				}// for each file
	
				if(vElements.containsKey("charset")){
					mJsonCharset = (String)vElements.get("charset");
				}
	
	
				offset = 0;
	
				len = 20;		NetByte.encodeString(mProtocol, mStrem, offset, len);	offset = offset + len;
				len = 20;		NetByte.encodeString(vMsgType, mStrem, offset, len);	offset = offset + len;
				len = 20;		NetByte.encodeString(mJsonCharset, mStrem, offset, len);	offset = offset + len;
				len = 10;		NetByte.encodeString(json_part_len+"",mStrem,offset,len);		offset = offset + len;
				len = 5;		NetByte.encodeString(vFiles.size()+"",mStrem,offset,len);		offset = offset + len;
				len = 10;		NetByte.encodeString(file_part_length+"",mStrem,offset,len);	offset = offset + len;
	
	
	
			}catch(Exception e){
				this.setErrMsg(e);
				return -1;
			}
	
			return PACKET_HEADER_LEN + json_part_len + file_part_length;
	
	}


}
