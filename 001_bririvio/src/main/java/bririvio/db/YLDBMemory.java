/*
 * Holds a fixed-size in-memory table of records whose fields are typed as string, int, long,
 * double, float or date. Numeric and date values are stored column by column in two-dimensional
 * arrays indexed by field, then by record. All string fields share one byte array in which each
 * record takes a fixed slice and each field a fixed offset inside that slice. Callers must set the
 * record total, the per-type field counts, the titles and the string lengths first. They then call
 * createPool to lay out offsets and allocate storage, and only after that read, write or clear
 * values, as the main method does in a timed demo.
 */
package bririvio.db;

import bririvio.util.NetByte;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class YLDBMemory extends YLDBAbstract implements YLDBInterface{
	/**
	 * Per-type field counts; each setCount method sets one of these and resizes that type's title
	 * array, and for strings also the length and offset arrays.
	 */
	private int field_count_string=0;
	private int field_count_int=0;
	private int field_count_long=0;
	private int field_count_double=0;
	private int field_count_float=0;
	private int field_count_date=0;
	private int [] field_len_string=null; // 해당필드의 총길이
	private int [] field_pos_string=null; // 레코드 안에서 해당필드의 시작위치
	private byte [] string_stream=null; // 모든 레코드의 문자열 필드를 담는 영역
	/**
	 * Indexed [field][record], like the other numeric and date arrays below, so one field's values
	 * for all records sit in one inner array.
	 */
	private int  [][]arr_int=null;
	private long [][]arr_long=null;
	private double  [][]arr_double=null;
	private float [][]arr_float=null;
	private long [][]arr_date=null;
	private String [] title_string=null;
	private String [] title_int=null;
	private String [] title_long=null;
	private String [] title_double=null;
	private String [] title_float=null;
	private String [] title_date=null;
	/**
	 * Bytes one record occupies in string_stream, the sum of all string field lengths, computed by
	 * createPool.
	 */
	private int len_string=0;
	/**
	 * String bytes plus 4 per int field and 8 per long field; only reported by getInfoOfPool.
	 */
	private int len_record=0;
	/**
	 * Record count that sizes every storage array, so it must be set before createPool.
	 */
	private int total=0;
	
	YLDBMemory(){
	}
	/**
	 * Lists each field's type, index and title, plus length and offset for strings, then the
	 * layout totals; before createPool runs, offsets and totals still read zero.
	 */
	public String getInfoOfPool(){
		String res="";
		int i=0;
		for(i=0; i < this.field_count_string ; i++ ){
			res+="TYPE=["+"VARCHAR"+"] IDX=["+i+"] TITLE=["+this.title_string[i]+"] LEN=["+this.field_len_string[i]+"] POS=["+this.field_pos_string[i]+"]\n";
		}
		for(i=0; i < this.field_count_int ; i++ ){
			res+="TYPE=["+"INT"+"] IDX=["+i+"] TITLE=["+this.title_int[i]+"]\n";
		}
		for(i=0; i < this.field_count_long ; i++ ){
			res+="TYPE=["+"LONG"+"] IDX=["+i+"] TITLE=["+this.title_long[i]+"]\n";
		}
		for(i=0; i < this.field_count_double ; i++ ){
			res+="TYPE=["+"DOUBLE"+"] IDX=["+i+"] TITLE=["+this.title_double[i]+"]\n";
		}
		for(i=0; i < this.field_count_float ; i++ ){
			res+="TYPE=["+"FLOAT"+"] IDX=["+i+"] TITLE=["+this.title_float[i]+"]\n";
		}
		for(i=0; i < this.field_count_date ; i++ ){
			res+="TYPE=["+"DATE"+"] IDX=["+i+"] TITLE=["+this.title_date[i]+"]\n";
		}
		res+="STRING LENGTH=["+this.len_string+"]\n";
		res+="RECORD LENGTH=["+this.len_record+"]\n";
		res+="TOTAL=["+this.total+"]\n";
		return res;
	}
	/**
	 * Dumps record pos as one "title : [value]" line per field through the normal getters, so pos
	 * must be below total.
	 */
	public String getInfoOfData(int pos){
		String res="";
		int i=0;
		for(i=0; i < this.field_count_string ; i++ ){
			res+=this.title_string[i]+" : ["+this.getString(pos, i)+"]\n";
		}
		for(i=0; i < this.field_count_int ; i++ ){
			res+=this.title_int[i]+" : ["+this.getInt(pos, i)+"]\n";
		}
		for(i=0; i < this.field_count_long ; i++ ){
			res+=this.title_long[i]+" : ["+this.getLong(pos, i)+"]\n";
		}
		for(i=0; i < this.field_count_double ; i++ ){
			res+=this.title_double[i]+" : ["+this.getDouble(pos, i)+"]\n";
		}
		for(i=0; i < this.field_count_float ; i++ ){
			res+=this.title_float[i]+" : ["+this.getFloat(pos, i)+"]\n";
		}
		for(i=0; i < this.field_count_date ; i++ ){
			res+=this.title_date[i]+" : ["+this.getDate(pos, i)+"]\n";
		}
		return res;
	}
	/**
	 * Must run after setTotal, the setCount calls and setLenString; calling it again reallocates
	 * storage and drops all stored values.
	 */
	public boolean createPool(){
		try{
			////////////////////////////////////////////////////////
			/////// 문자열 관련
			////////////////////////////////////////////////////////
			for(int i=1 ; i < this.field_count_string ; i++ ){
				this.field_pos_string[i]=this.field_pos_string[i-1]+this.field_len_string[i-1];
			}
			if( this.field_count_string > 0 ){
				// The slice length is where the last field ends, e.g. 40+20=60 bytes; for that
				// layout with three int and three long fields, len_record becomes 60+12+24=96.
				this.len_string=this.field_pos_string[this.field_count_string-1]+this.field_len_string[this.field_count_string-1];
			}else{
				this.len_string = 0;
			}
			this.len_record=this.len_string+this.field_count_int*4+this.field_count_long*8;
			// One slice per record: 60 bytes times 100000 records is 6,000,000 bytes. A negative
			// size throws, and the method then returns false.
			this.string_stream=new byte[(this.len_string)*(this.total)];
			this.arr_int=new int[this.field_count_int][this.total];
			this.arr_long=new long[this.field_count_long][this.total];
			this.arr_double=new double[this.field_count_double][this.total];
			this.arr_float=new float[this.field_count_float][this.total];
			this.arr_date=new long[this.field_count_date][this.total];
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	public void setTotal(int n){
		this.total=n;
	}
	public int getTotal(){
		return this.total;
	}
	/**
	 * Replaces the length, offset and title arrays with new zero-filled ones, so string lengths
	 * and titles must be set again afterwards.
	 */
	public boolean setCountString(int n){
		this.field_count_string=n;
		this.field_len_string=new int[this.field_count_string];
		this.field_pos_string=new int[this.field_count_string];
		this.title_string=new String[this.field_count_string];
		return true;
	}
	public void setCountInt(int n){
		this.field_count_int=n;
		this.title_int=new String[n];
	}
	public void setCountLong(int n){
		this.field_count_long=n;
		this.title_long=new String[n];
	}
	public void setCountDouble(int n){
		this.field_count_double=n;
		this.title_double=new String[n];
	}
	public void setCountFloat(int n){
		this.field_count_float=n;
		this.title_float=new String[n];
	}
	public void setCountDate(int n){
		this.field_count_date=n;
		this.title_date=new String[n];
	}
	public int getCountString(){
		return this.field_count_string;
	}
	public int getCountInt(){
		return this.field_count_int;
	}
	public int getCountLong(){
		return this.field_count_long;
	}
	public int getCountDouble(){
		return this.field_count_double;
	}
	public int getCountFloat(){
		return this.field_count_float;
	}
	public int getCountDate(){
		return this.field_count_date;
	}
	//////////////////////////////////////////////////////////////
	/////////////////////// SET GET //////////////////////////////
	//////////////////////////////////////////////////////////////
	public void setLenString(int pos, int len){
		this.field_len_string[pos]=len;
	}
	public int getLenString(int pos){
		return this.field_len_string[pos];
	}

	public void setTitleString(int pos, String title){
		this.title_string[pos]=title;
	}
	public void setTitleInt(int pos, String title){
		this.title_int[pos]=title;
	}
	public void setTitleLong(int pos, String title){
		this.title_long[pos]=title;
	}
	public void setTitleDouble(int pos, String title){
		this.title_double[pos]=title;
	}
	public void setTitleFloat(int pos, String title){
		this.title_float[pos]=title;
	}
	public void setTitleDate(int pos, String title){
		this.title_date[pos]=title;
	}

	public String getTitleString(int pos){
		return this.title_string[pos];
	}
	public String getTitleInt(int pos){
		return this.title_int[pos];
	}
	public String getTitleLong(int pos){
		return this.title_long[pos];
	}
	public String getTitleDouble(int pos){
		return this.title_double[pos];
	}
	public String getTitleFloat(int pos){
		return this.title_float[pos];
	}
	public String getTitleDate(int pos){
		return this.title_date[pos];
	}
	//////////////////////////////////////////////////////////////
	/////////////////////// VALUE SET GET ////////////////////////
	//////////////////////////////////////////////////////////////
	public String getString(int pos, int field_pos){
		return new String(this.string_stream, pos*(this.len_string)+this.field_pos_string[field_pos], this.strlen(this.string_stream, pos*(this.len_string)+this.field_pos_string[field_pos],this.field_len_string[field_pos]));
	}
	public int setString(int pos, int field_pos, String val){
		NetByte.clear(string_stream, pos*(this.len_string)+this.field_pos_string[field_pos], this.field_len_string[field_pos]);
		byte[] temp=val.getBytes();
		// Copies at most the field length in bytes, so longer encodings are cut off; a value that
		// exactly fills the field has no zero byte, and getString then stops at the field length.
		strncpy(this.string_stream, pos*(this.len_string)+this.field_pos_string[field_pos],temp,0,this.field_len_string[field_pos]);
		return 0;
	}
	public int getInt(int pos, int field_pos){
		return this.arr_int[field_pos][pos];
	}
	public int setInt(int pos, int field_pos, int val){
		this.arr_int[field_pos][pos]=val;
		return 0;
	}
	public long getLong(int pos, int field_pos){
		return this.arr_long[field_pos][pos];
	}
	public int setLong(int pos, int field_pos, long val){
		this.arr_long[field_pos][pos]=val;
		return 0;
	}
	public double getDouble(int pos, int field_pos){
		return this.arr_double[field_pos][pos];
	}
	public int setDouble(int pos, int field_pos, double val){
		this.arr_double[field_pos][pos]=val;
		return 0;
	}
	public float getFloat(int pos, int field_pos){
		return this.arr_float[field_pos][pos];
	}
	public int setFloat(int pos, int field_pos, float val){
		this.arr_float[field_pos][pos]=val;
		return 0;
	}
	public long getDate(int pos, int field_pos){
		return this.arr_date[field_pos][pos];
	}
	public int setDate(int pos, int field_pos, long val){
		this.arr_date[field_pos][pos]=val;
		return 0;
	}
	
	
	/**
	 * Clears the record's whole string slice and sets each numeric and date field of that record
	 * to zero.
	 */
	public void clearRecord(int pos){
		NetByte.clear(this.string_stream, pos*(this.len_string), this.len_string);
		for(int i=0 ; i < this.field_count_int ; i++ ){
			this.arr_int[i][pos]=0;
		}
		for(int i=0 ; i < this.field_count_long ; i++ ){
			this.arr_long[i][pos]=0L;
		}
		for(int i=0 ; i < this.field_count_double ; i++ ){
			this.arr_double[i][pos]=0.00;
		}
		for(int i=0 ; i < this.field_count_float ; i++ ){
			this.arr_float[i][pos]=0.00f;
		}
		for(int i=0 ; i < this.field_count_date ; i++ ){
			this.arr_date[i][pos]=0L;
		}
		
	}
	/**
	 * Counts bytes from offset up to the first zero byte, capped at max_len; for the bytes
	 * 'a','b',0 with max_len 20 it returns 2.
	 */
	public int strlen( byte[] bytes , int offset, int max_len){
		int until=offset+max_len;
		int i=offset;
		for( i=offset ; i < until ; i++ ){
			if(bytes[i]==0)break;
		}
		return i-offset;
	}
	/**
	 * Copies up to len bytes, stopping early at the end of src or right after copying a zero byte.
	 * Returns -2 when dest has fewer than len bytes past dest_start_pos, 2 when src_start_pos lies
	 * past the end of src, and 0 otherwise.
	 */
	public int strncpy(byte[] dest,int dest_start_pos,byte[] src,int src_start_pos,int len){
		if(dest.length-dest_start_pos < len) return -2;
		if(src.length-src_start_pos < 0) return 2;
		for(int i=0 ; i < len ; i++ ){
			if(src_start_pos+i >= src.length)break;
			dest[dest_start_pos+i]=src[src_start_pos+i];
			if(src[src_start_pos+i]==0) break;
		}
		return 0;
	}
	/**
	 * Builds a 100000-record table with three fields of each type and 20-byte strings, fills it,
	 * then overwrites field 2 of every record, timing both passes, and prints records 0 and 2.
	 */
	public static void main(String[] args) {
		
		// total记录数量
		int total=100000;
		// 字段数量
		int field_cnt=3;
		
		YLDBMemory p=new YLDBMemory();
		p.setTotal(total);
		
		p.setCountString(field_cnt);
		p.setCountInt(field_cnt);
		p.setCountLong(field_cnt);
		p.setCountDouble(field_cnt);
		p.setCountFloat(field_cnt);
		p.setCountDate(field_cnt);
		
		for(int i=0;i<field_cnt;i++){// 第一步 预设字段标题
			p.setTitleString(i, "문자열_"+i);	p.setTitleInt(i, "정수_"+i);		p.setTitleLong(i, "긴정수_"+i);	p.setTitleDouble(i, "긴더블_"+i);	p.setTitleFloat(i, "플롯_"+i);	p.setTitleDate(i, "날짜_"+i);
		}
		
		for(int i=0;i<field_cnt;i++) p.setLenString(i, 20); // 第二步 预设字符串字段长度
		
		p.createPool(); // 第三步 创建保存元素的池
		
		System.out.println(p.getInfoOfPool());
		
		SpeedGun sg = new SpeedGun();
		
		sg.start();
		for(int i=0;i<total;i++) // 第四步 放入数据
			for(int j=0;j<field_cnt;j++){
				p.setString(i, j,"문자i열데이터_"+j);
				p.setInt(i, j,i*1000000+j);
				p.setLong(i, j, i*1000000+j);
				p.setDouble(i, j,  j*1.1);
				p.setFloat(i, j,  i*1000000+j);
				p.setDate(i, j, System.currentTimeMillis());
			}
		sg.stop();
		Util.llog("fill full data. rt="+sg.getRunningTime());
		
		sg.start();
		// Only index 2 changes, so the records printed afterwards show new values in the third
		// field of each type.
		for(int i=0;i<total;i++){ // 第5步 替换索引为2的字段的值
			p.setString(i, 2,"오백원이냐?");
			p.setInt(i, 2, 500000);
			p.setLong(i, 2, System.currentTimeMillis());
			p.setDouble(i, 2, 5321.341);
			p.setFloat(i, 2, 5321.341f);
			p.setDate(i, 2, System.currentTimeMillis());
		}
		sg.stop();
		Util.llog("fill fifth field . rt="+sg.getRunningTime());

		Util.log(p.getInfoOfData(0));
		Util.log(p.getInfoOfData(2));
	}
}
