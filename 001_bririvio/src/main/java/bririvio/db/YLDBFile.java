/*
 * Stores fixed-width records in one binary file opened through RandomAccessFile: a header that
 * describes the fields, followed by record slots addressed by index. create parses a CREATE TABLE
 * statement and works out each field's offset and the record size. It then zero-fills the whole
 * file, writes the header and closes the file again, so load must be called next to reopen it and
 * rebuild the layout arrays from the header. Every typed getter and setter seeks to header length
 * + index * record size + field offset. It reads or writes there while holding a lock on the
 * shared file handle, because the seek and the following read or write use one file pointer.
 */
package bririvio.db;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import bririvio.db.element.DataType;
import bririvio.db.element.Field;
import bririvio.queue.RecordSchemaMaker;
import bririvio.util.Timex;
import bririvio.util.Util;

public class YLDBFile implements YLDBInterface {
    protected int mFieldCount = 0;
    protected int mRecordCount = 0;
    /**
     * Byte offset of each field inside a record, equal to the sum of the lengths of the fields
     * before it; lengths 20, 4 and 8 give offsets 0, 20 and 24.
     */
    int[] mPositions = null;
    /**
     * Byte width of each field slot, copied from Field.mLen by makeInfomation or read from the
     * header by load.
     */
    int[] mLengths = null;
    /**
     * Type code per field; the typed accessors check mFields rather than this array.
     */
    int[] mType = null;
    /**
     * Bytes before record 0: two title slots, the field and record count ints, then per field a
     * title slot and three ints; 20 fields give 80 + 8 + 20 * 52 = 1128.
     */
    int mHeaderLength = 0;
    /**
     * Sum of all field lengths, e.g. 32 for lengths 20, 4 and 8.
     */
    int mRecordSize = 0;
    protected ArrayList<Field> mFields = new ArrayList<Field>();
    /**
     * Single handle shared by every accessor and also used as their lock; it is null until create
     * or load opens it and again after close.
     */
    RandomAccessFile mRaf = null;
    String m_err_msg = "";
    String mFileName = "";
    int m_err_code = 0;
    /**
     * A record of zero bytes that clearRecord writes over a slot; only load allocates it.
     */
    byte[] mEmptyBuff = null;
    /**
     * Width of each fixed title slot in the header: the file title, the version and every field
     * name.
     */
    int MAX_TITLE_LEN = 40;
    String YLDB_TITLE = "YLDB by author";
    String YLDB_VERSION = "v1.0";
    String LF = Util.getLineSeparator();
    /**
     * Maps a field title to its index and is filled by load; if two fields share a title, the
     * later index wins.
     */
    public HashMap<String, Integer> mPosOfTitle = new HashMap<String, Integer>();
    
    protected YLDBFile() {
    	
    }
    
    /**
     * The file is not touched here; create or load opens it.
     */
    public YLDBFile(String map_file_name) {
        mFileName = map_file_name;
    }

    public String getErrMsg() {
        return m_err_msg;
    }

    public int getErrCode() {
        return m_err_code;
    }

    public void setErrMsg(String msg) {
        m_err_msg = msg;
    }

    /**
     * CREATE TABLE(
     * FIELDNAME TYPE [LENGTH],
     * )
     * INITIAL_SIZE 100
     * ;
     */
    public boolean create(String query) {
        YLDBCreateParser parser = new YLDBCreateParser();
        // A parse failure returns false without setting m_err_msg or m_err_code.
        if (parser.parse(query) < 0)
            return false;

        mFields = parser.getFields();
        Field field = null;
        try {
            // An existing file is never overwritten; the caller deletes it first, as main does.
            if (isExistFile(mFileName)) {
                m_err_msg = "file=[" + mFileName + "] is already exist.";
                m_err_code = -1;
                return false;
            }

            // create file
            if (!openMapFile(mFileName)) {
                m_err_msg = "fail to open Map File=[" + mFileName + "]";
                m_err_code = -1;
                return false;
            }

            // make meta info
            if (!makeInfomation())
                return false;

            // record count
            String str_initial_size = parser.getProperty("INITIAL_SIZE");
            // The record count comes from INITIAL_SIZE and replaces the value makeInfomation set;
            // a negative result stops creation.
            mRecordCount = Util.atoi(str_initial_size);
            if (mRecordCount < 0) {
                m_err_msg = "INITIAL_SIZE is not set";
                m_err_code = -1;
                return false;
            }

            // This is the same layout load walks: title and version slots, two count ints, then 52
            // bytes per field (a 40-byte title plus the type, cache-flag and length ints).
            mHeaderLength = MAX_TITLE_LEN * 2 + 4 + 4 + mFieldCount
                    * (MAX_TITLE_LEN + 4 + 4 + 4);

            // preallocate the whole file with zeros
            long remain_size = mHeaderLength + mRecordSize * (long)mRecordCount;
            // This zero buffer is written repeatedly: for a 25 MB target the loop writes 10 MB
            // twice and the tail write adds 5 MB, so every record slot starts as zero bytes.
            byte[] buff = new byte[1024 * 1024 * 10]; // 10M
            mRaf.seek(0);
            Util.log("start making YLDB file. target size=" + remain_size);
            // The test is strictly greater, so a target of exactly 10 MB is written by the tail
            // write alone.
            while (remain_size > buff.length) {
                mRaf.write(buff);
                remain_size -= buff.length;
                Util.log("YLDB is extended as " + buff.length + "bytes. remain_size=[" + remain_size + "]");
            }
            
            if (remain_size > 0)
            	mRaf.write(buff, 0, (int)remain_size);
            Util.log("YLDB dummy file is created and header will be set");

            // set title & version
            mRaf.seek(0);
            // The header is written over the preallocated zeros, so the bytes after the title text
            // in its slot stay zero.
            mRaf.write(YLDB_TITLE.getBytes(), 0, YLDB_TITLE.getBytes().length);
            mRaf.seek(MAX_TITLE_LEN);
            mRaf.write(YLDB_VERSION.getBytes(), 0,
                    YLDB_VERSION.getBytes().length);
            // Field count then record count at offset 80, where load seeks.
            mRaf.seek(MAX_TITLE_LEN * 2);
            mRaf.writeInt(mFieldCount);
            mRaf.writeInt(mRecordCount);

            // write field list
            for (int i = 0; i < mFields.size(); i++) {
                field = mFields.get(i);
                // writeString writes exactly MAX_TITLE_LEN bytes at the current pointer, so the
                // three ints land right after the title slot; the order title, type, cache flag,
                // length must match load.
                writeString(field.mTitle, mRaf.getFilePointer(), MAX_TITLE_LEN);
                mRaf.writeInt(field.mType);
                mRaf.writeInt(field.mIsCache ? 1 : 0);
                mRaf.writeInt(field.mLen);
            }
            
            Util.log("YLDB's header is set");

        } catch (Exception e) {
            e.printStackTrace();
            close();
            return false;
        }

        finally {
            // Runs on every path, including success, so the object must be loaded before any
            // record access.
            close();
        }
        return true;
    }

    /**
     * Reports false if the existence check throws.
     */
    private boolean isExistFile(String filename) {
        try {
            File file = new File(filename);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean openMapFile(String filename) {
        try {
            // Mode "rw" creates the file when it is missing.
            mRaf = new RandomAccessFile(filename, "rw");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * destructor
     */
    public void close() {
        try {
            // Setting mRaf to null makes a second close a no-op; afterwards the accessors fail on
            // the null lock and return their error values.
            if (mRaf != null) {
                mRaf.close();
                mRaf = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * make infomation
     */
    private boolean makeInfomation() {
        // Builds the in-memory layout from the parsed fields; create calls it before computing the
        // header size and file size.
        Field field = null;
        mLengths = new int[mFields.size()];
        mPositions = new int[mFields.size()];
        mType = new int[mFields.size()];
        for (int i = 0; i < mFields.size(); i++) {
            field = mFields.get(i);
            mLengths[i] = field.mLen;
            mType[i] = field.mType;

            if (i == 0) {
                mPositions[i] = 0;
            } else {
                // Offsets are cumulative: each field starts where the previous one ends.
                mPositions[i] = mPositions[i - 1] + mLengths[i - 1];
            }
        }

        // record size
        if (mPositions.length > 0)
            mRecordSize = mPositions[mPositions.length - 1]
                    + mLengths[mPositions.length - 1];

        // An empty field list leaves mRecordSize at 0 and fails here; only the message is set, not
        // the error code.
        if (mRecordSize <= 0) {
            setErrMsg("record size must be bigger than 0, but it is "
                    + mRecordSize);
            return false;
        }
        mFieldCount = mPositions.length;
        // create replaces this with INITIAL_SIZE.
        mRecordCount = mFields.size();
        return true;
    }

    /**
     * load map file
     */
    public boolean load() {
        // Because of "rw" mode, a missing name yields an empty new file; the readInt below then
        // hits end of file and load reports failure.
        if (!openMapFile(mFileName))
            return false;

        try {
            // Skips the title and version slots without checking them.
            mRaf.seek(MAX_TITLE_LEN * 2);
            mFieldCount = mRaf.readInt();
            mRecordCount = mRaf.readInt();

            mFields = new ArrayList<Field>();
            mPositions = new int[mFieldCount];
            mLengths = new int[mFieldCount];
            mType = new int[mFieldCount];

            Field field = null;
            mRecordSize = 0;

            for (int i = 0; i < mFieldCount; i++) {
                field = new Field();
                // Reads the 40-byte title slot at the current pointer, which leaves the pointer on
                // the type int.
                field.mTitle = readString(mRaf.getFilePointer(), MAX_TITLE_LEN);
                mType[i] = field.mType = mRaf.readInt();
                // Any stored value other than 1 reads as false.
                field.mIsCache = mRaf.readInt() == 1 ? true : false;
                mLengths[i] = field.mLen = mRaf.readInt();

                mFields.add(field);
                mPosOfTitle.put(field.mTitle, i);

                mRecordSize += field.mLen;

                if (i == 0) {
                    mPositions[i] = 0;
                } else {
                    mPositions[i] = mPositions[i - 1] + mLengths[i - 1];
                }
            }

            // After the last field the pointer sits at the end of the header, so the header length
            // is measured here; it matches the formula in create.
            mHeaderLength = (int) mRaf.getFilePointer();
            mEmptyBuff = new byte[mRecordSize];

        } catch (Exception e) {
            e.printStackTrace();
            setErrMsg("load fail." + e);
            close();
            return false;
        }

        return true;
    }

    /**
     * get structor info
     */
    public String getStructorInfo() {
        String res = "";
        int i = 0;
        Field field = null;

        for (i = 0; i < mFieldCount; i++) {
            field = mFields.get(i);
            res += "TYPE=[" + DataType.toString(field.mType) + "] IDX=[" + i
                    + "] TITLE=[" + field.mTitle + "] CACHE=["
                    + field.mIsCache
                    + "] LEN=[" + field.mLen + "] POS=[" + mPositions[i] + "]\n";
        }
        res += "FIELDS COUNT=[" + mFieldCount + "]\n";
        res += "RECORDS COUNT=[" + mRecordCount + "]\n";
        return res;
    }

    public String getInfoOfData(int pos) {
        String res = "";
        int i = 0;

        for (i = 0; i < mFieldCount; i++) {
            Field field = mFields.get(i);

            res += (field.mTitle + ":");
            // The reader is picked by type code: 1, 3 and 8 as text, 4 as int, 5 as a long
            // formatted by Timex.toFormat14, and 7 as double. Any other code, including 6 and 10,
            // which have their own accessors, prints UNKNOWN.
            switch (field.mType) {
            case 1:
            case 3:
            case 8:
                res += ("[" + getString(pos, i) + "]");
                break;
            case 4:
                res += ("[" + getInt(pos, i) + "]");
                break;
            case 5:
                res += ("[" + Timex.toFormat14(getLong(pos, i)) + "]");
                break;
            case 7:
                res += ("[" + getDouble(pos, i) + "]");
                break;
            default:
                res += ("UNKNOWN field idx=[" + i + "]");
                break;
            }

            res += LF;
        }
        return res;
    }

    public boolean isValidPosition(int pos) {
        // Valid positions run from 0 to mRecordCount - 1; with 100 records, 99 passes and 100
        // fails. The accessors below take pos without this check.
        if (pos < 0 || pos >= mRecordCount)
            return false;
        else
            return true;
    }

    public int recordsCount() {
        return mRecordCount;
    }

    public int recordSize() {
        return mRecordSize;
    }

    public int fieldsCount() {
        return mFieldCount;
    }

    public String getString(int pos, int field_pos) {
        try {
            // There is no type check here, so any field's bytes read as text up to the first zero
            // byte.
            return readString(getStartPos(pos) + mPositions[field_pos],
                    mLengths[field_pos]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * set string value
     */
    public int setString(int pos, int field_pos, String val) {
    	try {
    		// Only codes 3 and 8 accept text; other types and exceptions both give -9999999, and
    		// otherwise writeString's result is returned (0, or -1 for null text).
    		switch (mFields.get(field_pos).mType) {
    		case 3:
    		case 8:
    			return writeString(val,
    					getStartPos(pos) + mPositions[field_pos],
    					mLengths[field_pos]);
            default:
            	return -9999999;
    		}
    	}catch (Exception e) {
            e.printStackTrace();
            return -9999999;
        }
    }

    /**
     * get start position
     */
    long getStartPos(int pos) {
        // Long arithmetic avoids int overflow on large files; a header of 1128, a record size of
        // 32 and pos 3 give 1128 + 96 = 1224.
        return mHeaderLength + mRecordSize * (long)pos;
    }

    /**
     * get record
     * 
     * @return 0 : success, negative : fail
     */
    public int getRecord(int pos, byte[] buf) {
        try {

            // buf must hold exactly one record: a wrong size gives -8001, and a short read, such
            // as near end of file, gives -8002.
            if (buf.length != mRecordSize)
                return -8001;

            int count = 0;

            // Seek and read stay under one lock so another thread cannot move the shared file
            // pointer between them.
            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos));
                count = mRaf.read(buf);
            }

            if (count == mRecordSize)
                return 0;
            else
                return -8002;
        } catch (Exception e) {
            e.printStackTrace();
            m_err_msg = Util.getMethodName(this) + ":" + e;
            m_err_code = -1;
            return -99999;
        }
    }

    /**
     * set record
     * 
     * @return 0 : success, negative : fail
     */
    public int setRecord(int pos, byte[] buf) {
        try {
            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos));
                // The seek happens first, but a buffer of the wrong size still writes nothing and
                // returns -8000.
                if (buf.length != mRecordSize) {
                    return -8000;
                }
                mRaf.write(buf);
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_err_msg = Util.getMethodName(this) + ":" + e;
            m_err_code = -1;
            return -99999;
        }
        return 0;
    }

    /**
     * get int value
     */
    @Override
    public int getInt(int pos, int field_pos) {
        try {
            // Each typed accessor compares the field's type code first: 4 for int, 7 double, 5
            // long, 6 float, 10 date. A mismatch is thrown and caught locally, so getters return a
            // sentinel value and setters return -99999.
            if (mFields.get(field_pos).mType != 4)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                return mRaf.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -9999999;
    }

    /**
     * set integer size value
     */
    @Override
    public int setInt(int pos, int field_pos, int val) {
        try {
            if (mFields.get(field_pos).mType != 4)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                mRaf.writeInt(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -99999;
        }
        return 0;
    }

    /**
     * get double value
     */
    public double getDouble(int pos, int field_pos) {
        try {
            if (mFields.get(field_pos).mType != 7)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                return mRaf.readDouble();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -9999999.0d;
    }

    public int setDouble(int pos, int field_pos, double val) {
        try {
            if (mFields.get(field_pos).mType != 7)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                mRaf.writeDouble(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -99999;
        }
        return 0;
    }

    public long getLong(int pos, int field_pos) {
        try {
            if (mFields.get(field_pos).mType != 5)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                return mRaf.readLong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -99999L;
    }

    public int setLong(int pos, int field_pos, long val) {
        try {
            if (mFields.get(field_pos).mType != 5)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                mRaf.writeLong(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -99999;
        }
        return 0;
    }

    public float getFloat(int pos, int field_pos) {
        try {
            if (mFields.get(field_pos).mType != 6)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                return mRaf.readFloat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -99999f;
    }

    public int setFloat(int pos, int field_pos, float val) {
        try {
            if (mFields.get(field_pos).mType != 6)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                mRaf.writeFloat(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -99999;
        }
        return 0;
    }

    public long getDate(int pos, int field_pos) {
        try {
            // Date values are stored as longs like code 5, but only fields with type code 10 are
            // accepted.
            if (mFields.get(field_pos).mType != 10)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                return mRaf.readLong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -99999L;
    }

    public int setDate(int pos, int field_pos, long val) {
        try {
            if (mFields.get(field_pos).mType != 10)
                throw new Exception("invalid datatype. field_pos=" + field_pos);

            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos) + mPositions[field_pos]);
                mRaf.writeLong(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -99999;
        }
        return 0;
    }

    public boolean clearRecord(int pos) {
        try {
            synchronized (mRaf) {
                mRaf.seek(getStartPos(pos));
                // Overwrites the whole slot with zeros, so fields read back as 0 or empty text;
                // before load, mEmptyBuff is null and this returns false.
                mRaf.write(mEmptyBuff, 0, mEmptyBuff.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Counts bytes from offset until a zero byte or until max_len bytes; a full slot with no zero
     * returns max_len.
     */
    public int strlen(byte[] bytes, int offset, int max_len) {
        int i = offset;
        int until = offset + max_len;
        for (i = offset; i < until && bytes[i] != 0; i++)
            ;
        return i - offset;
    }

    private String readString(long pos, int max)
    {
        byte[] buff = new byte[max];
        try {
            synchronized (mRaf) {
                mRaf.seek(pos);
                // The whole fixed-width slot is read regardless of the text's length.
                mRaf.read(buff, 0, max);
            }
            // Decoded with the platform default charset and cut at the first zero byte.
            return new String(buff, 0, strlen(buff, 0, max));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private int writeString(String text, long pos, int max) {
        try {
            if (text == null)
                return -1;

            // dest starts as zeros, so shorter text is zero-padded and longer text is cut at max
            // bytes; exactly max bytes are written, which leaves the next field untouched.
            byte[] dest = new byte[max];
            byte[] src = text.getBytes();
            int i;
            for (i = 0; i < src.length && i < max; i++)
                dest[i] = src[i];

            synchronized (mRaf) {
                mRaf.seek(pos);
                mRaf.write(dest, 0, max);
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_err_msg = "writeString fail " + e.getMessage();
            m_err_code = -1;
            return -9999;
        }
        return 0;
    }

    public ArrayList<String> getSchemaForRecord() {
        // Built from the current field list, so the result reflects the last create or load.
        return RecordSchemaMaker.getSchemaForRecord(mFields);
    }

    /**
     * Demo: creates a 20-field table with 100 records, fills every cell, then clears it, printing
     * record 50 after each stage.
     */
    public static void main(String args[]) {
        String query = "CREATE TABLE (";
        query += "FSTRING1 VARCHAR(20) CACHE,\n";
        query += "FSTRING2 VARCHAR(20) CACHE,\n";
        query += "FSTRING3 VARCHAR(20) CACHE,\n";
        query += "FSTRING4 VARCHAR(20) CACHE,\n";
        query += "FSTRING5 VARCHAR(20) CACHE,\n";
        query += "FINT1 INT CACHE,\n";
        query += "FINT2 INT CACHE,\n";
        query += "FINT3 INT CACHE,\n";
        query += "FINT4 INT CACHE,\n";
        query += "FINT5 INT CACHE,\n";
        query += "FLONG1 LONG CACHE,\n";
        query += "FLONG2 LONG CACHE,\n";
        query += "FLONG3 LONG CACHE,\n";
        query += "FLONG4 LONG CACHE,\n";
        query += "FLONG5 LONG CACHE,\n";
        query += "FDOUBLE1 DOUBLE CACHE,\n";
        query += "FDOUBLE2 DOUBLE CACHE,\n";
        query += "FDOUBLE3 DOUBLE CACHE,\n";
        query += "FDOUBLE4 DOUBLE CACHE,\n";
        query += "FDOUBLE5 DOUBLE CACHE\n";

        query += ")\n";
        query += "INITIAL_SIZE 100\n";
        query += ";";

        String filename = "D:/temp/aaa/test1.yldb";
        // Deleted first because create refuses an existing file.
        new File(filename).delete();

        YLDBFile yldb = new YLDBFile(filename);
        Util.log(yldb.create(query) + " err=" + yldb.getErrMsg());

        // create closed the file; load reopens it and builds the layout and mEmptyBuff.
        yldb.load();

        Util.log(yldb.getStructorInfo());
        Util.log(yldb.getInfoOfData(50));

        Util.log("start fill data");
        for (int i = 0; i < yldb.recordsCount(); i++) {
            for (int j = 0; j < yldb.fieldsCount(); j++) {
                // Each cell gets all four setters; only the one whose type code matches the field
                // writes, and the others return error codes.
                yldb.setString(i, j, "문자열" + j);
                yldb.setInt(i, j, i * 10000 + j);
                yldb.setLong(i, j, i * 10000 + j);
                yldb.setDouble(i, j, i * 10000 + j * 1.37);
            }
        }
        Util.log("end fill data");
        Util.log(yldb.getInfoOfData(50));
 
        Util.log("start clear data");
        for (int i = 0; i < yldb.recordsCount(); i++) {
            // After clearing, record 50 prints zeros and empty strings again.
            yldb.clearRecord(i);
        }
        Util.log("end clear data");
        Util.log(yldb.getInfoOfData(50));

        yldb.close();

    }
}
