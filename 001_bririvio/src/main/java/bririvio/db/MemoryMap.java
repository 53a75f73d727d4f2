/*
 * Holds a fixed-size table of records in memory, stored column by column. Every string field of
 * every record shares one byte array, with each record taking len_string bytes and each field
 * sitting at a fixed offset, while int and long fields live in arrays indexed by field and then by
 * record. A caller first sets the field counts, string lengths, titles and total, then calls
 * createPool to derive offsets and allocate storage; the get and set methods only work after that.
 * getRecord and setRecord convert one record to and from a flat byte layout of strings, then
 * 4-byte ints, then 8-byte longs, encoded through NetByte.
 */
package bririvio.db;

import java.text.SimpleDateFormat;
import java.util.Date;

import bririvio.util.NetByte;

public class MemoryMap {

	private int		field_count_string=0  	;
	private int		field_count_int=0     	;
	private int		field_count_long=0    	;
	/**
	 * Fixed byte length of each string field, and its offset inside a record's string block; the
	 * offsets are filled in by createPool.
	 */
	private int[]	field_len_string=null 	;
	private int[]	field_pos_string=null 	;
	
	/**
	 * Holds all total records back to back, each one len_string bytes long.
	 */
	private byte[]	string_stream = null 	;
	/**
	 * Indexed as [field][record], so each field's values for all records are contiguous.
	 */
	private int[][]	arr_int = null        	;
	private long[][]arr_long = null       	;
	
	private String[] title_string = null 	;
	private String[] title_int = null    	;
	private String[] title_long = null   	;
	
	/**
	 * len_string is the size of one record's string block; len_record is the size of the flat form
	 * built by getRecord.
	 */
	private int		len_string=0          	;
	private int		len_record=0          	;
	private int		total=0               	;

	/**
	 * Package-private, so only classes in bririvio.db, such as MixMap, can create one.
	 */
	MemoryMap() {
	}

	public String getInfoOfPool() {
		String res = "";
		int i=0;
		
		for(i=0;i<this.field_count_string;i++)
			res += "TYPE=[STRING] IDX=["+ i 															+ "]"
					+" TITLE=["+this.title_string[i]													+ "]"
					+" LEN=[" +this.field_len_string[i]													+ "]"
					+" POS=[" +this.field_pos_string[i]													+ "]"
					+ "\n";
			
		for(i=0;i<this.field_count_int;i++)
			res += "TYPE=[INTEGER] IDX=["  			+ i + "] TITLE=["+this.title_int[i]  + "]\n";
		
		for(i=0;i<this.field_count_long;i++)
			res += "TYPE=[LONG] IDX=[" 	   			+ i + "] TITLE=["+this.title_long[i] + "]\n";
		
		res += "STRING LENGTH=[" 		+ this.len_string 		+"]\n";
		res += "RECORD LENGTH=[" 		+ this.len_record 		+"]\n";
		res += "TOTAL=[" 				+ this.total 			+"]\n";	
		return res;
	}   
	  
	/**
	 * Needs createPool to have run, since it reads record pos through the typed getters.
	 */
	public String getInfoOfData(int pos) {
		String res = "";
		int i=0;
		
		for(i=0;i<this.field_count_string;i++)
			res += this.title_string[i] + " : ["+this.getString(pos,i)	+ "]\n";
			
		for(i=0;i<this.field_count_int;i++)
			res += this.title_int[i] 	+ " : ["+this.getInt(pos,i)		+ "]\n";
		
		for(i=0;i<this.field_count_long;i++)
			res += this.title_long[i] 	+ " : ["+this.getLong(pos,i)	+ "]\n";
				
		return res;
	}   
	
	public boolean createPool() {
		try {
			// Offsets are running sums of the previous lengths, and the first stays 0 from array
			// allocation; for example, lengths 10, 20 and 5 give offsets 0, 10 and 30 and a
			// len_string of 35.
			for(int i=1;i<this.field_count_string;i++)
				this.field_pos_string[i]=this.field_pos_string[i-1] + this.field_len_string[i-1];
			
			if(this.field_count_string >0 )
				this.len_string=this.field_pos_string[this.field_count_string-1] + this.field_len_string[this.field_count_string-1];
			else
				this.len_string = 0;
			
			// Continuing the example, 2 int fields and 1 long field give 35 + 8 + 8 = 51 bytes.
			this.len_record=this.len_string + (this.field_count_int * 4) + (this.field_count_long * 8);
				
			// A negative or otherwise invalid size throws here; the exception is caught below and
			// reported as false.
			this.string_stream = new byte[this.len_string * this.total ];
			
			this.arr_int  = new int[this.field_count_int][this.total] ;
			this.arr_long = new long[this.field_count_long][this.total] ;
		
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}


	public void setTotal(int n){ this.total = n;} 
	public int getTotal(){ return this.total;} 
	
	/**
	 * Allocates fresh arrays, which discards any earlier lengths and titles, so those must be set
	 * after this call.
	 */
	public boolean setCountString(int n){
		this.field_count_string  = n;
		this.field_len_string =  new int[this.field_count_string]; 
		this.field_pos_string =  new int[this.field_count_string];
		this.title_string = new String[this.field_count_string];
		return true;
	}
	
	public void setCountInt(int n){
		this.field_count_int = n;        
		this.title_int = new String[n];
	}
	
	public void setCountLong(int n){
		this.field_count_long = n;      
		this.title_long = new String[n];
	} 
	            
	public int getCountString(){ return this.field_count_string;}
	public int getCountInt(){ return this.field_count_int;}
	public int getCountLong(){ return this.field_count_long;}
	
	public void setLenString(int pos, int len){
		this.field_len_string[pos] = len;
	}
	public int getLenString(int pos){
		return this.field_len_string[pos];
	}
	
	public void setTitleString(int pos, String str){
		this.title_string[pos] = str;
	}
	
	public void setTitleInt(int pos, String str){
		this.title_int[pos] = str;
	}
	
	public void setTitleLong(int pos, String str){
		this.title_long[pos] = str;
	}

	public String getTitleString(int pos){ return this.title_string[pos];}
	public String getTitleInt(int pos){ return this.title_int[pos];}
	public String getTitleLong(int pos){ return this.title_long[pos];}
	
	
	/**
	 * Reads bytes up to the first zero or to the full field length, whichever comes first, and
	 * decodes them with the platform default charset.
	 */
	public String getString(int pos, int field_pos){
		return new String(
				this.string_stream
				, pos * this.len_string + this.field_pos_string[field_pos]
				, strlen(this.string_stream
						,pos * this.len_string + this.field_pos_string[field_pos]
						,this.field_len_string[field_pos] )
				);
	}
	
	public void setString(int pos, int field_pos, String val){
		// Zeroing the field first keeps a shorter new value from leaving behind tail bytes of the
		// old one. Bytes past the field length are dropped, and a value that fills the field
		// exactly has no terminator, which getString handles by stopping at the field length.
		this.clearBytes(pos * this.len_string + this.field_pos_string[field_pos], this.field_len_string[field_pos]) ;
		byte[] temp = val.getBytes();
		this.strncpy(
				this.string_stream
				, pos * this.len_string + this.field_pos_string[field_pos]
				, temp
				, 0
				, this.field_len_string[field_pos]) ;
	}
	
	public int getInt(int pos, int field_pos){
		return this.arr_int[field_pos][pos];
	}
	
	public void setInt(int pos, int field_pos, int val){
		this.arr_int[field_pos][pos] = val;
	}
	
	public long getLong(int pos, int field_pos){
		return this.arr_long[field_pos][pos];
	}
	
	public void setLong(int pos, int field_pos, long val){
		this.arr_long[field_pos][pos] = val;
	}
	
	public void clearRecord(int pos){
		int i; 
		
		for(i=pos*this.len_string;i<(pos+1)*this.len_string;i++) 
			this.string_stream[i] = 0 ;
			
		for(i=0;i<this.field_count_int;i++) this.arr_int[i][pos] = 0;
		for(i=0;i<this.field_count_long;i++) this.arr_long[i][pos] = 0;	
	}
	
	public void clearBytes(int offset, int len){
		int until		=	offset + len ;
		
		for(int i=offset;i<until;i++)
			this.string_stream[i] = 0 ;
	}
	
	/**
	 * With len_string 35 and 2 int fields, int i is written at byte 35+4i and long i at byte
	 * 43+8i.
	 */
	public byte[] getRecord(int pos){
		byte[] temp_record = new byte[this.len_record]; 
		int i=0;
		
		System.arraycopy(this.string_stream, pos * this.len_string, temp_record, 0, this.len_string);
		for(i=0;i<this.field_count_int;i++) NetByte.encodeInt(this.arr_int[i][pos], temp_record, this.len_string + (i*4));
		for(i=0;i<this.field_count_long;i++) NetByte.encodeLong(this.arr_long[i][pos], temp_record, this.len_string + (this.field_count_int * 4) + (i*8));
		
		return temp_record;
	}
	
	public void setRecord(int pos, byte[] record){
		int i=0 ;
		// Bad positions, a null record or a record shorter than len_record are ignored silently.
		// When no string fields exist, the byte offset test cannot bound pos, so the check falls
		// back on total.
		if(pos<0 || (this.len_string > 0 ? pos * this.len_string >= this.string_stream.length : pos >= this.total) ) return  ;
		if(record==null) return ;
		if(record.length < this.len_record) return ;
		
		System.arraycopy(record, 0, this.string_stream, pos * this.len_string, this.len_string);
		for(i=0;i<this.field_count_int;i++) this.arr_int[i][pos] = NetByte.decodeInt(record, this.len_string + (i*4));
		for(i=0;i<this.field_count_long;i++) this.arr_long[i][pos] = NetByte.decodeLong(record, this.len_string + (this.field_count_int * 4) + (i*8));
	}
	
	/**
	 * Returns the number of bytes before the first zero, capped at max_len.
	 */
	public static int strlen(byte[] str,int offset, int max_len){
		int i					= 0 ;
		int until				= offset + max_len;
		
		for(i = offset; i < until; i++)
			if(str[i]==0) break;
		
		return (i-offset);  
	}

	/**
	 * Copies until len bytes are done, src runs out, or a zero byte has been copied (the zero is
	 * included). Returns -2 if dest cannot hold len bytes from its start, 2 if src_start_pos lies
	 * past the end of src, and 0 otherwise.
	 */
	public int strncpy(byte[] dest, int dest_start_pos, byte[] src, int src_start_pos, int len) {
		int i = 0 ;
		
		if(dest.length - dest_start_pos < len ) return -2 ;
		if(src.length - src_start_pos < 0 ) return 2 ;
		
		for(i=0;i<len;i++) {
			if(src_start_pos + i < src.length ) { 
				dest[dest_start_pos + i] = src[src_start_pos + i] ;
				if(src[src_start_pos + i]==0) break ;
			}
			else break ;
		} 
		
		return 0 ;
	}
	
	public void log(String str) {
		// Prefixes each line with month/day and time down to milliseconds; a new formatter is
		// built on every call.
		SimpleDateFormat sdf = new SimpleDateFormat("[MM/dd HH:mm:ss:SSS]");
		System.out.println( sdf.format(new Date()) + str);  
	}

	
	
}
