/*
 * Layers an in-memory column cache over the record file handled by YLDBFile. load() reads the
 * schema, gives each field flagged mIsCache a slot in a per-type array of YLDBMemory, records that
 * slot in mCachePosition, then copies every record's cached values from the file into memory.
 * Typed getters serve cached fields from memory and all others from the file. Plain setters write
 * the file first and then the cache, while the OnCache setters touch memory only. getRecord and
 * setRecord move whole record buffers, overlaying or capturing the cached fields, and
 * saveCacheData2Disk uses both to push cache contents back to the file. load() must succeed before
 * the typed accessors are used, since mCachePosition is null until then.
 */
package bririvio.db;

import java.util.HashMap;

import bririvio.db.element.Field;
import bririvio.queue.Record;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class YLDB extends YLDBFile {
	/**
	 * Holds the cached values, addressed by record position and by the slot within the array for
	 * the field's type.
	 */
	YLDBMemory mCache = new YLDBMemory();
	/**
	 * Maps each field index to its slot within the cache array for that field's type, or -1 when
	 * the field isn't cached; null until load() builds it.
	 */
	int[] mCachePosition = null;
	int mLogCount = 50000;
	/**
	 * Lock taken by setRecord and getRecord around their cache updates and reads.
	 */
	Object mMutex = new Object();
	
	public YLDB(String filename) {
		super(filename);
	}

	public void setLogCount(int count) {
			mLogCount = count;
	}
	
	/**
	 * Appends one line per field giving its cache slot, -1 for uncached fields; before load() only
	 * the schema text from YLDBFile is returned.
	 */
	public String getStructorInfo() {
		String s_res = super.getStructorInfo();
		if (mCachePosition == null)
			return s_res;

		s_res += " CACHE INFOMATION " + LF;
		for (int i = 0; i < mCachePosition.length; i++) {
			s_res += "POSITION=[" + i + "] CACHE POSITION=["
					+ mCachePosition[i] + "]" + LF;
		}
		return s_res;
	}

	/**
	 * Loads only the schema through YLDBFile; mCachePosition stays null and no cache pool is
	 * created or filled.
	 */
	public boolean loadSchemaOnly() {
		return super.load();
	}
	
	/**
	 * Returns false if the schema load or the cache pool allocation fails. Two passes over the
	 * fields are needed: the first counts cached fields per type so the pool can be sized, and the
	 * second assigns slots in field order.
	 */
	public boolean load() {
		int count_of_string = 0, count_of_int = 0, count_of_long = 0, count_of_double = 0, count_of_float = 0, count_of_date = 0;
		
		if (!super.load())
			return false;

		// Every field starts at -1, so uncached fields, and cached fields with a type code not
		// handled below, are read from the file by the accessors.
		mCachePosition = new int[mFieldCount];
		for(int i=0; i<mFieldCount; i++) {
			mCachePosition[i] = -1;
		}
		
		// field types: 1,3,8 string, 4 int, 5 long, 6 float, 7 double, 10 date
		for (int i = 0; i < mFieldCount; i++) {
			Field field = mFields.get(i);
			if (!field.mIsCache) // NOT CACHE
				continue;

			switch (field.mType) {
			case 1:
			case 3:
			case 8:
				count_of_string++;
				break;
			case 4:
				count_of_int++;
				break;
			case 5:
				count_of_long++;
				break;
			case 6:
				count_of_float++;
				break;
			case 7:
				count_of_double++;
				break;
			case 10:
				count_of_date++;
				break;
			}
		}
		
		// One cache row per record already in the file.
		mCache.setTotal(mRecordCount);
		
		mCache.setCountInt(count_of_int);
		mCache.setCountLong(count_of_long);
		mCache.setCountDouble(count_of_double);
		mCache.setCountString(count_of_string);
		mCache.setCountFloat(count_of_float);
		mCache.setCountDate(count_of_date);
		
		// Each type keeps its own running index, so slots restart at 0 per type: fields
		// string(cached), int(cached), string(uncached), string(cached) give mCachePosition [0, 0,
		// -1, 1], two string slots and one int slot.
		int idx_int = 0, idx_long = 0, idx_double = 0, idx_string = 0, idx_float = 0, idx_date = 0;
		for (int i = 0; i < mFieldCount; i++) {
			Field field = mFields.get(i);
			if (!field.mIsCache) // NOT CACHE
				continue;
			
			switch (field.mType) {
			case 1:
			case 3:
			case 8:
				mCachePosition[i] = idx_string;
				// Only string slots get a length, taken from the field's declared mLen.
				mCache.setLenString(idx_string, field.mLen);
				mCache.setTitleString(idx_string, field.mTitle);
				idx_string++;
				break;
			case 4:
				mCachePosition[i] = idx_int;
				mCache.setTitleInt(idx_int, field.mTitle);
				idx_int++;
				break;
			case 5:
				mCachePosition[i] = idx_long;
				mCache.setTitleLong(idx_long, field.mTitle);
				idx_long++;
				break;
			case 6:
				mCachePosition[i] = idx_float;
				mCache.setTitleFloat(idx_float, field.mTitle);
				idx_float++;
				break;
			case 7:
				mCachePosition[i] = idx_double;
				mCache.setTitleDouble(idx_double, field.mTitle);
				idx_double++;
				break;
			case 10:
				mCachePosition[i] = idx_date;
				mCache.setTitleDate(idx_date, field.mTitle);
				idx_date++;
				break;
			}
		} // for
		
		if( !mCache.createPool() ) {
			return false;
		}
		
		// One Record and one map are reused for every row; the map is cleared per row so values of
		// the previous record don't remain in it.
		Record rec = new Record( this.getSchemaForRecord());
		Field field ;
		HashMap<String, String> ht = new HashMap<String, String>();
		String value = null;
		for(int i=0; i<mRecordCount; i++) {
			
			super.getRecord(i, rec.bytes());  // 순수히 로딩하기 위해서 이코드는 상위 함수인 getRecord가 아닌 YLDBFile의 getRecord를 실행시키도록한다.
			ht.clear();
			rec.decode(ht);
			for(int j=0; j<mFieldCount; j++) {
				field = mFields.get(j);
				if (!field.mIsCache) // NOT CACHE
					continue;
				
				// Values come back as text keyed by field title and are parsed by the Util
				// converters into the cache's native type; dates are stored as long.
				value = ht.get(field.mTitle);

				switch (field.mType) {
				case 1:
				case 3:
				case 8:
					mCache.setString( i, mCachePosition[j], value) ;
					break;
				case 4:
					mCache.setInt( i, mCachePosition[j], Util.atoi(value)) ;
					break;
				case 5:
					mCache.setLong( i, mCachePosition[j], Util.atol(value)) ;
					break;
				case 6:
					mCache.setFloat( i, mCachePosition[j], Util.atof(value)) ;
					break;
				case 7:
					mCache.setDouble( i, mCachePosition[j], Util.atod(value)) ;
					break;
				case 10:
					mCache.setDate( i, mCachePosition[j], Util.atol(value)) ;
					break;
				}
			} // for
		}

		return true;
	}
	
	// Read Utility
	public int getInt(int pos, int field_pos) {
		// Cached fields are served from memory and all others are read from the file through
		// YLDBFile; the other typed getters follow the same rule.
		if( mCachePosition[field_pos]>=0) {
			return mCache.getInt(pos, mCachePosition[field_pos]);
		}
		return super.getInt(pos, field_pos);
	}

	public long getLong(int pos, int field_pos) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.getLong(pos, mCachePosition[field_pos]);
		}
		return super.getLong(pos, field_pos);
	}

	public double getDouble(int pos, int field_pos) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.getDouble(pos, mCachePosition[field_pos]);
		}
		return super.getDouble(pos, field_pos);
	}

	public String getString(int pos, int field_pos) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.getString(pos, mCachePosition[field_pos]);
		}
		return super.getString(pos, field_pos);
	}

	public float getFloat(int pos, int field_pos) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.getFloat(pos, mCachePosition[field_pos]);
		}
		return super.getFloat(pos, field_pos);
	}

	public long getDate(int pos, int field_pos) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.getDate(pos, mCachePosition[field_pos]);
		}
		return super.getDate(pos, field_pos);
	}

	// WRITE Utility
	
	public int setIntOnCache(int pos, int field_pos, int val) {
		// Updates memory only and returns 0 for an uncached field; the file keeps its old value
		// until a later write such as saveCacheData2Disk.
		if( mCachePosition[field_pos]>=0) {
			return mCache.setInt(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}
	
	public int setInt(int pos, int field_pos, int val) {
		// The file is written first; if that fails, -1 is returned and the cache is left
		// untouched, so memory never holds a value the file rejected. On success the cache's
		// result is returned for cached fields, and 0 otherwise; the other typed setters work the
		// same way.
		if (super.setInt(pos, field_pos, val) < 0) {
			return -1;
		}
		if( mCachePosition[field_pos]>=0) {
			return mCache.setInt(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}

	public int setLongOnCache(int pos, int field_pos, long val) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.setLong(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}
		
	public int setLong(int pos, int field_pos, long val) {
		if (super.setLong(pos, field_pos, val) < 0) {
			return -1;
		}
		if( mCachePosition[field_pos]>=0) {
			return mCache.setLong(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}

	public int setFloatOnCache(int pos, int field_pos, float val) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.setFloat(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}
	
	public int setFloat(int pos, int field_pos, float val) {
		if (super.setFloat(pos, field_pos, val) < 0) {
			return -1;
		}
		if( mCachePosition[field_pos]>=0) {
			return mCache.setFloat(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}

	public int setDateOnCache(int pos, int field_pos, long val) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.setDate(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}
	
	public int setDate(int pos, int field_pos, long val) {
		if (super.setDate(pos, field_pos, val) < 0) {
			return -1;
		}
		if( mCachePosition[field_pos]>=0) {
			return mCache.setDate(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}

	public int setDoubleOnCache(int pos, int field_pos, double val) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.setDouble(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}
	
	public int setDouble(int pos, int field_pos, double val) {
		if (super.setDouble(pos, field_pos, val) < 0) {
			return -1;
		}
		if( mCachePosition[field_pos]>=0) {
			return mCache.setDouble(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}

	public int setStringOnCache(int pos, int field_pos, Object o) {
		// o.toString() is called directly, so a null o throws NullPointerException; the String
		// overload does the work.
		return setStringOnCache(pos, field_pos, o.toString() );
	}
	
	public int setString(int pos, int field_pos, Object o) {
		return setString(pos, field_pos, o.toString());
	}
	
	public int setStringOnCache(int pos, int field_pos, String val) {
		if( mCachePosition[field_pos]>=0) {
			return mCache.setString(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}
	
	public int setString(int pos, int field_pos, String val) {
		if (super.setString(pos, field_pos, val) < 0) {
			return -1;
		}
		if( mCachePosition[field_pos]>=0) {
			return mCache.setString(pos, mCachePosition[field_pos], val);
		}
		return 0;
	}

	public int getInt(int pos, String field_name) {
		// Name-based overloads resolve field_name to its field index through mPosOfTitle and
		// delegate to the index-based method.
		return getInt(pos, mPosOfTitle.get(field_name));
	}

	public long getLong(int pos, String field_name) {
		return getLong(pos, mPosOfTitle.get(field_name));
	}

	public double getDouble(int pos, String field_name) {
		return getDouble(pos, mPosOfTitle.get(field_name));
	}

	public String getString(int pos, String field_name) {
		return getString(pos, mPosOfTitle.get(field_name));
	}

	public float getFloat(int pos, String field_name) {
		return getFloat(pos, mPosOfTitle.get(field_name));
	}

	public long getDate(int pos, String field_name) {
		return getDate(pos, mPosOfTitle.get(field_name));
	}

	// WRITE Utility
	public int setIntOnCache(int pos, String field_name, int val) {
		return setIntOnCache(pos, mPosOfTitle.get(field_name), val);
	}
	public int setLongOnCache(int pos, String field_name, long val) {
		return setLongOnCache(pos, mPosOfTitle.get(field_name), val);
	}
	public int setDoubleOnCache(int pos, String field_name, double val) {
		return setDoubleOnCache(pos, mPosOfTitle.get(field_name), val);
	}
	public int setFloatOnCache(int pos, String field_name, float val) {
		return setFloatOnCache(pos, mPosOfTitle.get(field_name), val);
	}
	public int setDateOnCache(int pos, String field_name, long val) {
		return setDateOnCache(pos, mPosOfTitle.get(field_name), val);
	}
	public int setStringOnCache(int pos, String field_name, String val) {
		return setStringOnCache(pos, mPosOfTitle.get(field_name), val);
	}
	public int setStringOnCache(int pos, String field_name, Object val) {
		return setStringOnCache(pos, mPosOfTitle.get(field_name), val.toString());
	}
	
	
	public int setInt(int pos, String field_name, int val) {
		return setInt(pos, mPosOfTitle.get(field_name), val);
	}

	public int setLong(int pos, String field_name, long val) {
		return setLong(pos, mPosOfTitle.get(field_name), val);
	}

	public int setFloat(int pos, String field_name, float val) {
		return setFloat(pos, mPosOfTitle.get(field_name), val);
	}

	public int setDate(int pos, String field_name, long val) {
		return setDate(pos, mPosOfTitle.get(field_name), val);
	}

	public int setDouble(int pos, String field_name, double val) {
		return setDouble(pos, mPosOfTitle.get(field_name), val);
	}

	public int setString(int pos, String field_name, Object val) {
		return setString(pos, mPosOfTitle.get(field_name), val.toString());
	}

	public int setString(int pos, String field_name, String val) {
		return setString(pos, mPosOfTitle.get(field_name), val);
	}
	
	public boolean clearRecord(int pos) {
		// The cache row is cleared only when the file clear succeeds, keeping the two in step.
		boolean b_res = super.clearRecord(pos);
		if( !b_res )
			return b_res;
		
		mCache.clearRecord(pos);
		
		return true;
	}
	
	// BUFFER 처리
	public int setRecord(int pos, byte[] buff) {
		// Writes the whole buffer to the file, then decodes each cached field from the same buffer
		// at its mPositions offset into memory; a negative file result is returned unchanged and
		// the cache is not touched. Doubles are read as raw long bits and converted with
		// Double.longBitsToDouble.
		int n_res = super.setRecord(pos, buff);
		if( n_res<0)
			return n_res;
		
		// The lock covers only the cache update, not the file write above.
		synchronized (mMutex) {
			for (int i = 0; i < mFieldCount; i++) {
				Field field = mFields.get(i);
	
				if (!field.mIsCache) // NOT CACHE
					continue;
	
				switch (field.mType) {
				case 1:
				case 3:
				case 8:
					mCache.setString(pos, mCachePosition[i],
							NetByte.decodeString(buff, mPositions[i], mLengths[i]));
					break;
				case 4:
					mCache.setInt(pos, mCachePosition[i], NetByte.decodeInt(buff, mPositions[i]));
					break;
				case 5:
					mCache.setLong(pos, mCachePosition[i], NetByte.decodeLong(buff, mPositions[i]));
					break;
				case 6:
					mCache.setFloat(pos, mCachePosition[i], NetByte.decodeFloat(buff, mPositions[i]));
					break;
				case 7:
					mCache.setDouble(pos, mCachePosition[i], Double.longBitsToDouble(NetByte.decodeLong(buff, mPositions[i])));
					break;
				case 10:
					mCache.setDate(pos, mCachePosition[i], NetByte.decodeLong(buff, mPositions[i]));
					break;
				}
			} // for문 끝

			return 0;
		}
	}
	public int getRecord(int pos, byte[] buff) {
		// Fills buff from the file, then overwrites each cached field's bytes with the in-memory
		// value, so values set with the OnCache setters appear in the buffer even before they
		// reach the file.
		int n_res = super.getRecord(pos, buff);
		if( n_res<0)
			return n_res;
		synchronized (mMutex) {
			
			for (int i = 0; i < mFieldCount; i++) {
				Field field = mFields.get(i);
	
				if (!field.mIsCache) // NOT CACHE
					continue;
	
				switch (field.mType) {
				case 1:
				case 3:
				case 8:
					NetByte.encodeString(mCache.getString(pos, mCachePosition[i]), buff,
							mPositions[i], mLengths[i]);
					break;
				case 4:
					NetByte.encodeInt(mCache.getInt(pos, mCachePosition[i]), buff, mPositions[i]);
					break;
				case 5:
					NetByte.encodeLong(mCache.getLong(pos, mCachePosition[i]), buff, mPositions[i]);
					break;
				case 6:
					NetByte.encodeFloat(mCache.getFloat(pos, mCachePosition[i]), buff, mPositions[i]);
					break;
				case 7:
					NetByte.encodeDouble(mCache.getDouble(pos, mCachePosition[i]), buff, mPositions[i]);
					break;
				case 10:
					NetByte.encodeLong(mCache.getDate(pos, mCachePosition[i]), buff, mPositions[i]);
					break;
				}
			} // for문 끝

			return 0;
		}
	}

	// 캐쉬하고 있는 데이터를 파일에 쓰기
	public int saveCacheData2Disk() {
		// Writes back each record whose cache holds data by reading it through the overriding
		// getRecord (file bytes with cache values laid over them) and storing that buffer with
		// setRecord. Returns 0 whether or not any record was written.
		if( mCachePosition.length<1) return 0;
		byte[] buff = new byte[mRecordSize];
		Field field;
		
		boolean is_empty = true; 
		String value = "";
		int count = 0;
		for(int i=0; i<mRecordCount; i++) {
			is_empty = true;
			
			// The scan stops at the first cached numeric or date field, whose value renders as
			// non-empty text, or at the first non-empty cached string; empty strings are passed
			// over. For cached fields string "" then int 0, value becomes "0" and the record is
			// written.
			for(int j=0; j<mFieldCount; j++) {
				field = mFields.get(j);
				if (!field.mIsCache) // NOT CACHE
					continue;
				
				if( field.mType==1 || field.mType==3 || field.mType==8) {
					value = mCache.getString(i, mCachePosition[j]);
					if( value.length()>0 )
						break;
				}
				
				if( field.mType==4) {
					value = ""+mCache.getInt(i, mCachePosition[j]);
					break;
				}
				
				if( field.mType==5) {
					value = ""+mCache.getLong(i, mCachePosition[j]);
					break;
				}
				
				if( field.mType==7) {
					value = ""+mCache.getDouble(i, mCachePosition[j]);
					break;
				}
				
				if( field.mType==6) {
					value = ""+mCache.getFloat(i, mCachePosition[j]);
					break;
				}
				
				if( field.mType==10) {
					value = ""+mCache.getDate(i, mCachePosition[j]);
					break;
				}
			}
			
			if( value.length()>0 )
				is_empty = false;
			
			if( !is_empty) {
				// getRecord must run first so that setRecord receives the merged buffer; writing
				// it also decodes the same values into the cache again.
				this.getRecord(i, buff);
				this.setRecord(i, buff);
				count ++;
			}
		}
		return 0;
	}
}
