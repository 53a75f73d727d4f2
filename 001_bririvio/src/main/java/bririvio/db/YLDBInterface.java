package bririvio.db;

/**
 * Typed field access by record position and field index. The implementation returns 0 from the
 * setters on success and a negative code on failure.
 */
public interface YLDBInterface {
	/**
     * set integer size value
     */
    public int setInt(int pos, int field_pos, int val);
    
    /**
     * get int value
     */
    public int getInt(int pos, int field_pos);
    
    /**
     * set long value
     */
    public int setLong(int pos, int field_pos, long val);
    
    /**
     * get long value
     */
    public long getLong(int pos, int field_pos);
    
    /**
     * set string value
     */
    public int setString(int pos, int field_pos, String val);
    
    /**
     * get string value
     */
    public String getString(int pos, int field_pos);
}
