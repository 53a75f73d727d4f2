package bririvio.db;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import bririvio.util.Util;

/**
* 
* (Java를 사용하여 파일을 맵 Mapping 처리하는 클래스 정보)
* <pre>
* 파일을 고정 길이 레코드로 Mapping 처리한다. 
* String, Integer, Long 값이 혼합구성 
* create() 메서드는 파일이 없을 경우에만 파일을 만든다. 
* 만들어진 파일은 prepareFileMap() 으로 헤더를 읽은 뒤 사용한다.
*   
* getInfoOfData() 메서드로 레코드의 데이터를 문자열로 볼수 있다. 
* 이 기능은 디버깅 용도로 사용할것.
* </pre>
*/


public class FileMap {
	// .map 파일 구성
	// 타이틀 (20byte) + 버전 (20byte)
	// 전체 라인 (4byte int)
	// 문자열 필드 갯수, 정수 필드 갯수, long 필드 갯수 (각 4byte int)
	// 문자열 필드별 타이틀 (20byte) + 길이 (4byte int)
	// 정수 필드별 타이틀 (20byte)
	// long 필드별 타이틀 (20byte)
	// [ 데이터 *라인수 ]

	private int field_count_string = 0;
	private int field_count_int = 0;
	private int field_count_long = 0;

	private int field_len_string[] = null;
	private int field_pos_string[] = null;
	private String title_string[] = null;
	private String title_int[] = null;
	private String title_long[] = null;
	
	private int len_string = 0;
	private int len_record = 0;
	private int total = 0;

	RandomAccessFile m_raf = null;
	String m_err_msg = "";
	String m_file_name = "";
	int m_err_code = 0;
	byte[] m_empty_buff = null;
	int MAX_EMPTY_BUFFER = 1024 * 4;

	int MAX_TITLE_LEN = 20;
	int MAX_STRING_LEN = 4000; // 문자열 저장 길이

	String FILEMAP_TITLE = "FileMap by devuser";
	String FILEMAP_VERSION = "v1.0";

	protected FileMap() {
	}

	public FileMap(String map_file_name) {
		m_file_name = map_file_name;
		m_empty_buff = new byte[MAX_EMPTY_BUFFER];
	}

	public String getErrMsg() {
		return m_err_msg;
	}

	public int getErrCode() {
		return m_err_code;
	}

	public void setErrMsg(String str) {
		m_err_msg = str;
	}

	int FILEMAP_HEADER_LEN = 0;

	/**
	 * 초기 데이터 화일 ( FILEMAP )을 만든다. 파일이 이미 있으면 실패하고, 끝나면 파일을 닫는다.
	 * @see #prepareFileMap()
	 */
	public boolean create() {
		try {

			if (isExistFile(m_file_name) == true) {
				m_err_msg = "file=[" + m_file_name + "] is already exist."; 
				m_err_code = -1;
				return false;
			}

			// open image Map File
			if (openMapFile(m_file_name) == false) {
				m_err_msg = "fail to open Map File=[]"; 
				m_err_code = -1;
				return false; 
			}

			if (makePosInfo() == false) {
				return false;
			}

			// 초기화 ////////////////////////////////////////////////////////////////////
			m_raf.seek(0);
			// The first 4096 bytes are zeroed so unused title and version bytes read back as 0.
			// readString stops at the first 0 byte.
			m_raf.write(m_empty_buff, 0, MAX_EMPTY_BUFFER);

			// Version 등록 ////////////////////////////////////////////////////////////////////
			m_raf.seek(0);
			m_raf.write(FILEMAP_TITLE.getBytes(), 0, FILEMAP_TITLE.getBytes().length);

			m_raf.seek(MAX_TITLE_LEN);
			m_raf.write(FILEMAP_VERSION.getBytes(), 0, FILEMAP_VERSION.getBytes().length);

			//Header _ 길이 등록하기///////////////////////////////////////////////////////
			// 전체 라인
			m_raf.seek(MAX_TITLE_LEN * 2);
			m_raf.writeInt(total);

			// 문자열 변수 갯수 ///////////////////////////////////////////////////////////////
			m_raf.writeInt(field_count_string);
			// 정수 변수 갯수 ///////////////////////////////////////////////////////////////
			m_raf.writeInt(field_count_int);
			// long 변수 갯수 ///////////////////////////////////////////////////////////////
			m_raf.writeInt(field_count_long);

			// 문자열 타이틀 //////////////////////////////////////////////////////////////////
			int i;
			for (i = 0; i < field_count_string; i++) {
				// Each title takes exactly 20 bytes, with longer titles cut off. The header length
				// therefore depends only on the counts.
				writeString(title_string[i] == null ? "" : title_string[i], m_raf.getFilePointer(), MAX_TITLE_LEN);
				m_raf.writeInt(field_len_string[i]);
			}

			for (i = 0; i < field_count_int; i++) {
				writeString(title_int[i] == null ? "" : title_int[i], m_raf.getFilePointer(),MAX_TITLE_LEN);
			}

			for (i = 0; i < field_count_long; i++) {
				writeString(title_long[i] == null ? "" : title_long[i], m_raf.getFilePointer(),MAX_TITLE_LEN);
			}
			// 화일 꽉차게  //////////////////////////////////////////////////////////////////
			for (i = 0; i < total; i++) {
				// Each record is zero-filled from m_empty_buff, which makePosInfo grows to at
				// least len_record.
				m_raf.write(m_empty_buff, 0, len_record);
			}

			return true;			
		} catch (Exception e) {
			e.printStackTrace();
			closeMapFile();
			return false;
		} finally {
			// The file is always closed, even on success. Call prepareFileMap before reading or
			// writing records.
			closeMapFile();
		}
	}

	/**
	 * * 해당  화일이 있는지 확인한다. *
	 */
	private boolean isExistFile(String filename) {
		try {

			File fd = new File(filename);
			if (fd.exists())
				return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * * 해당  화일을  오픈한다. * @param filename
	 */
	private boolean openMapFile(String filename) {

		try {
			m_raf = new RandomAccessFile(filename, "rw");
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void closeMapFile() {
		try {
			if (m_raf != null) {
				m_raf.close();
				m_raf = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds per-record offsets from the field counts and string lengths. It must run after
	 * setCount* and setLenString and before any record access.
	 */
	private boolean makePosInfo() {

		if (field_count_string < 0) {
			m_err_msg = "string field count=[" + field_count_string + "] invalid."; 
			m_err_code = -1;
			return false;
		}
		
		if (field_count_string > 0) {
			
			//제일 처음에는   pos=0
			field_pos_string[0] = 0;

			//그 다음부터는 이전 필드의 위치 + 길이
			for (int i = 1; i < field_count_string; i++) {
				
				// Each length is checked before it is added, but the last string field's length
				// never passes through this check.
				if (field_len_string[i - 1] < 0 || field_len_string[i - 1] > MAX_STRING_LEN) {
					m_err_msg = "string field pos=[" + (i - 1) + "] length=[" + field_len_string[i - 1] + "] invalid.";
					m_err_code = -1;
					return false;
				}
				// String fields are packed back to back. Lengths 40, 40, 40 give positions 0, 40,
				// 80 and len_string 120.
				field_pos_string[i] = field_pos_string[i - 1] + field_len_string[i - 1];
			}

			len_string = field_pos_string[field_count_string - 1] + field_len_string[field_count_string - 1];  
			
		} else {
			len_string = 0;
		}

		// The record layout is all strings, then 4-byte ints, then 8-byte longs. With 10 fields of
		// each and 40-byte strings this is 400+40+80 = 520.
		len_record = len_string + 4 * field_count_int + 8 * field_count_long;

		if (len_record < 0) {
			m_err_msg = "record length=[" + len_record + "] invalid."; 
			m_err_code = -1;
			return false;
		}

		if (m_empty_buff != null && m_empty_buff.length < len_record) {
			m_empty_buff = new byte[len_record];
		}

		return true;
	}

	/**
	 * * FILEMAP의 각각의 구조체에 필요한 정보를 읽어들인다. *
	 */
	public boolean prepareFileMap() {

		if (openMapFile(m_file_name) == false)
			return false;

		try {

			// Skips the title and version, which are never checked. Any file is accepted as long
			// as the ints can be read.
			m_raf.seek(MAX_TITLE_LEN * 2);

			// 레코드 갯수 설정
			setTotal(m_raf.readInt());

			// 문자타입 설정
			setCountString(m_raf.readInt());

			// 정수 타입 설정
			setCountInt(m_raf.readInt());

			// long 타입 설정
			setCountLong(m_raf.readInt());

			int i;

			// 문자열이 포함된 구조체
			for (i = 0; i < field_count_string; i++) {
				title_string[i] = readString(m_raf.getFilePointer(),MAX_TITLE_LEN);
				field_len_string[i] = m_raf.readInt();
			}

			for (i = 0; i < field_count_int; i++) {
				title_int[i] = readString(m_raf.getFilePointer(),MAX_TITLE_LEN);
			}

			for (i = 0; i < field_count_long; i++) {
				title_long[i] = readString(m_raf.getFilePointer(),MAX_TITLE_LEN);
			}

			// Records start right after the last title. Every record offset is built from this
			// value.
			FILEMAP_HEADER_LEN = (int) m_raf.getFilePointer();

			// A layout failure here returns false with the file still open.
			if (makePosInfo() == false) {
				return false;
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg("prepareFileMap fail." + e); 
			closeMapFile();
			return false;
		}
	}

	/**
	 * * 현재 필드에 대한 정보를 어레이 형태로 문자열로 디스플레이 한다. *
	 */
	public String getInfoOfPool() {

		String res = "";
		int i = 0;

		for (i = 0; i < field_count_string; i++) {
			res += ("TYPE=[STRING] IDX=[" + i + "] TITLE=[" + title_string[i] + "] LEN=[" + field_len_string[i] + "] POS=[" + field_pos_string[i] + "]" + "\n"); 
		}

		for (i = 0; i < field_count_int; i++) {
			res += ("TYPE=[INTEGER] IDX=[" + i + "] TITLE=[" + title_int[i] + "]" + "\n");  
		}

		for (i = 0; i < field_count_long; i++) {
			res += ("TYPE=[LONG] IDX=[" + i + "] TITLE=[" + title_long[i] + "]" + "\n");  
		}

		res += ("STRING LENGTH=[" + len_string + "]" + "\n");  
		res += ("RECORD LENGTH=[" + len_record + "]" + "\n");  
		res += ("TOTAL=[" + total + "]" + "\n"); 

		return res;
	}

	/**
	 * * 해당 레코드의 정보를 얻어낸다. * @param pos
	 */
	public String getInfoOfData(int pos) {
		String res = "";
		int i = 0;
		for (i = 0; i < field_count_string; i++) {
			res += (title_string[i] + " : " + "[" + getString(pos, i) + "]" + "\n"); 
		}

		for (i = 0; i < field_count_int; i++) {
			res += (title_int[i] + " : " + "[" + getInt(pos, i) + "]" + "\n");  
		}

		for (i = 0; i < field_count_long; i++) {
			res += (title_long[i] + " : " + "[" + getLong(pos, i) + "]" + "\n");  
		}
		return res;
	}

	/**
	 * * 레코드 갯수 * @param n
	 */
	public void setTotal(int n) {
		total = n;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * * 문자열 필드 갯수 * @param n
	 */
	public boolean setCountString(int n) {

		// Replaces the length, position and title arrays, so any lengths set earlier are lost.
		// Call this before setLenString and the title setters.
		field_count_string = n;
		field_len_string = new int[field_count_string];
		field_pos_string = new int[field_count_string];
		title_string = new String[field_count_string];

		return true;
	}

	/**
	 * *interger 필드 갯수 정의 * @param n
	 */
	public void setCountInt(int n) {
		field_count_int = n;
		title_int = new String[n];
	}

	/**
	 * * long 필드 갯수 정의 * @param n
	 */
	public void setCountLong(int n) {
		field_count_long = n;
		title_long = new String[n];
	}

	public int getCountString() {
		return field_count_string;
	}

	public int getCountInt() {
		return field_count_int;
	}

	public int getCountLong() {
		return field_count_long;
	}

	/**
	 * * 문자열의 길이를 필드의 순서대로 설정한다. * @param pos 필드 순서 * @param len 문자열의 길이
	 */
	public void setLenString(int pos, int len) {
		field_len_string[pos] = len;
	}

	/**
	 * * 길이 * @param pos
	 */
	public int getLenString(int pos) {
		return field_len_string[pos];
	}

	/**
	 * * 문자열 타이틀 정의 * @param pos * @param str
	 */
	public void setTitleString(int pos, String str) {
		title_string[pos] = str;
	}

	/**
	 * *interger 타이틀 정의 * @param pos * @param str
	 */
	public void setTitleInt(int pos, String str) {
		title_int[pos] = str;
	}

	/**
	 * * long 타이틀 정의 * @param pos * @param str
	 */
	public void setTitleLong(int pos, String str) {
		title_long[pos] = str;
	}

	/**
	 * * 문자열 타이틀 읽기 * @param pos
	 */
	public String getTitleString(int pos) {
		return title_string[pos];
	}

	public String getTitleInt(int pos) {
		return title_int[pos];
	}

	public String getTitleLong(int pos) {
		return title_long[pos];
	}

	/**
	 * * 레코드의 필드의 정보를 가져옴 * @param pos * @param field_pos
	 */
	public String getString(int pos, int field_pos) {

		return readString(getStartPos(pos) + field_pos_string[field_pos],field_len_string[field_pos]);

	}

	/**
	 * * 레코드의 필드의 정보를 설정 * @param pos * @param field_pos
	 */
	public boolean setString(int pos, int field_pos, String val) {


		return writeString(val,getStartPos(pos) + field_pos_string[field_pos],field_len_string[field_pos]);
	}

	/**
	 * * 해당 필드의 위치 * @param field_pos
	 */
	public int getPosString(int field_pos) {
		return field_pos_string[field_pos];
	}

	/**
	 * * 하나의 레코드의 길이 *
	 */
	public int getLenRecord() {
		return len_record;
	}

	/**
	 * * 해당 번호에 대한 레코드의 일반적인 위치 * @param pos
	 */
	private int getStartPos(int pos) {
		// int arithmetic. With len_record 520, a pos of about 4.1 million overflows to a negative
		// offset.
		return FILEMAP_HEADER_LEN + len_record * pos;
	}

	public int getPosInt(int field_pos) {
		// Int field offsets are relative to the record start. Add getStartPos to get a file
		// offset.
		return len_string + 4 * field_pos;
	}

	public int getPosLong(int field_pos) {
		return len_string + 4 * field_count_int + 8 * field_pos;
	}

	public boolean getRecord(int pos, byte[] bb) {
		try {
			int n = 0;
			// Seek and read must run as one step under the same lock, or another thread's seek
			// could move the pointer in between. m_raf is null before prepareFileMap, which causes
			// a NullPointerException that is caught and returned as false.
			synchronized (m_raf) {
				m_raf.seek(getStartPos(pos));

				// A short read at end of file returns false rather than partial data.
				n = m_raf.read(bb, 0, len_record);
			}
			if (n == len_record)
				return true;

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = Util.getMethodName(this) + ":" + e;
			m_err_code = -1;
			return false;
		}

	}

	public boolean setRecord(int pos, byte[] bb) {
		try {
			synchronized (m_raf) {
				m_raf.seek(getStartPos(pos));
				if (bb.length != len_record)
					return false;
				m_raf.write(bb, 0, len_record);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = Util.getMethodName(this) + ":" + e;
			m_err_code = -1;
			return false;
		}

	}

	public int getInt(int pos, int field_pos) {
		int res = 0;
		try {
			synchronized (m_raf) {
				m_raf.seek(getStartPos(pos) + this.getPosInt(field_pos));
				res = m_raf.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = "fail getInt " + e.getMessage(); 
			m_err_code = -1;
			// The sentinel -9999999 is also a value that could be stored. Check getErrCode to tell
			// the two apart.
			return -9999999;
		}

		return res;
	}

	public boolean setInt(int pos, int field_pos, int val) {
		try {
			synchronized (m_raf) {
				m_raf.seek(getStartPos(pos) + this.getPosInt(field_pos));
				m_raf.writeInt(val);
			}

		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = "fail setInt " + e.getMessage(); 
			m_err_code = -1;
			return false;
		}

		return true;
	}

	public long getLong(int pos, int field_pos) {
		long res = 0;
		try {
			synchronized (m_raf) {
				m_raf.seek(getStartPos(pos) + this.getPosLong(field_pos));
				res = m_raf.readLong();
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = "fail getLong " + e.getMessage();
			m_err_code = -1;
			return -9999999;
		}

		return res;
	}

	public boolean setLong(int pos, int field_pos, long val) {
		try {
			synchronized (m_raf) {
				m_raf.seek(getStartPos(pos) + this.getPosLong(field_pos));
				m_raf.writeLong(val);
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = "fail setLong " + e.getMessage();
			m_err_code = -1;
			return false;
		}

		return true;
	}

	public boolean clearRecord(int pos) {
		try {
			synchronized (m_raf) {
				m_raf.seek(getStartPos(pos));
				m_raf.write(m_empty_buff, 0, len_record);
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = "fail clearRecord" + e.getMessage();
			m_err_code = -1;
			return false;
		}
		return true;

	}

	public int strlen(byte[] str, int offset, int max_len) {
		int until = offset + max_len;
		int i = 0;
		for (i = offset; i < until; i++) {
			if (str[i] == 0)
				break;
		}
		// Returns the length up to the first 0 byte, or max_len if there is none.
		return i - offset;
	}

	public void log(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat("[MM/dd HH:mm:ss:SSS]");
		System.out.println(sdf.format(new Date()) + str);
	}

	private String readString(long pos, int max) {
		byte[] buff = new byte[max];
		try {
			synchronized (m_raf) {
				m_raf.seek(pos);
				m_raf.read(buff, 0, max);
			}
			// Bytes are decoded with the platform default charset, the same one used by getBytes
			// in writeString.
			return new String(buff, 0, strlen(buff, 0, max));
		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = "readString fail " + e.getMessage();
			m_err_code = -1;
			return "";
		}

	}

	private boolean writeString(String str, long pos, int max) {
		try {
			if (str == null)
				return false;

			byte[] dest = new byte[max];
			byte[] src = str.getBytes();

			// Text is cut to max bytes and the rest is padded with 0. A multi-byte character can
			// be split at the cut.
			for (int i = 0; i < src.length && i < max; i++) {
				dest[i] = src[i];
			}

			synchronized (m_raf) {
				m_raf.seek(pos);
				m_raf.write(dest, 0, max);
			}

		} catch (Exception e) {
			e.printStackTrace();
			m_err_msg = "writeString fail " + e.getMessage(); 
			m_err_code = -1;
			return false;
		}
		return true;
	}

	/**
	 * * Example *
	 */
	public static void main(String[] args) {

		int total = 100000;
		int field_cnt = 10;
		FileMap p = new FileMap("filemap.map");

		p.log("w1");

		p.setTotal(total);
		p.setCountString(field_cnt);
		p.setCountInt(field_cnt);
		p.setCountLong(field_cnt);

		int i;
		for (i = 0; i < field_cnt; i++) {
			p.setTitleString(i, "문자열_" + i); 
			p.setTitleInt(i, "정수_" + i); 
			p.setTitleLong(i, "긴정수_" + i); 
		}

		for (i = 0; i < field_cnt; i++) {
			p.setLenString(i, 40);
		}

		// / Test Create

		p.log("w2");
		if (p.create() == false) {
			p.log(p.getErrCode() + ":" + p.getErrMsg());
		}
		
		Object obj = new Object(); 
		if(obj.hashCode()>0 ) return;
		
		

		p.log("w4");
		// / Test Prepare
		p.log("xxx =>" + p.prepareFileMap());
		p.log("w5");

		for (i = 0; i < total / 10000; i++) {
			p.getInt(i, 0);
		}

		p.log("w6");

		p.log(p.getInfoOfData(5000));
		for (i = 0; i < total; i++) {
			p.clearRecord(i);

			if (i % 1000 == 0) {
				p.log("clear comp");
			}
		}
		p.log("w7");
		p.log(p.getInfoOfData(5000));

		p.closeMapFile();
	}
}
