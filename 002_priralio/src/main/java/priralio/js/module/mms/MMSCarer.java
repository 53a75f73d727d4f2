/*
 * Runs the periodic upkeep of the MMS module on each doNormal call. Once per calendar day, found
 * by comparing mUpdatedDay with today's yyyyMMdd, it rebuilds DB resources and deletes image files
 * older than the configured expiry. For module "mms" it also prunes the retry manager with a
 * 24-hour window. On every call it trims the image URL cache, runs doNormalService, pauses two
 * seconds and checks the DB connection; failures set ABNORMAL.
 */
package priralio.js.module.mms;

import java.util.Calendar;

import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Carer;
import priralio.common.resource.ResourceManager;

import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSCarer extends Carer {

	int mImgExpireDay = 0;
	int mImgCacheCnt = 0;
	ImageDownloader mImageDownloader = null;
	
	public MMSCarer(int module_type) {
		super(module_type);
		
		mImgExpireDay = ConfigInfo.MMS_IMGDOWNLOAD_EXPIRE;
		mImgCacheCnt = ConfigInfo.MMS_IMGDOWNLOAD_CACHECOUNT;
		
		mImageDownloader = new ImageDownloader();
	}

	public void doNormal() {
		boolean b_res = false;
		if(!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			if(rebuildDBResources() < 0) {
				setStatus(ABNORMAL);
				// Returning before mUpdatedDay is set makes the daily rebuild run again on the
				// next call.
				return;
			}
			
			if(mImageDownloader != null) {
				int n_res = expireImgFiles(mImgExpireDay);
				if( n_res < 0) {
					Log.getLogx("sys").info("expire Image Files failed. E[{}]", getErrMsg());
				} else if( n_res > 0) {
					Log.getLogx("sys").info("success expire [{}]Image Files.", String.valueOf(n_res));
				}
			}
			mUpdatedDay = Timex.toFormat("yyyyMMdd");

			if("mms".equals(mModuleName)) {
				ResourceManager.getRetryMgr(mModuleName).pruner(1000 * 60 * 60 * 24);
			}
		}

		if(mImageDownloader != null) {
			if(mImageDownloader.clearHtUrlImg(mImgCacheCnt) == 0) {
				Log.getLogx("sys").info("Image Cache[size: {}] is expired.", String.valueOf(mImgCacheCnt));
			}
		}
		
		doNormalService();

		Util.sleep(2000);

		b_res = mDBLogic.checkConnection();
		if(!b_res) {
			setStatus(ABNORMAL);
			return;
		}
	}
	
	int expireImgFiles(int imgExpireDay) {
		Calendar nowDate = Calendar.getInstance();
		nowDate.add(Calendar.DATE, (-1) * imgExpireDay);
		String year = Integer.toString(nowDate.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, so March gives 2, which becomes "3" here and "03" after
		// padding; days below 10 are padded the same way.
		String month = Integer.toString(nowDate.get(Calendar.MONTH) + 1);
		String day = Integer.toString(nowDate.get(Calendar.DAY_OF_MONTH));
		if (month.length() == 1)
			month = "0" + month;
		if (day.length() == 1)
			day = "0" + day;
		String yyyyMMdd = year + month + day;
		
		int n_res = mImageDownloader.deleteImageFiles(yyyyMMdd);
		if(n_res < 0 ) {
			setErrMsg(mImageDownloader.getErrMsg());
		}
		return n_res;
	}
}
