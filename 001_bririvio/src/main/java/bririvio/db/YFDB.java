/*
 * Stores fixed-length records in one file: a 20480-byte header holds the XML schema and status,
 * and equal-sized slots follow, each one marker byte plus the concatenated field bytes.
 * launch2FileSystem must run first. It decodes the schema file, creates the data file when absent,
 * then load scans every slot to rebuild two in-memory structures: a table from unique-field value
 * to slot offset, and a list of free slot offsets. get, put, update and remove all go through
 * those structures under mMutex and share per-instance buffers. put grows the file through enlarge
 * when no slot is free, and remove or getInfo may call shrink, which rewrites the live records
 * into a fresh file and swaps it in.
 */
package bririvio.db;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

import bririvio.queue.Record;
import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Timex;
import bririvio.util.Util;

public class YFDB extends InnerMsg {
  Record mRecord = null;
  YFDBSchemaCodec mSchemaCodec = new YFDBSchemaCodec();
  /**
   * Decoded from the separate schema file; it defines the layout only when createDB makes a new
   * file, and afterwards only its enlarge and shrink settings are copied into mSchemaCurrent.
   */
  YFDBSchema mSchemaConfig = null;
  /**
   * Decoded from the data file's header; prepare derives the field layout from it on load, and
   * updateHeader writes it back with refreshed status values.
   */
  YFDBSchema mSchemaCurrent = null;

  /**
   * Guards the file pointer, both index structures and the shared buffers; get, put, update,
   * remove, updateHeader and shrink lock it, and shrink relies on the lock being reentrant when it
   * calls get.
   */
  public Object mMutex = new Object();
  /**
   * Each buffer is one slot long (mRecordLen + 1) and is allocated in load; they are reused across
   * calls, which is why their users hold mMutex.
   */
  byte mWriteBuffer[] = null;
  byte mReadBuffer[] = null;
  byte mUpdateBuffer[] = null;
  
  long mLastShrinkTime = 0;
  
  /**
   * Single zero byte that remove writes over a slot's marker; load counts as free any slot whose
   * first byte is not 0x46.
   */
  byte[] mByte1 = new byte[1];
  String mUniqueIndexFieldName = null;// 1개만 체택하자.

  String[] mTitles = null;
  /**
   * Parallel to mTitles, these hold each field's byte length and its offset within the record, not
   * counting the leading marker byte, hence the + 1 wherever a field is read or written.
   */
  int[] mLengths = null;
  int[] mPositions = null;

  /**
   * Byte length of the data file as tracked in memory; enlarge uses it as the offset for new slots
   * and advances it.
   */
  long mFileSize = 0;
  int mMinimumCount = 0;
  int mEnlargeCount = 0;

  /**
   * Sum of all field lengths; a slot on disk is one byte longer.
   */
  int mRecordLen = 0;

  int mShrinkWatchDataCount = 0;
  int mShrinkWatchPeriodMilliseconds = 0;

  /**
   * Maps each live unique-field value to the byte offset of its slot.
   */
  Hashtable<String, Long> mHtPosition = new Hashtable<String, Long>(); // 어차피 in memory로 처리하자.
  String mFileName = "/yfdb.sdb";
  /**
   * Slot offsets start at this value, so it must match the size used when the file was created.
   */
  int    mHeaderSize = 1024*20;

  /**
   * Offsets of free slots; put takes from the head, while remove and enlarge append at the tail.
   */
  LinkedList<Long> mEmptyPositions = new LinkedList<Long>();

  RandomAccessFile mRaf = null;
  String mSchemaFile = null;

  /**
   * Only records the paths; nothing is opened until launch2FileSystem.
   */
  public YFDB(String file, String schema) {
    setFile(file);
    mSchemaFile = schema;
  }
  
  public String getSchemaFile() {
    return mSchemaFile;
  }

  public String getNameOfYFDB() {
    try {
      return new File(mFileName).getName();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public String getFileNameOfYFDB() {
    try {
      return mFileName;
    } catch (Exception e) {
    }
    return null;
  }

  public void setFile(String file) {
    try {
      // Stored as the canonical path; on failure the previous value is kept.
      mFileName = new File(file).getCanonicalPath();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * get(String)
   * 유일필드의 값을 키로 조회한다.
   * 이 함수는 동시에 발생한다고 판단하여 락킹을 걸었다.
   * @param strUniqueKey 한 레코드를 식별하기 위한 키 스트링
   * @return HashMap<String,String> Key는 필드명, Value는 해당 필드값
   */
  public HashMap<String,String> get(String strUniqueKey) {
    Long position = null;

    HashMap<String,String>r_ht = null;
    
    
    int i=0;

    this.setErrMsg("");

    // The lookup, seek and read must happen together because mRaf's file pointer and mReadBuffer
    // are shared with every other operation.
    synchronized (mMutex) {
      position = mHtPosition.get(strUniqueKey);

      if (position == null) {
        return null;
      }

      r_ht = new HashMap<String,String>();

      try {
        mRaf.seek(position.longValue());
        mRaf.read(mReadBuffer);

        for (i=0;i<mTitles.length;i++) {
          // Each field is decoded from its offset plus one to skip the marker byte; with lengths
          // 30 and 5, the second field spans buffer bytes 31 to 35.
          r_ht.put(mTitles[i], NetByte.decodeString(mReadBuffer, mPositions[i] + 1, mLengths[i]));
        }
      } catch (Exception e) {
        e.printStackTrace();
        setErrMsg(e.getMessage());
        return null;
      }

      return r_ht;
    }
  }
  
  

  /**
   * remove(String)
   * 유일필드값을 조회하여 제거대상인 경우 해당 레코드를 빈 공간으로 표시한다.
   * @param strUniqueKey String
   * @return int
   * 결과 값을 정의한다.
   * 1인 경우 정상삭제
   * 0인 경우 이미 제거 또는 찾을 수 없는 값을 제거요청한경우
   * -1 인경우 제거 IO 곤란
   */
  public int remove(String strUniqueKey) {
    Long position = null;
    
    synchronized (mMutex) {
      position = mHtPosition.get(strUniqueKey);

      // An unknown key, including one already removed, yields 0 without touching the file.
      if (position == null) {
        return 0;
      }

      try {
        // Only the marker byte is overwritten; the field bytes stay on disk, but the slot becomes
        // reusable by put.
        mRaf.seek(position.longValue());
        mRaf.write(mByte1);

        mHtPosition.remove(strUniqueKey);
        mEmptyPositions.add(position);
      } catch (Exception e) {
        e.printStackTrace();
        return -1;
      }
    }
    
    // Called after the lock is released; shrink takes mMutex itself.
    tryShrink();
    
    return 1;
  }
  
  /**
   * Returns 0 without work unless all three conditions hold: live records are at most
   * watch-data-count, the watch period has passed since the last shrink, and live plus free slots
   * reach minimum-count. With watch-data-count 500, minimum-count 1000 and 300 live plus 900 free
   * slots, a shrink runs; mLastShrinkTime starts at 0, so the first eligible call passes the
   * period check.
   */
  int tryShrink() {
    // 데이터 수가 감시 기준보다 많으면 리턴
    if (mShrinkWatchDataCount < mHtPosition.size()) return 0;
    
    if ((System.currentTimeMillis() - mLastShrinkTime ) < mShrinkWatchPeriodMilliseconds) return 0;
    
    // 할당된 사이즈가 initial size값보다 작으면 리턴
    if (mMinimumCount > mHtPosition.size() + mEmptyPositions.size()) return 0;

    return shrink();
  }
  
  /**
   * update(HashMap)
   * 입력된 해쉬맵의 값으로 기존 레코드를 새로 쓴다.
   * 조회시 키값이 없는 경우 -1을 리턴한다.
   * @param ht HashMap<String,String>
   * @return int -1 if has no key
   */
  public int update(HashMap<String, String> ht) {
    Long position = null;
    int n_res = 0; 
    int i=0;
    String value = "";

    // The unique-field value selects the slot; a missing entry is reported with -1 before any
    // locking.
    String strUniqueKey = ht.get(mUniqueIndexFieldName); // 유일 키 필드

    if (strUniqueKey == null) {
        this.setErrMsg("hastmap has no unique field=[{}] d=[{}].", mUniqueIndexFieldName,ht);
        return -1;
    }

    synchronized (mMutex) {

        position = mHtPosition.get(strUniqueKey);

        if (position == null) {
          return -1;
        }

        // Sets the in-use marker; the whole slot is then rebuilt from ht, so every field is
        // rewritten, not only the changed ones.
        mUpdateBuffer[0] = 0x46;

        for (i=0;i<mTitles.length;i++) {
          try {
            value = ht.get(mTitles[i]);
          } catch (Exception e) {
            setErrMsg(e.getMessage());
            return -2;
          }

          NetByte.encodeString(value, mUpdateBuffer, mPositions[i] + 1, mLengths[i]);
        }

        try {
          mRaf.seek(position.longValue());
          mRaf.write(mUpdateBuffer);
        }
        catch (Exception e) {
          e.printStackTrace();
          setErrMsg(e.getMessage());
          return -3;
        }

    }

    // 0 on success; failures return -1 for a missing or unknown key, -2 if reading ht fails and -3
    // if the write fails.
    return n_res;
  }

  /**
   * put(HashMap)
   * 입력된 해쉬맵의 값을 새로운 레코드에 기록한다. 기존에 키가 존재하면 -1을 리턴한다.
   * @param ht HashMap<String,String>
   * @return int 
   */
  public int put(HashMap<String,String> ht) {
    Long position = null;
      int i=0;
      int n_res = 0;

      boolean b_res = false;
      String value = "";

    // Return codes: -3 when ht lacks the unique field or a value cannot be read, -1 for a
    // duplicate key, -2 when the file cannot grow, -4 on a write error, and 0 on success.
    String strUniqueKey = ht.get(mUniqueIndexFieldName); // 유일 키 필드

    if (strUniqueKey == null) {
      this.setErrMsg("hashmap has no unique index");
      return -3;
    }

    synchronized (mMutex) {
      
        position = mHtPosition.get(strUniqueKey);

        if (position != null) {
            this.setErrMsg("dup err");
            return -1;
        }
        
        // With no free slot, the file first grows by enlarge-count slots, so a free offset is
        // available below.
        if (mEmptyPositions.size() <= 0 ) {
            b_res = enlarge();
            if (b_res == false) {
              return -2;
            }
        }
        
        // The slot leaves the free list before the write; the key enters mHtPosition only after
        // the write succeeds.
        position = mEmptyPositions.get(0);
        mEmptyPositions.remove(0);

        n_res = 0;

        // 0x46 is the marker load uses to recognize a slot in use.
        mWriteBuffer[0] = 0x46;

        for (i=0;i<mTitles.length;i++) {

          try {
              value = ht.get(mTitles[i]);
          } catch (Exception e) {
              e.printStackTrace();
              Util.llog("i={}, title={}",i,mTitles[i]);
              value ="Err";

          setErrMsg(e.getMessage());
          return -3;
          }

          NetByte.encodeString(value, mWriteBuffer, mPositions[i] + 1, mLengths[i]);
        }

        try {
          mRaf.seek(position.longValue());
          mRaf.write(mWriteBuffer);

          mHtPosition.put(strUniqueKey, position);
        } catch (Exception e) {
          e.printStackTrace();
          setErrMsg(e.getMessage());
          return -4;
        }
    }

    return n_res;
  }

  /**
   * Appends mEnlargeCount zeroed slots at mFileSize, lists their offsets as free, then rewrites
   * the header so its status shows the new size. A file of 20480 + 1000 × 43 = 63480 bytes grows
   * by 100 × 43 to 67780, adding offsets 63480, 63523 and so on.
   */
  boolean enlarge() {
    int i = 0;
    try {
      long old_length = mFileSize;
      mRaf.seek(old_length);
      byte[] b_tmp = new byte[mRecordLen + 1];

      for (i = 0; i < mEnlargeCount; i++) {
        mRaf.write(b_tmp);
        mFileSize += mRecordLen + 1;
      }

      mRaf.seek(old_length);
      long pos = 0;

      // Offsets are stepped up to the updated mFileSize, so they cover the slots written above.
      for (pos = old_length; pos < mFileSize; pos += mRecordLen + 1) {
        mEmptyPositions.add(Long.valueOf(pos));
      }

      updateHeader();
    } catch (Exception e) {
      e.printStackTrace();
      setErrMsg(e.getMessage());
      return false;
    }

    return true;
  }
  
  /**
   * Returns 1 when a new data file was created and loaded, 0 when an existing one was loaded, and
   * -1 on failure; a missing or unparsable schema file fails before the data file is touched.
   */
  public int launch2FileSystem() {

    try {
      mSchemaConfig = mSchemaCodec.decode(new FileInputStream(getSchemaFile()));
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (mSchemaConfig == null) {
        this.setErrMsg("can't decode schema file");
        return -1;
    }
    
    boolean is_created_yfdb = false;

    // createDB only writes the file and closes it; load below reopens it in both cases.
    if (Filex.isFile(getFileNameOfYFDB()) == false) {
      boolean b_res = createDB(); // 파일생성

      if (b_res == false) {
        return -1;
      }
      
      is_created_yfdb = true;
    }
    
    if (load() == false) {
      return -1;
    }
    
    if (is_created_yfdb == true) return 1;
    return 0;
  }
  
  /**
   * Copies enlarge-count and both shrink attributes from the schema file into the header schema,
   * so those settings can change for an existing file while the field layout and minimum-count
   * stay as stored; a missing element in either schema throws and yields -1.
   */
  int reflectPropertiesOfSchemaFile() {
    try {
      String  value_to_change = "";
      
      value_to_change = mSchemaConfig.getRoot().getChild("property").getChild("enlarge-count").getAttributeValue("value");
      mSchemaCurrent.getRoot().getChild("property").getChild("enlarge-count").setAttribute("value", value_to_change);
      
      value_to_change = mSchemaConfig.getRoot().getChild("property").getChild("shrink").getAttributeValue("watch-data-count");
      mSchemaCurrent.getRoot().getChild("property").getChild("shrink").setAttribute("watch-data-count", value_to_change);
      
      value_to_change = mSchemaConfig.getRoot().getChild("property").getChild("shrink").getAttributeValue("watch-period-seconds");
      mSchemaCurrent.getRoot().getChild("property").getChild("shrink").setAttribute("watch-period-seconds", value_to_change);
      
    }catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
    
    return 0;
  }

  boolean load() {
    String query = "";
    boolean b_res = false;
    int j = 0;

    try {

      mRaf = new RandomAccessFile(getFileNameOfYFDB(), "rw");
      byte[] b_tmp = new byte[mHeaderSize];

      // Reads the whole header area; trim removes the zero bytes after the XML, since it strips
      // characters at or below space.
      mRaf.read(b_tmp);

      query = new String(b_tmp);

      mSchemaCurrent = mSchemaCodec.decode(new ByteArrayInputStream(query.trim().getBytes()));

      if (mSchemaCurrent == null) {
        return false; // 헤더의 스키마를 해석할 수 없다.
      }
      
      // Must precede prepare, which reads the enlarge and shrink values from mSchemaCurrent.
      if (reflectPropertiesOfSchemaFile() < 0) { // 현재 스키마 내용에 스키마 파일의 설정을 반영한다. 
        return false;
      }
      
      b_res = prepare(mSchemaCurrent);

      if (b_res == false) {
        return false;
      }

      int record_size_with_header = mRecordLen + 1;

      mWriteBuffer = new byte[record_size_with_header];
      mReadBuffer = new byte[record_size_with_header];
      mUpdateBuffer = new byte[record_size_with_header];

      mFileSize = Filex.getSize(mFileName);

      b_tmp = new byte[record_size_with_header];

      // Scans every slot after the header; the header read already left mRaf at mHeaderSize, so
      // the sequential reads line up with i.
      for (long i = mHeaderSize; i < mFileSize; i += record_size_with_header) {
        mRaf.read(b_tmp);

        // Slots with the marker are indexed under their unique-field value; a later slot with the
        // same value replaces the earlier offset.
        if (b_tmp[0] == 0x46) {
          for (j = 0; j < mTitles.length; j++) {
            if (mUniqueIndexFieldName.equals(mTitles[j])) {
                mHtPosition.put(NetByte.decodeString(b_tmp, mPositions[j] + 1, mLengths[j]), Long.valueOf(i));

            }
          }
        } else {
          // Any other first byte, including the zeros written by createDB, enlarge and remove,
          // marks the slot free.
          mEmptyPositions.add(Long.valueOf(i));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      setErrMsg(e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Writes the header with current status, then drops all in-memory state and the file handle;
   * errors are ignored, and the instance must go through launch2FileSystem again to serve records.
   */
  public void close() {
    synchronized (mMutex) {
      try {
        if (mRaf != null) {
          updateHeader();
          mFileSize = 0;

          mTitles = null;
          mLengths = null;
          mPositions = null;

          mMinimumCount = -1;
          mEnlargeCount = -1;

          mEmptyPositions.clear();
          mHtPosition.clear();

          mRaf.close();
          mRaf = null;
        }
      } catch (Exception e) {
      }
    }

  }

  /**
   * Enumerates the live unique-field values held in the in-memory table.
   */
  public Enumeration<String> getKeys() {
    return mHtPosition.keys();
  }

  /**
   * Refreshes the status element of the header schema from in-memory counters; updateHeader calls
   * it just before encoding.
   */
  void updateStatus() {
    mSchemaCurrent.addStatus("file-size", String.valueOf(mFileSize));
    mSchemaCurrent.addStatus("record-length", String.valueOf(mRecordLen));
    mSchemaCurrent.addStatus("path", getFileNameOfYFDB());
    mSchemaCurrent.addStatus("empty-count", String.valueOf(mEmptyPositions.size()));
    mSchemaCurrent.addStatus("data-count", String.valueOf(mHtPosition.size()));
  }

  /**
   * Zero-fills the header area first so a shorter encoding leaves no trailing bytes from the
   * previous one; load relies on this when it trims the header text.
   */
  void updateHeader() {
    if (mRaf == null) return;
    
    synchronized (mMutex) {
      try {
        byte[] buff = new byte[mHeaderSize];

        mRaf.seek(0);
        mRaf.write(buff);

        updateStatus();

        mRaf.seek(0);
        mRaf.write(mSchemaCodec.encode(mSchemaCurrent).getBytes());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Derives the layout from schema: the single unique field, per-field lengths and offsets, and
   * the size and shrink settings. Lengths 30, 5 and 7 give offsets 0, 30 and 35 and mRecordLen 42,
   * so a slot is 43 bytes. Returns false when an element is missing, a second unique index
   * appears, a field lacks a name or has negative length, no fields exist, minimum-count is below
   * 1000 or enlarge-count is below 100.
   */
  boolean prepare(YFDBSchema schema) {
    mRecordLen = 0;
    try {
      List list = schema.getRoot().getChild("unique-indexes").getChildren();
      mUniqueIndexFieldName = null;

      for (int i = 0; i < list.size(); i++) {
        Element e = (Element) list.get(i);

        if (mUniqueIndexFieldName != null) throw new Exception("multi unique indexes are not supported.");

        mUniqueIndexFieldName = e.getAttributeValue("name");
      }

      list = schema.getRoot().getChild("record-schema").getChildren();

      mRecordLen = 0;
      mTitles = new String[list.size()];
      mLengths = new int[list.size()];
      mPositions = new int[list.size()];

      for (int i = 0; i < list.size(); i++) {
        Element e = (Element) list.get(i);
        mTitles[i] = e.getAttributeValue("name");
        mLengths[i] = Util.atoi(e.getAttributeValue("length"));
        mRecordLen += mLengths[i];

        if (i == 0) {
          mPositions[i] = 0;
        } else {
          mPositions[i] = mPositions[i - 1] + mLengths[i - 1];
        }

        if ((mTitles[i] == null) || (mLengths[i] < 0)) {
          throw new Exception("invalid field. name=" + mTitles[i] + ", length=" + mLengths[i]);
        }
      }
      
      mMinimumCount = Util.atoi(schema.getRoot().getChild("property").getChild("minimum-count").getAttributeValue("value"));
      mEnlargeCount       = Util.atoi(schema.getRoot().getChild("property").getChild("enlarge-count").getAttributeValue("value"));
      mShrinkWatchDataCount       = Util.atoi(schema.getRoot().getChild("property").getChild("shrink").getAttributeValue("watch-data-count"));
      mShrinkWatchPeriodMilliseconds       = Util.atoi(schema.getRoot().getChild("property").getChild("shrink").getAttributeValue("watch-period-seconds")) * 1000;

      mFileSize          = Filex.getSize(getFileNameOfYFDB());
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    if (mUniqueIndexFieldName == null) {
      this.setErrMsg("unique index are not defined.");
      return false;
    }

    if (mTitles.length < 1) {
      this.setErrMsg("Titles is undefined");
      return false;
    }

    if (mMinimumCount < 1000) {
      this.setErrMsg("Initial-Size is invalid. > 1000 ");
      return false;
    }

    if (mEnlargeCount < 100) {
      this.setErrMsg("Enlarge-Size is undefined. > 1000");
      return false;
    }

    return true;
  }

  /**
   * Writes a fresh file from mSchemaConfig: the encoded schema at offset 0 inside a zeroed header,
   * then minimum-count zeroed slots that all read as free; the file is closed afterwards and load
   * reopens it.
   */
  boolean createDB() {
      int  record_num = 0;

    try {
      boolean b_res = prepare(mSchemaConfig);

      if (b_res == false) {
        return false;
      }

      int record_len = 0;
      int file_record_len = 0;
      byte[] bb;
      int i;

      for (i = 0; i < mTitles.length; i++) {
        record_len += mLengths[i];
      }

      file_record_len = record_len + 1;

      mRaf = new RandomAccessFile(getFileNameOfYFDB(), "rw");

      mRaf.seek(0);
      bb = new byte[mHeaderSize];
      mRaf.write(bb);

      mRaf.seek(0);
      mRaf.write(mSchemaCodec.encode(mSchemaConfig).getBytes());

      //--- data record.
      mRaf.seek(mHeaderSize);
      bb = new byte[file_record_len];

      for (i = 0; i < mMinimumCount; i++) {
        mRaf.write(bb);
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        mRaf.close();
      } catch (Exception e) {
      }
    }
  }

  public int getKeyCount() {
    return mHtPosition.size();
  }

  /**
   * Copies each live record into a new file named with a timestamp suffix, closes both databases,
   * swaps the new file into place through a temporary .org name, and relaunches this instance. The
   * result holds minimum-count slots, or more if the copy needed enlarge, and mLastShrinkTime is
   * set for tryShrink.
   */
  public int shrink() {
    synchronized(mMutex) {
      try {
          String db_imsi_file = getFileNameOfYFDB() + "."+Timex.toFormat("yyyyMMddHHmmssSSS");
          YFDB  db_imsi = new YFDB(db_imsi_file, getSchemaFile());
          if (db_imsi.launch2FileSystem() < 0){
              return -1;
          }
          HashMap<String,String>map = new HashMap<String,String>();
          
          // The enumeration runs while mMutex is held, so no other operation changes the table
          // during the copy; get re-enters the same lock.
          Enumeration<String> keys = getKeys();
          
          while(keys.hasMoreElements()){
              map = get(keys.nextElement());
              db_imsi.put(map);
          }
          
          db_imsi.close();
          this.close();
          Filex.moveFile(getFileNameOfYFDB(), getFileNameOfYFDB()+".org");
          Filex.moveFile(db_imsi_file, getFileNameOfYFDB());
          Filex.delete(getFileNameOfYFDB()+".org");
          if (launch2FileSystem() < 0) return -1;
          mLastShrinkTime = System.currentTimeMillis();
      } catch(Exception e){
          e.printStackTrace();
      }
    }
    return 0;
  }
  
  /**
   * Returns the header schema as encoded XML after a possible shrink and a status refresh written
   * to disk.
   */
  public String getInfo() {
      tryShrink();
      
      this.updateHeader();
      
      return mSchemaCodec.encode(mSchemaCurrent);
  }
  
  /**
   * Opens or creates a sample database and logs the error message if launching fails.
   */
  public static void main(String[] args) {
      YFDB ydb = new YFDB("C:/example-corp/project/common/sample/url-yfdb-mw-reqrs.schema.yfdb", "C:/example-corp/project/common/sample/url-yfdb-mw-reqrs.schema.xml");
      if (ydb.launch2FileSystem() < 0) {
          Util.llog("{}", ydb.getErrMsg());
          return ;
      }
  }
}
