package priralio.common.module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import priralio.common.log.Log;

import bririvio.queue.Que;
import bririvio.util.Util;

/**
 * Drains the DlvUpdater file queue into JDBC batches and flushes them when full or when the queue
 * is idle.
 */
public class DlvUpdater extends BatchUpdater
{
	Hashtable<String, SendQueueHolder> mHtSenders;
	
	/**
	 * 생성자
	 * 
	 * @param ht_senders
	 * @param module_type
	 */
	public DlvUpdater(Hashtable<String, SendQueueHolder> ht_senders, int module_type)
	{
		super(module_type, DlvUpdater.class.getSimpleName());
		
		mHtSenders = ht_senders;
		
		setName(getClass().getSimpleName());
		
		mLogModule = Log.getLogx(getName());
		mLogModule.info("{} starts.", getName());
		
		// SQL 문을 쿼리 타입과 바인딩
		if (makeQueryList() < 0)
		{
			mLogModule.info("makeQueryList fail");
			return;
		}
		
		setStatus(ABNORMAL);
	}
	
	/**
     * 정상 상태
     */
	public void doNormal()
	{
		// mIsReady is true only after an empty pop. Collector reads it to decide whether
		// collection may proceed.
		mIsReady = false;
		
		// 배치 건수가 최대치에 도달했으면
		if (mTotalBatchCnt >= mMaxBatchCnt)
		{
			// 배치 실행
			if (executeBatch() > 0) { mTotalBatchCnt = 0; }
		}
		
		// POP (Block 없이)
		int n_res = mQueue.pop(mRecord.bytes());
		if (n_res < 0)
		{
			mLogModule.error("[CM-4002]can't pop from DBQue. err=[{}]", 
					mQueue.getErrMsg());
			
			setStatus(ABNORMAL);
			return;
		}
		else if (n_res == 0)
		{
			// A partial batch is flushed when the queue is empty, but only if no Sender is
			// mid-send, since Senders may still produce results.
			if (mTotalBatchCnt > 0 && isSendingSender() == false)
			{
				// 배치 실행
				if (executeBatch() > 0) { mTotalBatchCnt = 0; }
			}
			
			mIsReady = true;
			
			// 일정 시간 DB 사용이 없으면 커넥션 확인
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 10000 && mDBLogic.checkConnection() == false)
			{
				setStatus(ABNORMAL);
				return;
			}
			Util.sleep(500);
			return;
		}
		
		// 레코드에서 본문 부분만 읽기
		HashMap<String, String> data = mRecord.decode();
		
		// 쿼리 종류 판별
		String query_id = data.get("SQL_ID");
		
		Que<HashMap<String, String>> tempQue = mHtTempQue.get(query_id);
		
		// The converted parameters go to both the temp queue and the batch, so the two stay
		// aligned per query id.
		data = (HashMap<String, String>)mDBLogic.convertParameters(query_id, data);
		// POP 데이터를 임시 큐에 삽입
		if (tempQue.push(data) < 0)
		{
			mLogModule.info("mTempQue push fail Data=[{}], Err=[{}].", 
					String.valueOf(mRecord.getInt(mDBLogic.mPKName)), mQueue.getErrMsg());
		}
		else
		{
			mHtTempQue.put(query_id, tempQue);
		}
		
		// 배치 삽입
		mDBLogic.addBatch(query_id, data);
		
		mTotalBatchCnt++;
	}
	
	/**
	 * Sender 가 데이터를 전송 중인지 확인
	 * 
	 * @return
	 */
	public boolean isSendingSender()
	{
		Enumeration<String> keys = mHtSenders.keys();
		boolean isSending = false;
		boolean b_res = false;
	
		while (keys.hasMoreElements() == true)
		{
			String key = keys.nextElement();
			b_res = mHtSenders.get(key).isSending();
			// Stops at the first Sender that is still sending.
			if (b_res == true)		// sender 중 한 녀석이라도 true면 바로 종료
			{
				Log.getLogx("sys").debug("send queue size is 0, but sender=[{}]" +
						" is processing", mHtSenders.get(key));
				isSending = true;
				break;
			}
		}
		
		return isSending;
	}
	
	/**
     * Query 종류별 쿼리 리스트와 Key 리스트를 구함
     * 
     * @return
     */
	int makeQueryList()
	{
		// 쿼리와 키 리스트를 읽어서 셋팅함
		int n_res = addQueryList("update_result");
		if (n_res < 0) { return n_res; }
		
		n_res = addQueryList("update_on_submitres");
		if (n_res < 0) { return n_res; }
		
		return 0;
	}
	
	/**
	 * 발송 전 조건(배치 수행할지)을 검사
	 * 
	 * @return
	 */
	boolean checkExcuteCondition()
	{
		if (mTotalBatchCnt > 0 && isSendingSender() == false) { return true; }
		
		return false;
	}
}
