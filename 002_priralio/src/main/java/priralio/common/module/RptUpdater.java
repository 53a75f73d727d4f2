/*
 * Batch thread that applies queued result updates, registering the update_result and
 * update_on_submitres queries. It becomes ABNORMAL only if both queries register.
 */
package priralio.common.module;

import priralio.common.log.Log;

/**
 * 결과(Rpt) 업데이트를 DB에 배치로 반영하기 위한 클래스
 */
public class RptUpdater extends BatchUpdater
{

	public RptUpdater(int module_type)
	{
		super(module_type, RptUpdater.class.getSimpleName());
		
		setName(this.getClass().getSimpleName());
		
		mLogModule = Log.getLogx(getName());
		
		mLogModule.info("{} starts.", getName());
		
		// On failure the constructor returns before setStatus, leaving the status unchanged.
		if(makeQueryList() < 0) {
			mLogModule.info("makeQueryList fail");
			return;
		}
		
		// 준비 완료 상태
		setStatus(ABNORMAL);
	}

	@Override
	int makeQueryList()
	{
		int n_res = 0;
		
		n_res = addQueryList("update_result");
		if(n_res < 0) return n_res;

		n_res = addQueryList("update_on_submitres");
		if(n_res < 0) return n_res;

		return 0;
	}

	@Override
	boolean checkExcuteCondition()
	{
		// Runs only when at least one batch entry is pending.
		if(mTotalBatchCnt > 0) return true;

		return false;
	}

}
