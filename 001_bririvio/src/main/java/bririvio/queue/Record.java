/*
 * Maps a fixed-width binary record onto one reusable byte buffer, laid out from a list of
 * "TITLE:TYPE:LENGTH" schema strings. The constructor runs makeStructure, which gives each field a
 * byte offset and width and then allocates the buffer. Every accessor, encoder and decoder reads
 * or writes at those offsets through NetByte. Typed setters and getters work by index, or by name
 * through the title-to-index map. encode and encode14 fill the whole buffer from a string map, and
 * decode and decode14 turn it back into one. The buffer, the offsets and the Time formatter are
 * shared instance state, so calls on one Record overwrite each other's data.
 */
package bririvio.queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import bririvio.template.InnerMsg;
import bririvio.util.NetByte;
import bririvio.util.SpeedGun;
import bririvio.util.Time;
import bririvio.util.Timex;
import bririvio.util.Util;

public class Record extends InnerMsg {

	/**
	 * Stays null when makeStructure rejects the schema, which is what isAvailable reports.
	 * Otherwise it has exactly mRecordSize bytes and is the same array that bytes() and both
	 * encoders return.
	 */
	public byte[] mBuffer = null;
	/**
	 * Field title to schema index. A duplicated title keeps the later index, so the earlier field
	 * can then only be reached by number.
	 */
	public HashMap<String, Integer> mPosOfTitle = new HashMap<String, Integer>();

	/**
	 * mTitle, mPosition, mLength and mDataType are parallel arrays indexed by schema position:
	 * field name, byte offset from the start of mBuffer, and byte width.
	 */
	public String[] mTitle = null;
	public int[] mPosition = null;
	public int[] mLength = null;
	// data type codes: 1=BYTE, 3=CHAR, 4=INT, 5=LONG, 6=FLOAT, 7=DOUBLE, 8=VARCHAR, 10=DATE
	public int[] mDataType = null;
	/**
	 * Sum of all field widths. It is also the only buffer length that decode and decode14 accept.
	 */
	public int mRecordSize = 0;
	final static public boolean MAPPING = true;
	/**
	 * MAPPING turns mapping on and NO_MAPPING leaves it off.
	 */
	final static public boolean NO_MAPPING = false;
	ArrayList<String> mSchema = null;
	/**
	 * Maps an incoming data key to a schema title and is read only by encode with mapping on.
	 * setMapping replaces it wholesale rather than merging into it.
	 */
	HashMap<String, String> mMapping = new HashMap<String, String>();

	/**
	 * Keeps the caller's list and builds the layout at once. A malformed schema leaves the Record
	 * without a buffer rather than throwing.
	 */
	public Record(ArrayList<String> schema) {
		mSchema = schema;
		makeStructure();
	}
	public boolean isAvailable() {
		if (mBuffer != null)
			return true;
		return false;
	}
	public void setMapping(HashMap<String, String> ht) {
		mMapping = ht;
	}
	public byte[] bytes() {
		return mBuffer;
	}
	/**
	 * Clears the buffer through NetByte, the same step that every encode starts with.
	 */
	public void reset() {
		NetByte.clear(mBuffer);
	}
	/**
	 * Parses each schema line into title, type and length and lays the fields end to end. INT and
	 * FLOAT always take 4 bytes, and LONG, DOUBLE and DATE take 8, whatever length the line gives;
	 * only VARCHAR, CHAR and BYTE use it. With the schema in main, A1 (VARCHAR 20) sits at 0, A2
	 * at 20, A3 at 30, I1 at 130, A4 at 134, I2 at 158, A5 at 162 and D1 at 163, for 171 bytes.
	 * Returns -1 on a null schema, on a line without exactly three parts, or on an unknown type.
	 */
	int makeStructure() {
		if (mSchema == null) {
			return -1;
		}

		mTitle = new String[mSchema.size()];
		mPosition = new int[mSchema.size()];
		mLength = new int[mSchema.size()];
		mDataType = new int[mSchema.size()];
		String arrs[] = null;

		int position = 0;

		for (int i = 0; i < mSchema.size(); i++) {
			arrs = Util.explode(mSchema.get(i), ":");
			if (arrs.length != 3) {
				Util.llog("schema has invalid format. this=["
						+ mSchema.get(i) + "]");
				return -1;
			}

			for (int j = 0; j < arrs.length; j++) {
				// Trimming lets lines such as "A1 : CHAR : 10" parse, and the type names below
				// match case-insensitively.
				arrs[j] = arrs[j].trim(); // remove space(' ')
			}

			mPosOfTitle.put(arrs[0], i);
			mTitle[i] = arrs[0];
			mPosition[i] = position;

			if (arrs[1].equalsIgnoreCase("VARCHAR")) {
				mDataType[i] = 8;
				mLength[i] = Util.atoi(arrs[2]);
			} else if (arrs[1].equalsIgnoreCase("CHAR")) {
				mDataType[i] = 3;
				mLength[i] = Util.atoi(arrs[2]);
			} else if (arrs[1].equalsIgnoreCase("BYTE")) {
				mDataType[i] = 1;
				mLength[i] = Util.atoi(arrs[2]);
			} else if (arrs[1].equalsIgnoreCase("INT")) {
				mDataType[i] = 4;
				mLength[i] = 4;
			} else if (arrs[1].equalsIgnoreCase("LONG")) {
				mDataType[i] = 5;
				mLength[i] = 8;
			} else if (arrs[1].equalsIgnoreCase("DOUBLE")) {
				mDataType[i] = 7;
				mLength[i] = 8;
			} else if (arrs[1].equalsIgnoreCase("FLOAT")) {
				mDataType[i] = 6;
				mLength[i] = 4;
			} else if (arrs[1].equalsIgnoreCase("DATE")) {
				mDataType[i] = 10;
				mLength[i] = 8;
			} else {
				Util.llog("unsupported data type=[{}]", mSchema.get(i));
				return -1;
			}
			position += mLength[i];
		}
		mRecordSize = position;

		// Allocated only after every line has passed, so a rejected schema never gets a buffer,
		// even though the title arrays may already be partly filled.
		mBuffer = new byte[mRecordSize];
		return 0;
	}
	/**
	 * Only CHAR, BYTE and VARCHAR fields accept text, which is written into the field's fixed
	 * slot. Any other type, or an index outside the schema, prints a stack trace and leaves the
	 * buffer unchanged.
	 */
	public void setString(int idx, String value) {

		try {
			switch (mDataType[idx]) {
			case 3:
			case 1:
			case 8:
				NetByte.encodeString(value, mBuffer, mPosition[idx], mLength[idx]);
				break;
			default:
				throw new Exception("wrong datatype idx="+idx+", datatype="+mDataType[idx]+", value="+value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Returns null rather than throwing when the field is not a text type or the index is out of
	 * range.
	 */
	public String getString(int idx) {
		String str = null;
		try {
			switch (mDataType[idx]) {
			case 3:
			case 1:
			case 8:
				str = NetByte.decodeString(mBuffer, mPosition[idx], mLength[idx]);
				break;
			default:
				throw new Exception("wrong datatype idx="+idx+", datatype="+mDataType[idx]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	/**
	 * Converts between 14-digit yyyyMMddHHmmss text and epoch milliseconds. It is shared by the
	 * time14 accessors, encode14 and decode14.
	 */
	Time mTime14 = new Time("yyyyMMddHHmmss");
	/**
	 * Goes through setDate, so only a DATE field accepts it.
	 */
	public void setTime14(int idx, String time14) {
		this.setDate(idx, mTime14.toMillis(time14));
	}
	public String getTime14(int idx) {
		return this.mTime14.toFormat(this.getDate(idx));
	}
	/**
	 * Each numeric setter accepts only its own type code. LONG and DATE are both 8-byte longs but
	 * do not accept each other's calls, and a mismatch prints a stack trace and writes nothing.
	 */
	public void setInt(int idx, int value) {
		try {
			if (mDataType[idx] != 4)
				throw new Exception("wrong datatype idx=" + idx);
			NetByte.encodeInt(value, mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * On a type mismatch or a bad index this prints the stack trace and returns -999999999. The
	 * long, date, double and float getters use the same sentinel.
	 */
	public int getInt(int idx) {
		int num = -999999999;
		try {
			if (mDataType[idx] != 4)
				throw new Exception("wrong datatype idx=" + idx);

			num = NetByte.decodeInt(mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	public void setLong(int idx, long value) {
		try {
			if (mDataType[idx] != 5)
				throw new Exception("wrong datatype idx=" + idx);
			NetByte.encodeLong(value, mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public long getLong(int idx) {
		long num = -999999999;
		try {
			if (mDataType[idx] != 5)
				throw new Exception("wrong datatype idx=" + idx);

			num = NetByte.decodeLong(mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * A DATE value is raw epoch milliseconds stored as an 8-byte long, the same encoding LONG
	 * uses.
	 */
	public void setDate(int idx, long value) {
		try {
			if (mDataType[idx] != 10)
				throw new Exception("wrong datatype idx=" + idx);
			NetByte.encodeLong(value, mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public long getDate(int idx) {
		long num = -999999999;
		try {
			if (mDataType[idx] != 10)
				throw new Exception("wrong datatype idx=" + idx);

			num = NetByte.decodeLong(mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	public void setDouble(int idx, double value) {
		try {
			if (mDataType[idx] != 7)
				throw new Exception("wrong datatype idx=" + idx);
			NetByte.encodeDouble(value, mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public double getDouble(int idx) {
		double num = -999999999;
		try {
			if (mDataType[idx] != 7)
				throw new Exception("wrong datatype idx=" + idx);

			num = NetByte.decodeDouble(mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	public void setFloat(int idx, float value) {
		try {
			if (mDataType[idx] != 6)
				throw new Exception("wrong datatype idx=" + idx);
			NetByte.encodeFloat(value, mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public float getFloat(int idx) {
		float num = -999999999;
		try {
			if (mDataType[idx] != 6)
				throw new Exception("wrong datatype idx=" + idx);

			num = NetByte.decodeFloat(mBuffer, mPosition[idx]);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}
	/**
	 * Without mapping, keys must match schema titles exactly.
	 */
	public byte[] encode(Map<String, String> data) {

		return encode(data, false);
	}
	/**
	 * Same as encode without mapping, except DATE values are parsed as 14-digit timestamps.
	 */
	public byte[] encode14(Map<String, String> data) {
		String title = null;
		String value = null;

		// Clearing first means schema fields missing from the map stay cleared instead of keeping
		// values from the previous call.
		NetByte.clear(mBuffer);

		Iterator<Map.Entry<String, String>> itr = data.entrySet().iterator();
		Integer idx = null;
		while (itr.hasNext()) {
			Map.Entry<String, String> e = itr.next();
			title = e.getKey();
			value = e.getValue();

			// Keys with no matching title are skipped silently.
			idx = mPosOfTitle.get(title);
			if (idx == null || idx < 0)
				continue;

			switch (mDataType[idx]) {
			case 3:
			case 1:
			case 8:
				NetByte.encodeString(value, mBuffer, mPosition[idx], mLength[idx]);
				break;
			case 4:
				NetByte.encodeInt(Util.atoi(value), mBuffer, mPosition[idx]);
				break;

			case 5:
				NetByte.encodeLong(Util.atol(value), mBuffer, mPosition[idx]);
				break;

			case 6:
				NetByte.encodeFloat(Util.atof(value), mBuffer, mPosition[idx]);
				break;

			case 7:
				NetByte.encodeDouble(Util.atod(value), mBuffer, mPosition[idx]);
				break;

			case 10:
				// DATE input here is 14-digit text turned into milliseconds by mTime14, whereas
				// encode reads it as a plain number.
				NetByte.encodeLong(this.mTime14.toMillis(value), mBuffer, mPosition[idx]);
				break;
			default:
				Util.llog("unsupported data type");
				return null;
			}
		}
		// Returns the internal buffer itself, so the next encode, setter or reset changes what the
		// caller holds.
		return mBuffer;
	}
	/**
	 * With mapping on, a key found in mMapping is redirected to the mapped title, and a key not in
	 * mMapping falls back to its own name. For example, a mapping of "name" to "A1" sends the data
	 * key "name" into A1, while "A2" still goes to A2. If two keys land on the same field,
	 * whichever is iterated later overwrites it.
	 */
	public byte[] encode(Map<String, String> data, boolean enable_mapping) {
		String title = null;
		String value = null;
		Integer idx = 0;
		String s_idx = "";

		NetByte.clear(mBuffer);
		Iterator<Map.Entry<String, String>> itr = data.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> e = itr.next();
			title = e.getKey();
			value = e.getValue();

			if (enable_mapping) {
				s_idx = mMapping.get(title);
				if (s_idx == null) {
					idx = mPosOfTitle.get(title);
				} else {
					idx = mPosOfTitle.get(s_idx);
				}
			} else {
				idx = mPosOfTitle.get(title);
			}

			if (idx == null || idx < 0)
				continue;

			switch (mDataType[idx]) {
			case 3:
			case 1:
			case 8:
				NetByte.encodeString(value, mBuffer, mPosition[idx], mLength[idx]);
				break;
			case 4:
				NetByte.encodeInt(Util.atoi(value), mBuffer, mPosition[idx]);
				break;

			case 5:
			// DATE is parsed with Util.atol here, so the input must already be milliseconds
			// written as text.
			case 10:
				NetByte.encodeLong(Util.atol(value), mBuffer, mPosition[idx]);
				break;

			case 6:
				NetByte.encodeFloat(Util.atof(value), mBuffer, mPosition[idx]);
				break;

			case 7:
				NetByte.encodeDouble(Util.atod(value), mBuffer, mPosition[idx]);
				break;

			default:
				Util.llog("unsupported data type");
				// Returning null here leaves the buffer holding whatever earlier entries in this
				// call already wrote.
				return null;
			}
		}
		return mBuffer;
	}
	/**
	 * decode() reads the record's own buffer into a fresh map. decode(ht) reuses the caller's map,
	 * which the two-argument decode clears first.
	 */
	public HashMap<String, String> decode() {
		HashMap<String, String> ht = new HashMap<String, String>();
		decode(mBuffer, ht);
		return ht;
	}

	public HashMap<String, String> decode(HashMap<String, String> ht) {

		return decode(mBuffer, ht);
	}

	/**
	 * Works like decode, but DATE fields come back as 14-digit text through mTime14 instead of a
	 * millisecond count, and values are always read from the internal buffer.
	 */
	public HashMap<String, String> decode14() {
		HashMap<String, String> ht = new HashMap<String, String>();
		if (mBuffer.length != mRecordSize) {
			Util
					.llog("buffer size must equal defined record size");
			return null;

		}

		for (int i = 0; i < mPosition.length; i++) {
			switch (mDataType[i]) {
			case 3:
			case 1:
			case 8:
				ht.put(mTitle[i], NetByte.decodeString(mBuffer, mPosition[i], mLength[i]));
				break;

			case 4:
				ht.put(mTitle[i], NetByte.decodeInt(mBuffer, mPosition[i]) + "");
				break;

			case 5:
				ht.put(mTitle[i], NetByte.decodeLong(mBuffer, mPosition[i]) + "");
				break;

			case 6:
				ht.put(mTitle[i], NetByte.decodeFloat(mBuffer, mPosition[i]) + "");
				break;

			case 7:
				ht.put(mTitle[i], NetByte.decodeDouble(mBuffer, mPosition[i])
						+ "");
				break;

			case 10:
				ht.put(mTitle[i], this.mTime14.toFormat(NetByte.decodeLong(mBuffer, mPosition[i])));
				break;
			default:
				Util.llog("unsupported data type");
				return null;
			}
		}

		return ht;
	}

	/**
	 * Decodes any byte array laid out by this schema, storing every field as text under its title.
	 * The map is cleared before the size check, so a wrong-length buffer returns null and leaves
	 * the caller's map empty. An exception part way through also returns null, but keeps the
	 * fields already added.
	 */
	public HashMap<String, String> decode(byte[] buffer,
			HashMap<String, String> ht) {
		ht.clear();
		if (buffer.length != mRecordSize) {
			Util
					.llog("buffer size must equal defined record size");
			return null;

		}

		try {
			for (int i = 0; i < mPosition.length; i++) {
				switch (mDataType[i]) {
				case 3:
				case 1:
				case 8:
					ht.put(mTitle[i], NetByte.decodeString(
							buffer, mPosition[i], mLength[i]));
					break;

				case 4:
					ht.put(mTitle[i], NetByte.decodeInt(
							buffer, mPosition[i])
							+ "");
					break;

				case 5:
				case 10:
					// DATE comes out as its raw millisecond count, matching what encode writes.
					ht.put(mTitle[i], NetByte.decodeLong(
							buffer, mPosition[i])
							+ "");
					break;

				case 6:
					ht.put(mTitle[i], NetByte.decodeFloat(
							buffer, mPosition[i])
							+ "");
					break;

				case 7:
					ht.put(mTitle[i], NetByte.decodeDouble(
							buffer, mPosition[i])
							+ "");
					break;

				default:
					throw new Exception("unsupported data type. "
							+ mTitle[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return ht;
	}
	/**
	 * Builds one line for the total size, then one line per field with its title, offset, type
	 * code and width.
	 */
	public String getStructureInfo() {
		String str = "";
		str += "Record size is " + mRecordSize+Util.getLineSeparator();
		for (int i = 0; i < mPosition.length; i++) {
			str += "title=[" + mTitle[i] + "] position=[" + mPosition[i]
					+ "] date type=[" + mDataType[i] + "] size=["
					+ mLength[i] + "]"+Util.getLineSeparator();
		}
		return str;
	}
	public int recordSize() {
		return mRecordSize;
	}
	/**
	 * Gives -1 for an unknown title. The index accessors then fail on the array lookup and print a
	 * stack trace; getters return their sentinel or null, and setters write nothing.
	 */
	int getIndexWithTitle(String key) {
		Integer idx = mPosOfTitle.get(key);
		if (idx == null)
			return -1;

		return (int)idx;
	}
	public int getInt(String key) {
		return this.getInt(this.getIndexWithTitle(key));
	}
	public String getString(String key) {
		return this.getString(this.getIndexWithTitle(key));
	}
	public double getDouble(String key) {
		return this.getDouble(this.getIndexWithTitle(key));
	}
	public long getLong(String key) {
		return this.getLong(this.getIndexWithTitle(key));
	}

	public long getDate(String key) {
		return this.getDate(this.getIndexWithTitle(key));
	}

	public String getTime14(String key) {

		return this.getTime14(this.getIndexWithTitle(key));
	}

	public void setInt(String key, int value) {
		this.setInt(this.getIndexWithTitle(key), value);
	}

	public void setString(String key, String value) {
		this.setString(this.getIndexWithTitle(key), value);
	}

	public void setDouble(String key, double value) {
		this.setDouble(this.getIndexWithTitle(key), value);
	}

	public void setLong(String key, long value) {
		this.setLong(this.getIndexWithTitle(key), value);
	}
	public void setDate(String key, long value) {
		this.setDate(this.getIndexWithTitle(key), value);
	}

	public void setTime14(String key, String time14) {
		this.setTime14(this.getIndexWithTitle(key), time14);
	}
	/**
	 * Builds the sample schema, prints its layout, then times 10000 encode14 and decode14 round
	 * trips on one Record. The setInt after the loop rewrites I1 in the buffer, so the final
	 * decode14 shows 3333.
	 */
	public static void main(String args[]) {
		SpeedGun sg = new SpeedGun();
		ArrayList<String> schema = new ArrayList<String>();
		schema.add("A1:VARCHAR:20");
		schema.add("A2:CHAR:10");
		schema.add("A3:CHAR:100");
		schema.add("I1:INT:4");
		schema.add("A4:CHAR:24");
		schema.add("I2:INT:4");
		schema.add("A5:CHAR:1");
		schema.add("D1:DATE:8");

		Record record = new Record(schema);

		Util.llog(record.getStructureInfo());

		new HashMap<String, String>();

		HashMap<String, String> ht = new HashMap<String, String>();
		ht.put("A1", "A1 DATA~~~~~~홍길동~~");
		ht.put("A2", "A2 DATA~~~~~~홍길동~~");
		ht.put("A3", "A3 DATA~~~~~~홍길동~~");
		ht.put("A4", "A4 DATA~~~~~~홍길동~~");
		ht.put("A5", "A5 DATA~~~~~~홍길동~~");
		ht.put("I1", "214314321");
		ht.put("I2", "3214314");
		// L1 and L2 are not schema fields, so encode14 ignores them.
		ht.put("L1", Timex.toFormat14());
		ht.put("L2", "19700101080000");
		ht.put("D1", System.currentTimeMillis()+ "");

		sg.start();
		for (int i = 0; i < 10000; i++) {
			record.encode14(ht);
			record.decode14();
		}
		record.setInt("I1", 3333);
		Util.llog(record.decode14());
		sg.stop();
		Util.llog("time=" + sg.getRunningTime());

	}

}
