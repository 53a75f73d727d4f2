/*
 * Puts an in-memory cache in front of a file-backed map. Chosen string, int and long fields are
 * copied into a MemoryMap and read from there, while all other fields are read from the file.
 * Calls must go in this order: loadMap, then setMemIdx* to flag fields, then makeCache, which
 * turns the flags into memory indices and copies every record in. Setters write through to both
 * stores and return the file's result, while getters pick one store per field from the index
 * arrays.
 */
package bririvio.db;

import bririvio.util.NetByte;

public class MixMap extends FileMap {
	/**
	 * Memory store holding the cached columns for every record.
	 */
	MemoryMap	m_mem_map 				= null    ;

	/**
	 * Indexed by the file's field number. Before makeCache, a value above 0 means the field should
	 * be cached; afterwards the entry holds the field's index in m_mem_map, or -1 if the field is
	 * not cached.
	 */
	int[]		m_mem_string_idx        = null    ;
	int[]		m_mem_int_idx           = null    ;
	int[]		m_mem_long_idx          = null    ;

	String		m_err_msg				= ""      ;
		
	public MixMap(String filename) {
		super(filename) ;
		m_mem_map  = new MemoryMap() ; 
	}
	 
	/**
	 * Keeps both totals equal, although makeCache copies the file total into memory again anyway.
	 */
	public void setTotal(int n){ 
			super.setTotal  (n) ;
			
			m_mem_map.setTotal(n) ;
	}

	public void setMemIdxString(int n, int x) {
		m_mem_string_idx[n] = x;
	}
	
	public void setMemIdxInt(int n, int x) {
		m_mem_int_idx[n] = x;
	}
	
	public void setMemIdxLong(int n, int x) {
		m_mem_long_idx[n] = x;
	} 
	
	public boolean loadMap() {
		boolean res	= false ;
		
		res = super.prepareFileMap() ;
		if(res==false) { 
			this.setErrMsg(super.getErrMsg());
			return false ;
		}
			
		// The new arrays start at zero, so no field is cached unless it is flagged later.
		m_mem_string_idx        = new int[super.getCountString()]  ;
		m_mem_int_idx           = new int[super.getCountInt()]     ;
		m_mem_long_idx          = new int[super.getCountLong()]    ;
		
		return true;
	}
 
	public boolean makeCache() {
		int i = 0, pos = 0;
		boolean res = false ;
		
		// ************************************
		// parameter idx check
		// ************************************
		if(m_mem_string_idx == null || m_mem_int_idx == null || m_mem_long_idx == null ) {
			// This is reached if makeCache runs without a successful loadMap.
			setErrMsg("mem idx is not initialized.") ;
			return false;
		}
		
		// ************************************
		// set mapping index
		// ************************************
		i = 0 ; 
		pos = 0;
		// Compacts the flags into memory indices in file order; for example, flags [1,0,1] become
		// [0,-1,1], giving a memory count of 2.
		for(i=0;i<m_mem_string_idx.length;i++) { 
			if(m_mem_string_idx[i] > 0  ) 
				m_mem_string_idx[i] = pos ++ ;
			else
				m_mem_string_idx[i] = -1 ; // mapping not exist
		}
		m_mem_map.setCountString(pos);
		
		// Each cached string field gets the same byte length it has in the file.
		for(i=0;i<m_mem_string_idx.length;i++) { 
			if(m_mem_string_idx[i] >= 0 )
				m_mem_map.setLenString(m_mem_string_idx[i], this.getLenString(i) ) ;
		}	

		i = 0 ; 
		pos = 0;
		// Titles are assigned in the same order as the indices above, so pos here matches each
		// field's memory index.
		for(i=0;i<m_mem_string_idx.length;i++) { 
			if(m_mem_string_idx[i] >= 0  ) 
					m_mem_map.setTitleString(pos ++ , super.getTitleString(i)) ;
		}
	
		i = 0 ;
		pos = 0;  
		for(i=0;i<m_mem_int_idx.length;i++) {
			if(m_mem_int_idx[i] > 0  )
				m_mem_int_idx[i] = pos ++ ;
			else
				m_mem_int_idx[i] = -1 ; // mapping not exist
		}
		m_mem_map.setCountInt(pos);
	
		i = 0 ; 
		pos = 0;   
		for(i=0;i<m_mem_int_idx.length;i++) { 
			if(m_mem_int_idx[i] >= 0  ) 
					m_mem_map.setTitleInt(pos ++ , super.getTitleInt(i)) ;
		}
		
		i = 0 ; 
		pos = 0;   
		for(i=0;i<m_mem_long_idx.length;i++) {
			if(m_mem_long_idx[i] > 0  ) 
				m_mem_long_idx[i] = pos ++ ;
			else
				m_mem_long_idx[i] = -1 ; // mapping not exist
		}
		m_mem_map.setCountLong(pos);
		
		i = 0;
		pos =0 ;
		for(i=0;i<m_mem_long_idx.length;i++) {
			if(m_mem_long_idx[i] >= 0 ) 
					m_mem_map.setTitleLong(pos ++ , super.getTitleLong(i)) ;
		}
		// The total must be set before createPool, because createPool sizes its storage from it.
		m_mem_map.setTotal(super.getTotal());

		res = m_mem_map.createPool() ;
		if(res!=true) {
			setErrMsg("Memory Create Pool fail.");
			return res ;
		}
		
		
		// ************************************
		// put db record to memory
		// ************************************
		int j=0;   
		// One buffer is reused for every record; each flat file record is decoded field by field
		// at the file's own positions.
		byte[] bb = new byte[super.getLenRecord()] ;
		for(j=0;j<super.getTotal();j++) {
			super.getRecord(j,  bb);
			
			for(i=0;i<m_mem_string_idx.length;i++) {  
				if(m_mem_string_idx[i] >= 0  ) 
						m_mem_map.setString(j, m_mem_string_idx[i], NetByte.decodeString(bb, this.getPosString(i), this.getLenString(i) ) ); 
			}
			
			for(i=0;i<m_mem_int_idx.length;i++) 
				if(m_mem_int_idx[i] >= 0 ) 
					   m_mem_map.setInt(j, m_mem_int_idx[i], NetByte.decodeInt(bb, this.getPosInt(i)));
			
			for(i=0;i<m_mem_long_idx.length;i++) 
				if(m_mem_long_idx[i] >= 0) 
					  m_mem_map.setLong(j, m_mem_long_idx[i], NetByte.decodeLong(bb, this.getPosLong(i))); 
		}
		
		return true;
	}
	
	public boolean setString(int pos, int field_pos, String str){
		// The memory copy is updated before the file write, and the method returns the file's
		// result.
		if(m_mem_string_idx[field_pos] >= 0) m_mem_map.setString(pos , m_mem_string_idx[field_pos] , str );
		
		return super.setString(pos, field_pos, str);
	}

	public boolean setInt(int pos, int field_pos, int val){
		if(m_mem_int_idx[field_pos] >= 0 ) m_mem_map.setInt(pos, m_mem_int_idx[field_pos], val);
		
		return super.setInt(pos, field_pos, val);
	}

	public boolean setLong(int pos, int field_pos, long val){
		if(m_mem_long_idx[field_pos] >= 0 ) m_mem_map.setLong(pos, m_mem_long_idx[field_pos], val);
		
		return super.setLong(pos, field_pos, val);
	}
	
	public String getString(int pos, int field_pos){
		// Cached fields are served without reading the file.
		if(m_mem_string_idx[field_pos] >= 0 )
			return m_mem_map.getString(pos, m_mem_string_idx[field_pos]);
		else  
			return super.getString(pos, field_pos);
	}
	 
	public int getInt(int pos, int field_pos){
		if(m_mem_int_idx[field_pos] >= 0 )
			return m_mem_map.getInt(pos, m_mem_int_idx[field_pos]);
		else  
			return super.getInt(pos, field_pos);
	}

	public long getLong(int pos, int field_pos){
		if(m_mem_long_idx[field_pos] >= 0 )
			return m_mem_map.getLong(pos, m_mem_long_idx[field_pos]);
		else  
			return super.getLong(pos, field_pos);
	}
	
	/**
	 * Clears the record in both stores and returns the file's result.
	 */
	public boolean clearRecord(int pos){
		m_mem_map.clearRecord(pos) ;
		
		return super.clearRecord(pos) ;
	}
	
	public String getInfoOfPool() {
		String res = "";
		
		res += "MEMORY CACHE INFO-\n" 
			+ m_mem_map.getInfoOfPool()
			+"\nFILE MAP  INFO-\n"
			+ super.getInfoOfPool() ; 
			
		return res;
	}  
 
	public void close() {
		// Closes only the file map; the memory copy is not touched.
		super.closeMapFile() ; 
	}
	
	/**
	 * Sample run that caches string 0, ints 0 and 1, and longs 0 and 2, then prints the layout and
	 * the first record. The file map needs at least three long fields for the last flag to be
	 * valid.
	 */
	public static void main(String[] args) {
		MixMap p = new MixMap("E:/job/program/mms/mmsgw/data/mem/mgr1.map") ;  
		
		if(p.loadMap()!=true) {
			System.out.println("loadMap fail. "+ p.getErrMsg()) ;
			return  ;
		} 
		
		p.setMemIdxString(0, 1) ;
		p.setMemIdxInt(0, 1) ;
		p.setMemIdxInt(1, 1) ;
		p.setMemIdxLong(0, 1) ;
		p.setMemIdxLong(2, 1) ;
	 
		if(p.makeCache()!=true) {
			System.out.println("makeCache fail. "+ p.getErrMsg()) ;
			return  ;
		}
		
		System.out.println(p.getInfoOfPool());
		System.out.println(p.getInfoOfData(0)) ;

	}


}
