/*
 * Keeps a FIFO queue of fixed-size records in one file on disk, as a ring of slots after a header
 * that holds version text, head, tail, record size, slot count, an auto-increment flag and schema
 * text. Callers build an instance with a directory, a name and a record size or schema, then call
 * launch2FileSystem, which creates the file when missing and loads the header into the m fields.
 * push and pop then move tail and head around the ring and write each new index straight back to
 * the header. When the ring is full and auto-increment is on, enlarge adds slots in place, and pop
 * may trigger a shrink that copies live records into a fresh, smaller file and swaps it in. The
 * public entry points lock on the instance.
 */
package bririvio.queue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class FileQue extends InnerMsg {
	public static final int E_QUEUE_FULL = -100;
	public static final int E_NO_STORAGE = -101;
	public static final int E_SYS_FAIL = -200;
	String mBaseDir = "";
	String mQueueName = "";
	/**
	 * Serves as the slot count of a newly created file, as the number of slots each enlarge adds,
	 * and as the target size of a timed shrink.
	 */
	int mEnlargeNum = 1000;
	/**
	 * Number of slots in the ring, stored in the header's max-count field. A push is refused or
	 * enlarges when next(tail) == head, so one slot stays free and at most mTotal - 1 records are
	 * held.
	 */
	int mTotal = 0;
	/**
	 * Head is the slot of the oldest record and tail is the slot the next push writes to; head ==
	 * tail means the queue is empty.
	 */
	int mHead = 0;
	int mTail = 0;
	int mRecordSize = 0;
	public static final String FILE_QUEUE_VERSION = "BRIRIVIO_FILEQ1.3";
	String mFileQueueVersion = null;
	String mQueFile = null;
	String mSchemaText = "";
	/**
	 * Header field widths in bytes. Each int is written with RandomAccessFile.writeInt, which
	 * stores four big-endian bytes.
	 */
	int lenFileQueueVersion = 40;
	int lenHead = 4;
	int lenTail = 4;
	int lenRecordSize = 4;
	int lenMaxCount = 4;
	int lenAutoIncrement = 4;
	int lenSchemaLength = 4;

	// pos- position
	int posFileQueueVersion = 0;
	/**
	 * These offsets follow from the widths: head at 40, tail at 44, record size at 48, slot count
	 * at 52, auto-increment flag at 56, schema length at 60 and schema text from 64.
	 */
	int posHead = posFileQueueVersion + lenFileQueueVersion;
	int posTail = posHead + lenHead;
	int posRecordSize = posTail + lenTail;
	int posMaxCount = posRecordSize + lenMaxCount;
	int posAutoIncrement = posMaxCount + lenMaxCount;
	int posSchemaLength = posAutoIncrement + lenAutoIncrement;
	/**
	 * Byte offset of slot 0. It is set when the file is created or opened and is -1 until then.
	 */
	int startPositionOfQueue = -1;

	RandomAccessFile m_raf = null;
	boolean mIsAutoIncrement = true;
	// 마지막 shrink 이후 shrinkPeriodMillis 가 지나고 사용 비율이 shrinkRatio 이하이면 shrink
	long lastPopTime = 0;
	long lastPushTime = 0;
	long lastShrinkCheckTime = 0;
	/**
	 * Defaults to one hour. With shrinkRatio 0.30 and the default mEnlargeNum, a ring of 5000
	 * slots holding 1000 records (ratio 0.2) is shrunk on the next pop once the period has passed.
	 */
	long shrinkPeriodMillis = 1000 * 60 * 60;
	float shrinkRatio = 0.30f;

	public void setShrinkPeriodMillis(long shrinkPeriodMillis) {

		// Zero or negative periods are logged and ignored, so the previous value stays.
		if (shrinkPeriodMillis < 1) {
			Util.llog("too short period(millis) time={}", shrinkPeriodMillis);
			return;
		}

		this.shrinkPeriodMillis = shrinkPeriodMillis;
	}

	public long getLastPopTime() {
		return lastPopTime;
	}

	/**
	 * Runs from pop under the instance lock. It does nothing until shrinkPeriodMillis has passed
	 * since the last successful shrink, the ring has more than mEnlargeNum slots, and at most
	 * shrinkRatio of its slots are used. The check time only advances when shrink succeeds, so a
	 * failed attempt is tried again on the next pop.
	 */
	void tryShrink() {
		if (System.currentTimeMillis() - lastShrinkCheckTime < shrinkPeriodMillis) {
			return;
		}

		int total = getTotal();

		if (total <= mEnlargeNum) {
			return;
		}

		if ((float) count() / total > shrinkRatio) {
			return;
		}

		// shrink locks on this again, which Java allows because the lock is reentrant for the
		// thread that already holds it from _pop.
		boolean b_res = shrink(mEnlargeNum);

		if (!b_res) {
			return;
		}

		lastShrinkCheckTime = System.currentTimeMillis();

	}

	public void setLastPopTime(long lastPopTime) {
		this.lastPopTime = lastPopTime;
	}

	public long getLastPushTime() {
		return lastPushTime;
	}

	public void setLastPushTime(long lastPushTime) {
		this.lastPushTime = lastPushTime;
	}

	/**
	 * Paths are made canonical, giving <basedir>/<queue_name>.que. If that throws, the trace is
	 * printed and the path fields keep their earlier values, but the record size is still stored.
	 */
	public FileQue(String basedir, String queue_name, int record_size) {
		try {
			mQueueName = queue_name;
			mBaseDir = new File(basedir).getCanonicalPath();
			mQueFile = new File(mBaseDir + "/" + mQueueName + ".que").getCanonicalPath();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mRecordSize = record_size;
	}

	public FileQue(String basedir, String queue_name) {
		try {
			mQueueName = queue_name;
			mBaseDir = new File(basedir).getCanonicalPath();
			mQueFile = new File(mBaseDir + "/" + mQueueName + ".que").getCanonicalPath();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public FileQue(String basedir, String queue_name, String schema_file) {
		try {
			mQueueName = queue_name;
			mBaseDir = new File(basedir).getCanonicalPath();
			mQueFile = new File(mBaseDir + "/" + mQueueName + ".que").getCanonicalPath();

			setSchemaWithFileName(schema_file);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int setSchemaWithFileName(String schema_file) {

		return setSchemaWithText(Filex.getText(schema_file));

	}

	/**
	 * Returns -1 for null text or for text the schema parser rejects, and in both cases leaves the
	 * previous schema and record size unchanged. On success it keeps the text, which makeQueueFile
	 * later writes into the header, and takes the record size from a Record built from the parsed
	 * fields.
	 */
	public int setSchemaWithText(String schema_text) {

		if (schema_text == null) {
			return -1;
		}

		ArrayList<String> record_schema = RecordSchemaMaker.parse(schema_text);

		if (record_schema == null) {
			setErrMsg("can't parse schema and record size is not set");
			return -1;
		}

		Record record = new Record(record_schema);

		mSchemaText = schema_text;

		mRecordSize = record.recordSize();

		return 0;
	}

	public void setEnlargeNum(int n) {
		if (n > 0) {
			mEnlargeNum = n;
		}
	}

	public String getFileName() {
		return mQueFile;
	}

	public void autoIncrement(boolean b) {
		mIsAutoIncrement = b;
	}

	public boolean isAvailable() {
		if (m_raf == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean launch2FileSystem() {
		synchronized (this) {

			return _launch2FileSystem();
		}
	}

	/**
	 * A missing file is created first. makeQueueFile closes its handle, so the file is opened
	 * again here. The header then overrides the in-memory record size, slot count and
	 * auto-increment flag, so values set before launching only matter when a new file is created.
	 */
	boolean _launch2FileSystem() {
		boolean b_res = false;

		b_res = Filex.isFile(getFileName());

		if (!b_res) {
			b_res = makeQueueFile();

			if (!b_res) {
				return false;
			}
		}

		// ====== open file
		try {
			m_raf = new RandomAccessFile(getFileName(), "rw");
		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return false;
		}

		// ======= read mFileQueueVersion
		mFileQueueVersion = decodeString(posFileQueueVersion, lenFileQueueVersion);
		String prefix = FILE_QUEUE_VERSION.substring(0, 12);

		double version = 0;

		try {
			// The version number is parsed from the text after the first 12 characters of the
			// stored version. Anything that cannot be parsed counts as 0.
			version = Double.parseDouble(mFileQueueVersion.substring(12));
		} catch (Exception e) {
			version = 0;
		}

		if (!mFileQueueVersion.startsWith(prefix)) {
			setErrMsg(Util.getMethodName(this) + ">> invalid file q version. err=[" + mFileQueueVersion + "]");
			return false;
		}

		// ============== read mHead
		mHead = decodeInt(posHead);

		// decodeInt returns -999999 when a read fails, so these negative-value checks also reject
		// a header that cannot be read.
		if (mHead < 0) {
			setErrMsg("head position=[" + mHead + "] is inavlid");
			return false;
		}

		// ============== read mTail
		mTail = decodeInt(posTail);

		if (mTail < 0) {
			setErrMsg("tail position=[" + mTail + "] is inavlid");
			return false;
		}

		// ============= reccord size
		mRecordSize = decodeInt(posRecordSize);

		// A record size above ten million bytes is rejected.
		if (mRecordSize < 0 || mRecordSize > 10000000) {
			setErrMsg("record size(mReccordSize)=[" + mRecordSize + "] is invalid");
			return false;
		}

		// ============ number of element
		mTotal = decodeInt(posMaxCount);

		if (mTotal < 0) {
			setErrMsg("total count=[" + mTotal + "] is inavlid");
			return false;
		}

		// ============= auto-increment value
		int n_res = decodeInt(posAutoIncrement);

		if (n_res < 0) {
			setErrMsg("auto inrement value=[" + n_res + "] is inavlid");
			return false;
		}

		// Any positive stored flag turns auto-increment on; makeQueueFile stores 1 or 0.
		if (n_res > 0) {
			mIsAutoIncrement = true;
		} else {
			mIsAutoIncrement = false;
		}

		// The version decides where slot 0 starts. Below 1.3, records follow the auto-increment
		// field directly; otherwise they follow the length-prefixed schema text.
		if (version < 1.3) {
			startPositionOfQueue = posAutoIncrement + lenAutoIncrement;
			// ver 1.2
		} else {
			// version 1.3
			int schema_length = decodeInt(posSchemaLength);
			mSchemaText = decodeString(posSchemaLength + lenSchemaLength, schema_length);
			startPositionOfQueue = posSchemaLength + lenSchemaLength + schema_length;

		}

		return true;
	}

	/**
	 * Writes exactly max_len bytes at offset: the string's default-charset bytes, cut to max_len
	 * or padded with zeros. For example, "ab" written into a 40-byte field becomes 2 bytes
	 * followed by 38 zero bytes.
	 */
	boolean encodeString(String str, int offset, int max_len) {
		try {
			if (str == null) {
				return false;
			}

			byte b[] = str.getBytes();
			int str_len = 0;

			if (b.length > max_len) {
				str_len = max_len;
			} else {
				str_len = b.length;
			}

			byte bb[] = new byte[max_len];

			System.arraycopy(b, 0, bb, 0, str_len);

			m_raf.seek(offset);
			m_raf.write(bb, 0, max_len);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return false;
		}
	}

	/**
	 * Reads max bytes at offset and builds a string from the first NetByte.strlen(buff, 0, max) of
	 * them. On an I/O error it returns text starting with [ERROR] instead of throwing, and the
	 * version prefix check then rejects that text.
	 */
	String decodeString(int offset, int max) {

		byte buff[] = new byte[max];

		try {
			m_raf.seek(offset);
			m_raf.read(buff, 0, max);

			return new String(buff, 0, NetByte.strlen(buff, 0, max));
		} catch (Exception e) {
			e.printStackTrace();
			return "[ERROR]" + e.getMessage();
		}
	}

	boolean encodeInt(int num, int offset) {
		try {
			m_raf.seek(offset);
			m_raf.writeInt(num);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return false;
		}

	}

	/**
	 * Returns -999999 when the read fails, for example past the end of the file, where readInt
	 * throws EOFException.
	 */
	int decodeInt(int offset) {

		try {

			m_raf.seek(offset);
			return m_raf.readInt();
		} catch (Exception e) {
			e.printStackTrace();
			return -999999;
		}

	}

	boolean setVersion(String info) {
		return encodeString(info, posFileQueueVersion, lenFileQueueVersion);
	}

	String getVersion() {

		return mFileQueueVersion;

	}

	/**
	 * Each of these setters stores the value in memory, writes it to its header field, and returns
	 * false if the write fails.
	 */
	boolean setHead(int num) {
		mHead = num;
		return encodeInt(num, posHead);
	}

	int getHead() {
		return mHead;
	}

	boolean setTail(int num) {

		mTail = num;
		return encodeInt(num, posTail);
	}

	int getTail() {

		return mTail;

	}

	boolean setTotal(int num) {
		mTotal = num;
		return encodeInt(num, posMaxCount);
	}

	int getTotal() {
		return mTotal;
	}

	/**
	 * Changes only the in-memory size; the value stored in the header is left as it is.
	 */
	public void setRecordSizeOnlyMemory(int num) {
		mRecordSize = num;
	}

	boolean setRecordSize(int num) {
		mRecordSize = num;
		return encodeInt(num, posRecordSize);
	}

	public int getRecordSize() {
		return mRecordSize;
	}

	/**
	 * Creates the file with a full header and mEnlargeNum zeroed slots, then closes it in the
	 * finally block so launch2FileSystem can reopen it. Zeros are written first in chunks of the
	 * largest multiple of the record size not above 1 MiB, then one record at a time. For example,
	 * with a record size of 300 and 1000 slots the chunk is 1048500 bytes, so all 300000 bytes go
	 * out as 1000 single records.
	 */
	boolean makeQueueFile() {
		try {
			if (mRecordSize < 0) {
				throw new Exception("RecordSize is negative!!");
			}

			int remain_bytes = mEnlargeNum * mRecordSize;

			// max_bytes_of_record: 1M를 넘지 않는 record_size 의 최대 배수
			int max_bytes_of_record = 1024 * 1024 / mRecordSize * mRecordSize;

			byte bb[] = new byte[max_bytes_of_record];

			if (Filex.makeDir(mBaseDir) < 0) {
				setErrMsg(Util.getMethodName(this) + ">> can't make directory=[" + mBaseDir + "]");
				return false;
			}

			m_raf = new RandomAccessFile(mQueFile, "rw");
			setVersion(FILE_QUEUE_VERSION);
			setHead(0);
			setTail(0);
			setRecordSize(mRecordSize);
			setTotal(mEnlargeNum);

			if (mIsAutoIncrement) {
				encodeInt(1, posAutoIncrement); // 1: true
			} else {
				encodeInt(0, posAutoIncrement);
			}

			// The schema length is counted in default-charset bytes, which matches what
			// encodeString writes, so slot 0 begins right after the last schema byte.
			byte schema_buff[] = mSchemaText.getBytes();

			encodeInt(schema_buff.length, posSchemaLength);
			encodeString(mSchemaText, posSchemaLength + lenSchemaLength, schema_buff.length);
			startPositionOfQueue = posSchemaLength + lenSchemaLength + schema_buff.length;

			m_raf.seek(startPositionOfQueue);

			while (remain_bytes >= max_bytes_of_record) {
				m_raf.write(bb);
				remain_bytes -= max_bytes_of_record;
			}

			bb = new byte[mRecordSize];

			while (remain_bytes >= mRecordSize) {
				m_raf.write(bb);
				remain_bytes -= mRecordSize;
			}

			setErrMsg("queue is created. info=[" + getHeaderInfo() + "]");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return false;
		} finally {
			try {
				m_raf.close();
				m_raf = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shrinks to 1000 slots whatever mEnlargeNum is.
	 */
	public boolean shrink() {
		synchronized (this) {
			return _shrink(1000);
		}
	}

	public boolean shrink(int count) {
		synchronized (this) {
			return _shrink(count);
		}
	}

	/**
	 * Builds a sibling queue named <name>-shrink with init_count slots and the same record size.
	 * It drains every record into that queue in order, swaps the files, and reopens this instance
	 * on the new file.
	 */
	boolean _shrink(int init_count) {

		try {
			FileQue fq = new FileQue(mBaseDir, mQueueName + "-shrink", getRecordSize());

			// Setting the schema makes the copy take its record size from the schema text.
			if (mSchemaText.length() > 1) {
				fq.setSchemaWithText(mSchemaText);
			}

			fq.setEnlargeNum(init_count);

			if (!fq.launch2FileSystem()) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}

			byte buff[] = new byte[getRecordSize()];
			int n_res = 0;
			int saved_head = getHead();

			for (;;) {

				// Pops with check_shrink false so that draining does not start another shrink. The
				// copy keeps auto-increment on, so it enlarges itself as records arrive.
				if ((n_res = _pop(buff, false)) <= 0) {
					break;
				}

				n_res = fq.push(buff);

				// When a push fails, the partial copy is deleted and the head is restored. The
				// popped slots were never cleared, so their records become visible again in this
				// queue.
				if (n_res < 0) {
					setErrMsg(fq.getErrMsg());
					fq.close();
					Filex.delete(fq.getFileName());
					setHead(saved_head);
					return false;
				}
			}

			fq.close();
			close();

			// The old file is kept as .tmp and is only deleted after this queue reopens on the
			// replacement.
			Filex.moveFile(getFileName(), getFileName() + ".tmp");
			Filex.moveFile(fq.getFileName(), getFileName());

			if (!launch2FileSystem()) {
				setErrMsg(fq.getErrMsg());
				fq.close();
				return false;
			}

			Filex.delete(getFileName() + ".tmp");

			Util.llog("[TEST] shrink....");
			Util.llog("FQ info={}", getHeaderInfo());

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return false;
		}

	}

	/**
	 * Returns 1 on success, -1 for null data or an I/O error, and -2 when the buffer is not
	 * exactly one record long.
	 */
	int writeData(int pos, byte b[]) {

		if (b == null) {
			return -1;
		}

		if (b.length != mRecordSize) {
			setErrMsg(Util.getMethodName(this) 
					+ ">> buff length is not valid. buff len=[" + b.length + "] record len=[" + mRecordSize + "]");
			return -2;
		}

		try {

			m_raf.seek(getPos(pos));
			m_raf.write(b, 0, mRecordSize);

			return 1;

		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return -1;
		}

	}

	byte[] readData(int pos) {
		byte bb[] = new byte[mRecordSize];

		int n_res = readData(pos, bb);

		if (n_res >= 0) {
			return bb;
		}

		return null;
	}

	/**
	 * Returns the byte count from RandomAccessFile.read, which can be -1 at end of file or fewer
	 * than mRecordSize bytes. Callers treat only negative values as failure.
	 */
	int readData(int pos, byte b[]) {

		try {

			m_raf.seek(getPos(pos));
			return m_raf.read(b, 0, mRecordSize);

		} catch (Exception e) {
			setErrMsg(Util.getMethodName(this) + ">> err=[" + e.getMessage() + "]");
			return -1;
		}
	}

	/**
	 * Turns a slot index into a file offset. For example, with slot 0 at byte 164 and 32-byte
	 * records, slot 3 is at 164 + 96 = 260.
	 */
	int getPos(int pos) {
		return startPositionOfQueue + pos * mRecordSize;
	}

	/**
	 * Wraps back to 0 after the last slot; with 10 slots, next(9) is 0.
	 */
	int next(int pos) {
		return (pos + 1) % mTotal;
	}

	/**
	 * Returns 0 when a push can go ahead, E_NO_STORAGE when the ring has no slots, E_QUEUE_FULL
	 * when it is full and auto-increment is off, or otherwise the result of enlarge, which is 0 or
	 * negative.
	 */
	int isPushable() {
		if (getTotal() <= 0) {
			setErrMsg(Util.getMethodName(this) + ">> err=[" + "no storage" + "]");
			return E_NO_STORAGE;
		}

		if (next(getTail()) == getHead()) {
			if (mIsAutoIncrement) {
				return enlarge();
			} else {
				return E_QUEUE_FULL;
			}
		} else {
			return 0;
		}

	}

	public int pushString(String str) {

		byte buff[] = new byte[getRecordSize()];

		NetByte.encodeString(str, buff, 0, getRecordSize());

		return push(buff);
	}

	public String popString() {
		byte buff[] = new byte[getRecordSize()];

		pop(buff);
		return NetByte.decodeString(buff, 0, getRecordSize());

	}

	/**
	 * Returns 1 on success, or a negative code from isPushable or writeData. The tail only
	 * advances after the record has been written.
	 */
	public int push(byte b[]) {
		synchronized (this) {
			setLastPushTime(System.currentTimeMillis());
			int n_res = isPushable();

			if (n_res < 0) {
				return n_res;
			}

			n_res = writeData(getTail(), b);

			if (n_res < 0) {
				return n_res;
			}

			setTail(next(getTail()));
			return 1; // OK
		}
	}

	public int pop(byte b[]) {
		return _pop(b, true);
	}

	/**
	 * Returns 0 when the queue is empty, 1 after reading the head record into b, or a negative
	 * read error. Popped slots are not cleared; the head simply moves past them.
	 */
	int _pop(byte b[], boolean check_shrink) {
		synchronized (this) {
			setLastPopTime(System.currentTimeMillis());

			if (check_shrink) {
				tryShrink();
			}

			if (getHead() == getTail()) {
				return 0;
			}

			int n_res = readData(getHead(), b);

			if (n_res < 0) {
				return n_res;
			}

			setHead(next(getHead()));

			return 1;
		}
	}

	/**
	 * First writes mEnlargeNum zeroed slots past the old end and stores the larger total, and only
	 * then moves any records.
	 */
	int enlarge() {
		byte bb[] = new byte[mRecordSize];
		int next_total = getTotal() + mEnlargeNum;
		int n_res = 0;

		for (int i = getTotal(); i < next_total; i++) {
			writeData(i, bb);
		}

		int old_total = getTotal();

		if (!setTotal(next_total)) {
			return E_SYS_FAIL;
		}

		// In a full ring the tail sits just before the head. If the head is not at slot 0, the
		// records from the head to the last old slot are moved up by mEnlargeNum slots, so the
		// new free slots lie between the tail and the head.
		if (getHead() != 0) {
			// Copying from the last slot downward keeps records from being overwritten where the
			// source and destination ranges overlap. For example, if a ring of 10 grows by 5 with
			// head 4 and tail 3, slots 9..4 move to 14..9, the head becomes 9, and slots 4 to 8
			// are free.
			for (int i = old_total - 1; i >= getHead(); i--) {
				n_res = readData(i, bb);

				if (n_res < 0) {
					return n_res;
				}

				n_res = writeData(i + mEnlargeNum, bb);

				if (n_res < 0) {
					return n_res;
				}
			}

			if (!setHead(getHead() + mEnlargeNum)) {
				return E_SYS_FAIL;
			}

			return 0;
		}

		// With the head at 0, the head stays 0 and the tail stays old_total - 1, so count()
		// reports old_total - 1 records. The new slots past old_total become the free space.
		if (!setHead(0)) {
			return E_SYS_FAIL;
		}

		if (!setTail(old_total - 1)) {
			return E_SYS_FAIL;
		}

		return 0;
	}

	/**
	 * Returns a one-line summary of the header values for logs, or a fixed message when no file
	 * handle is held.
	 */
	public String getHeaderInfo() {
		if (m_raf == null) {
			return "queue file is not open.";
		} else {

			return "version=[" + getVersion() + "] head=[" + getHead() + "] tail=[" + getTail() + "] count=[" + count()
					+ "] rec_size=[" + getRecordSize() + "] total=[" + getTotal() + "]";
		}
	}

	/**
	 * When the head is past the tail, the used span wraps around the end. For example, total 10,
	 * head 7 and tail 2 gives 10 - 7 + 2 = 5 records.
	 */
	public int count() {

		synchronized (this) {
			if (getHead() <= getTail()) {
				return getTail() - getHead();
			} else {
				return getTotal() - getHead() + getTail();
			}
		}
	}

	/**
	 * Any error while closing is swallowed, including the one thrown when no file was ever opened.
	 */
	public void close() {
		synchronized (this) {
			try {
				m_raf.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds a new Record from the stored schema text on each call. It returns null and prints a
	 * trace when no schema text is set.
	 */
	public Record getRecord() {

		try {
			if (mSchemaText.length() < 1) {
				throw new Exception("SchemaText is not set. set schema text before call");
			}

			Record record = new Record(RecordSchemaMaker.parse(mSchemaText));

			return record;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public String getSchemaAsText() {
		return mSchemaText;
	}

	public ArrayList<String> getSchema() {
		return RecordSchemaMaker.parse(mSchemaText);
	}

	/**
	 * Demo that pushes 100000 numbered records, letting the ring enlarge as needed, then pops and
	 * logs them all.
	 */
	public static void main(String args[]) {

		String schema_file = "./sample/ad-dbque.schema";
		
		Record record = new Record(RecordSchemaMaker.getSchema(schema_file));

		byte b1[] = new byte[record.recordSize()];

	
		String dir = "./sample";
		String filename = "kk";

		FileQue fq = new FileQue(dir, filename);
		fq.setSchemaWithFileName(schema_file);

		if (fq.launch2FileSystem() == false) {
			Util.llog("init fail... " + fq.getErrMsg());

			return;
		}

		Util.log("after init.... " + fq.getHeaderInfo());
		
		for (int i = 0; i < 100000; i++) {
			NetByte.encodeString(i + "", b1, 0, b1.length);
			fq.push(b1);
		}

		Util.log("after push.... " + fq.getHeaderInfo());

		while (fq.pop(b1) > 0) {
			Util.llog(NetByte.decodeString(b1, 0, b1.length));
		}

		Util.log("after pop.... " + fq.getHeaderInfo());
		Util.llog(fq.getFileName());
		Util.llog(fq.getSchemaAsText());
		Util.llog(fq.getSchema());

		fq.close();
		System.out.println(fq.count());

		
	}

}
