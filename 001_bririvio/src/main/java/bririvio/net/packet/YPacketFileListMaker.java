/*
 * Collects files to send as two parallel lists, one of header maps and one of byte contents, in
 * the shape the byte-array overload of YPacketEncoder.encode expects. Each add method adds to both
 * lists only once the bytes are ready, so the two lists stay the same size and index i of one
 * matches index i of the other. clear empties both together.
 */
package bririvio.net.packet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bririvio.mime.MimeMap;
import bririvio.template.InnerMsg;
import bririvio.util.Filex;

public class YPacketFileListMaker extends InnerMsg {

	List<Map<String, String>> fileInfoList = new ArrayList<Map<String, String>>();
	List<byte[]>fileStreamList = new ArrayList<byte[]>();


	public List<Map<String, String>> getFileInfoList() {
		return fileInfoList;
	}


	public List<byte[]> getFileStreamList() {
		return fileStreamList;
	}

	public void clear(){
		fileInfoList.clear();
		fileStreamList.clear();
	}

	/**
	 * Turns the text into a file block using the platform default charset. LENGTH is the byte
	 * count, which can differ from text.length() for non-ASCII text. Returns 0 on success or -1 on
	 * failure.
	 */
	public int addText(String text,String name,String type){

		byte[] ba = null;

		try{

			HashMap<String,String> file_info = new HashMap<String,String>();
			ba = text.getBytes();

			file_info.put(YPacketFileField.NAME, name);
			file_info.put(YPacketFileField.TYPE, type);
			file_info.put(YPacketFileField.LENGTH, String.valueOf(ba.length));

			fileInfoList.add(file_info);
			fileStreamList.add(ba);

			return 0;

		}catch(Exception e){
			this.setErrMsg(e);
			return -1;
		}

	}

	/**
	 * A null name defaults to the path's last component, and a null type to the MIME type looked
	 * up by file extension. The whole file is read into an array sized from Filex.getSize, and
	 * nothing is added to either list if the read fails.
	 */
	public int addFile(String filepath, String name, String type) {

		int length = -1;
		byte[] ba = null;
		FileInputStream fis = null;

		try {

			HashMap<String, String> file_info = new HashMap<String, String>();

			if (name == null) {
				name = new File(filepath).getName();
			}

			if (type == null) {
				type = MimeMap.getMimeTypeWithExtension(Filex.getExtension(filepath));
			}
			length = (int) Filex.getSize(filepath);

			file_info.put(YPacketFileField.NAME, name);
			file_info.put(YPacketFileField.TYPE, type);
			file_info.put(YPacketFileField.LENGTH, String.valueOf(length));

			ba = new byte[length];

			try {
				fis = new FileInputStream(new File(filepath));
				new DataInputStream(fis).readFully(ba);
			} catch (Exception e) {
				this.setErrMsg("can't read file=[{}] err=[{}]", filepath, e);
				return -1;
			} finally {
				try {
					fis.close();
				} catch (Exception ignore) {
				}
			}

			fileInfoList.add(file_info);
			fileStreamList.add(ba);

			return 0;

		} catch (Exception e) {
			this.setErrMsg(e);
			return -1;
		}

	}

}
