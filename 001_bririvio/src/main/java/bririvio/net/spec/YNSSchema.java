package bririvio.net.spec;

import java.util.ArrayList;
import java.util.Hashtable;

import bririvio.db.element.DataType;
import bririvio.util.Util;

/**
 * Field layout of a fixed-length packet section: titles, positions, lengths
 * and data types.
 */
public class YNSSchema {
	/**
	 * Maps each title to its field index, stored as decimal text; a repeated title keeps the index
	 * of its last occurrence.
	 */
	Hashtable<String, String> mHtPosition = new Hashtable<String, String>();
	ArrayList<String> mTitles = new ArrayList<String>();
	boolean mFixedBodyLength = true;
	int[] mPositions = null;
	int[] mLengths = null;
	int[] mDataTypes = null;
	String mHeaderType = "";
	int mSize = 0;

	int mIndexOfHeaderType = -1;
	int mIndexOfBodyLen = -1;
	
	public boolean isFixedBodyLength(){
		return mFixedBodyLength;
	}
	
	public void setIndexOfHeaderType(int index){
		mIndexOfHeaderType = index;
	}
	
	public void setIndexOfBodyLen(int index){
		mIndexOfBodyLen = index;
	}
	
	public int indexOfHeaderType(){
		return mIndexOfHeaderType;
	}
	
	public int indexOfBodyLen(){
		return mIndexOfBodyLen;
	}
	
	

	/**
	 * get index.
	 * <code>
	 *     <pre>
	 *       return -1 : given title is not set.
	 *     </pre>
	 * </code>
	 * @param title  title to get index
	 * @return  given title's index
	 */
	public int index(String title) {
		int index = -1;
		// Util.atoi gives 0 for a missing title, which is the first field's index.
		if (!mHtPosition.containsKey(title)) return -1;
		index = Util.atoi(mHtPosition.get(title));
		if (index < 0) {
			return -1;
		} else {
			return index;
		}
	}

	public String title(int idx) {
		// Bounds come from mPositions, so titles, lengths and data types must all have the count
		// set by setData.
		if (idx >= 0 && idx < mPositions.length) {
			return mTitles.get(idx);
		} else {
			return "unregistered field position=[" + idx + "]";
		}
	}

	public int position(int idx) {
		if (idx >= 0 && idx < mPositions.length) {
			return mPositions[idx];
		} else {
			return -1;
		}
	}

	public int length(String title) {
		int idx = index(title);
		if (idx >= 0 && idx < mPositions.length) {
			return mLengths[idx];
		} else {
			return -1;
		}
	}

	public int length(int idx) {
		if (idx >= 0 && idx < mPositions.length) {
			return mLengths[idx];
		} else {
			return -1;
		}
	}

	public int datatype(int idx) {
		if (idx >= 0 && idx < mPositions.length) {
			return mDataTypes[idx];
		} else {
			return -1;
		}
	}

	/**
	 * get count.
	 * 
	 * @return count
	 */
	public int count() {
		// The field count comes from the lengths array, not from the title list.
		return mPositions.length;
	}

	/**
	 * get total packet size of this header spec.
	 * 
	 * @return sum of all field lengths
	 */
	public int size() {
		return mSize;
	}

	/**
	 * get header type.
	 * <code>
	 *     <pre>
	 *         return : given header's type
	 *     </pre>
	 * </code>
	 * @return header type
	 */
	public String headerType() {
		return mHeaderType;
	}
	
	
	public void headerType(String type) {
		mHeaderType = type;
	}

	/**
	 * register spec data.
	 * @param titles
	 * @param header_len  start position of the first field
	 * @param lengths
	 * @param datatypes
	 * @param is_fixed_body_length
	 */
	public void setData(ArrayList<String> titles, int header_len,
			int[] lengths, int[] datatypes, boolean is_fixed_body_length) {
		int i = 0;
		mFixedBodyLength = is_fixed_body_length;
		// Inputs are copied, so later changes to the maker's lists or arrays do not alter this
		// schema.
		mTitles = (ArrayList<String>) titles.clone();
		mLengths = lengths.clone();
		mDataTypes = datatypes.clone();

		for (i = 0; i < titles.size(); i++) {
			mHtPosition.put(mTitles.get(i), i + "");
		}

		// calc start position

		mSize = 0;
		mPositions = new int[mLengths.length];
		// Positions accumulate from header_len. For example, header_len 8 with lengths {4, 4, 10}
		// gives positions {8, 12, 16} and size 18. header_len itself is not counted in mSize.
		for (i = 0; i < mLengths.length; i++) {
			if (i > 0) {
				mPositions[i] = mPositions[i - 1] + mLengths[i - 1];

			} else {
				mPositions[i] = header_len;
			}
			mSize += mLengths[i];
		}
	}

	@Override
	public String toString() {
		String s_res = "";
		String LF = Util.getLineSeparator();
		s_res += "HEADER TYPE=[" + mHeaderType + "]" + LF;
		for (int i = 0; i < mTitles.size(); i++) {
			s_res += "Title=[" + mTitles.get(i) + "] Order=[" + i + "] Pos=["
					+ mPositions[i] + "] Len=[" + mLengths[i] + "] DataType=["
					+ DataType.int2str(mDataTypes[i])+ "]" + LF;
		}
		s_res += "Size=" + mSize + LF;
		return s_res;
	}
}
