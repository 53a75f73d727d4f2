/*
 * Spreads fixed-size byte records over several file-backed queues, one per priority, and pops them
 * in a weighted rotation set by a ratio such as "1:2:8:3". The record size must be known before
 * launch2FileSystem, either from a constructor, setRecordSize or one of the schema setters.
 * launch2FileSystem opens the FileQue instances and builds the slot table. push and pop rely on
 * that call having succeeded, and pop walks the shared slot table under this object's lock.
 */
package bririvio.queue;

import java.io.File;
import java.util.ArrayList;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.Next;
import bririvio.util.Util;

public class PriorityFileQue extends InnerMsg {
	FileQue[] mFileQues = null;
	/**
	 * Slot table: each entry is a sub-queue index, repeated as many times as that queue's ratio
	 * count.
	 */
	int[] mPopIDX =null;
	int mPopPosition = 0;
	Next mNext = null;
	String mQuePath = null;
	String mQueName = null;
	/**
	 * -1 means unset, and launch2FileSystem returns -1 while it stays negative.
	 */
	int mRecordSize = -1;
	String mRatio = "";
	String mSchemaText = "";
	
	public PriorityFileQue(String que_path, String que_name,int record_size,String pop_ratio) {
		try {
			mQuePath = new File(que_path).getCanonicalPath();
			mQueName = que_name;
			setRecordSize(record_size);
			mRatio = pop_ratio;
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Leaves mRecordSize at -1, so a size or schema must be set before launching.
	 */
	public PriorityFileQue(String que_path, String que_name,String pop_ratio) {
		try {
			mQuePath = new File(que_path).getCanonicalPath();
			mQueName = que_name;
			mRatio = pop_ratio;
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}	
	public void setRecordSize(int size) {
		mRecordSize = size;
	}
	/**
	 * Keeps the file's text for the sub-queues and derives the record size from the parsed schema;
	 * always returns 0.
	 */
	public int setSchemaWithFileName(String schema_file) {
		mSchemaText = Filex.getText(schema_file);
		Record record = new Record(RecordSchemaMaker.getSchema(schema_file));
		setRecordSize(record.recordSize());		
		return 0;
	}
	public int setSchemaWithText(String schema_text) {
		mSchemaText = schema_text;
		Record record = new Record(RecordSchemaMaker.parse(schema_text));
		setRecordSize(record.recordSize());		
		return 0;
	}
	public int launch2FileSystem()  {
		if (mRecordSize < 0) {
			setErrMsg("RecordSize is negative. plz set it to use before");
			return -1;
		}
		String[] arrs = Util.explode(mRatio, ":");
		mFileQues = new FileQue[arrs.length];
		FileQue fq = null;
		
		int sum = 0;
		int n = 0;
		for(int i = 0; i < mFileQues.length; i++) {
			// A name "q" with three ratio parts opens q0, q1 and q2 under mQuePath.
			String que_name = mQueName + i;
			fq = new FileQue(mQuePath,que_name);
			if (mSchemaText.length() < 1) {
				fq.setRecordSizeOnlyMemory(mRecordSize);
			}else {
				fq.setSchemaWithText(mSchemaText);
			}
					
			if (fq.launch2FileSystem() == false) {
				setErrMsg("can't launch filequeue=[{}] err=[{}]", 
						que_name,fq.getErrMsg());
				return -1;
			}
			// A queue file may already hold its own record size, and a mismatch stops the launch
			// with -1.
			if (mRecordSize != fq.getRecordSize()){
				setErrMsg("record size is different between given size and file's");
				return -1;
			}
			mFileQues[i] = fq;
			sum += Util.atoi(arrs[i]);
		}
		
		// Ratio "1:2:8:3" gives sum 14 and mPopIDX = [0,1,1,2,2,2,2,2,2,2,2,3,3,3], so queue 2 is
		// named in 8 of 14 slots.
		mPopIDX = new int[sum];
		mNext = new Next(sum);
		
		int k = 0;
		for(int i = 0; i < mFileQues.length; i++) {
			n = Util.atoi(arrs[i]);
			for(int j = 0; j < n; j++) {
				mPopIDX[k++] = i;
			}
		}
		mPopPosition = mNext.next();
		return 0;
	}
	
	/**
	 * Takes no lock here: an out-of-range priority gives -100, otherwise the FileQue result is
	 * returned as is.
	 */
	public int push(int priority, byte[] buff) {
		
		if (priority < 0 || priority >= mFileQues.length)  return -100;
		int n_res = mFileQues[priority].push(buff);
		return n_res;		
	}

	/**
	 * A negative FileQue result is an error and ends the call, a positive one is returned, and 0
	 * moves to the next slot. Returns 0 once the position comes back to start_idx.
	 */
	public int pop(byte[] buff)  {
		int start_idx = 0;
		int n_res = 0;
		FileQue fq = null;
		synchronized(this) {
			 start_idx = mPopPosition;
			do {
				fq = mFileQues[mPopIDX[mPopPosition]];
				// Advancing before popping makes the next call start at the following slot even
				// when this one returns data.
				mPopPosition = mNext.next();
				n_res = fq.pop(buff); 
				if (n_res < 0) {
					setErrMsg("pop fail. fq=[{}] err=[{}]", 
							fq.getFileName(),fq.getErrMsg());
					return n_res;
				}
				 if (n_res > 0) return n_res;
				 
			}while(mPopPosition != start_idx);			
		}
		return 0;
	}
	
	public String toString() {
		String s_res = "";
		s_res += "Priority Queue Infoamtion. Queue Count=[" + mFileQues.length +"]" + 
				Util.getLineSeparator();

		for(int i = 0; i <mFileQues.length; i++) {
			s_res += "Queue["+ i +"] "
					+ "data=[" + mFileQues[i].count()+"] "
					+ "size=["+ mFileQues[i].count()+"]"
					+Util.getLineSeparator();
		}
		return s_res;
	}
	public String getStatus() {
		String s_res = "";		
		String LF = Util.getLineSeparator();

		for(int i = 0; i <mFileQues.length; i++) {
			s_res+= "PRIORITY QUEUE:"+i+":"+mFileQues[i].count()+":"+mFileQues[i].count()+LF;					
		}
		return s_res;
	}
	public int count() {
		int sum = 0;
		for(int i = 0; i <mFileQues.length; i++) {
			sum += mFileQues[i].count();
		}
		return sum;
	}
	public int count(int idx) {
		if (idx < 0 || idx >= mFileQues.length) return -1;
		return mFileQues[idx].count();
	}
	public int shrink(int n) {
		for(int i = 0; i <mFileQues.length; i++) {
			mFileQues[i].shrink(n);
		}	
		return 0;
	}
	
	public String getSchemaAsText() {
		return mSchemaText;
	}
	
	public ArrayList<String> getSchema() {
		return RecordSchemaMaker.parse(mSchemaText);
	}
	/**
	 * Without schema text it prints the exception and returns null.
	 */
	public Record getRecord() {
		try {
			if (mSchemaText.length() < 1 ) {
				throw new Exception("SchemaText is not set. set schema text before call");
			}			
			Record record = new Record(RecordSchemaMaker.parse(mSchemaText));
			return record;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
	
}
