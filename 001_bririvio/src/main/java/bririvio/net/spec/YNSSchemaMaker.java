/*
 * Collects field definitions one at a time and builds a YNSSchema from them. Titles, lengths, type
 * names and contents go into parallel lists that share one index per field. getYNSSchema turns
 * lengths and type names into ints, hands everything to setData, then sets the header type.
 */
package bririvio.net.spec;

import java.util.ArrayList;

import bririvio.db.element.DataType;
import bririvio.util.Util;

public class YNSSchemaMaker {

	ArrayList<String> mTitltes = new ArrayList<String>();
	ArrayList<String> mContents = new ArrayList<String>();
	ArrayList<String> mLengthsString = new ArrayList<String>();
	ArrayList<String> mDataTypes = new ArrayList<String>();

	int mHeaderLen = 0;
	int mBodyLen = 0;
	String HeaderType = "";

	/**
	 * setHeaderType
	 * 
	 * @param type
	 */
	public void headerType(int type) {
		HeaderType = type + "";
	}

	/**
	 * setHeaderType
	 * 
	 * @param type
	 */
	public void headerType(String type) {
		HeaderType = type;
	}

	/**
	 * setHeaderLen
	 * 
	 * @param len
	 */
	public void headerLen(int len) {
		mHeaderLen = len;
	}

	/**
	 * add
	 * 
	 * @param title
	 * @param length
	 * @param data_type
	 * @param content
	 */
	public void add(String title, int length, String data_type, String content) {
		mTitltes.add(title);
		mLengthsString.add(length + "");
		mContents.add(content);
		mDataTypes.add(data_type);
	}

	public void reset() {
		// Only the field lists and the flag are reset; the header length and header type stay and
		// carry over into the next schema.
		mFixedBodyLength = true;
		mTitltes.clear();
		mContents.clear();
		mLengthsString.clear();
		mDataTypes.clear();
	}

	boolean mFixedBodyLength = true;

	public void setFixedBodyLength(boolean b) {
		mFixedBodyLength = b;
	}

	/**
	 * get schema
	 * 
	 * @return schema built from the added fields
	 */
	public YNSSchema getYNSSchema() {
		YNSSchema element = new YNSSchema();
		int[] lengths = new int[mLengthsString.size()];
		int[] datatypes = new int[mLengthsString.size()];
		for (int i = 0; i < lengths.length; i++) {
			lengths[i] = Util.atoi(mLengthsString.get(i));
			datatypes[i] = DataType.str2int(mDataTypes.get(i));
		}

		// mHeaderLen becomes the first field's position: with header length 8 and lengths 4 and 4,
		// positions are 8 and 12 and size is 8.
		element.setData(mTitltes, mHeaderLen, lengths, datatypes,
				mFixedBodyLength);
		element.headerType(HeaderType);
		return element;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		YNSSchemaMaker maker = new YNSSchemaMaker();
		maker.headerType("");
		maker.add("MSGTYPE", 4, "VARCHAR", "");
		maker.add("MSGLEN", 4, "VARCHAR", "");
		// Header length stays 0 here, so the fields sit at positions 0 and 4, and the size is 8.
		Util.llog(maker.getYNSSchema());
	}
}
