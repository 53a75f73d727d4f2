package priralio.mms.module;

import java.util.Calendar;

import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Carer;
import priralio.common.resource.ResourceManager;

import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * MMS carer: daily DB resource rebuild, image file expiry,
 * image cache clearing and DB connection check.
 */
public class MMSCarer extends Carer {

    /**
     * Age in days of the image files deleted on each daily run; a value of 0 makes the cutoff
     * today's date.
     */
    int mImgExpireDay = 0;

    /**
     * Passed to clearHtUrlImg on every doNormal pass and also logged as the cache size when it
     * returns 0.
     */
    int mImgCacheCnt = 0;

    ImageDownloader mImageDownloader = null;
    /**
     * Reads the image expiry settings and creates the image downloader.
     */
    public MMSCarer(int module_type) {
        super(module_type);
        mImgExpireDay = ConfigInfo.MMS_IMGDOWNLOAD_EXPIRE;
        mImgCacheCnt = ConfigInfo.MMS_IMGDOWNLOAD_CACHECOUNT;
        mImageDownloader = new ImageDownloader();
    }

    /**
     * Periodic work of the carer.
     */
    @Override
    public void doNormal() {
        boolean b_res = false;

        // update db every day.
        if (!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
            // A failed rebuild sets the error status and returns before mUpdatedDay moves, so the
            // whole daily block runs again on the next pass.
            if (rebuildDBResources() < 0) {
                setStatus(ABNORMAL);
                return;
            }

            // image file expire
            if (mImageDownloader != null) {
                // A failed expiry is only logged; it does not stop the daily update or the DB
                // connection check.
                int n_res = expireImgFiles(mImgExpireDay);
                if (n_res < 0) {
                    Log.getLogx("sys").info("expire Image Files failed. E[{}]",
                            getErrMsg());
                } else if (n_res > 0) {
                    Log.getLogx("sys").info(
                            "success expire [{}]Image Files.",
                            String.valueOf(n_res));
                }
            }

            // Stamped only after the rebuild succeeds, so the daily block runs at most once per
            // calendar day after a success.
            mUpdatedDay = Timex.toFormat("yyyyMMdd");

            // prune retry entries older than one day
            if ("mms".equals(mModuleName)) {
                // The retry pruner runs only for the module named "mms"; 86400000 ms is 24 hours.
                ResourceManager.getRetryMgr(mModuleName).pruner(
                        86400000L);
            }
        }

        // clear image url cache
        if (mImageDownloader != null
                && mImageDownloader.clearHtUrlImg(mImgCacheCnt) == 0) {
            Log.getLogx("sys").info("Image Cache[size: {}] is expired.",
                    String.valueOf(mImgCacheCnt));
        }

        // Runs on every pass, not only once a day.
        doNormalService();

        // wait 2 seconds.
        Util.sleep(2 * 1000);

        // db connection check
        b_res = mDBLogic.checkConnection();
        // A lost connection ends this pass with status 888001, the same status as a failed
        // rebuild.
        if (!b_res) {
            setStatus(ABNORMAL);
            return;
        }

    } // end of doNormal().

    /**
     * Deletes image files dated imgExpireDay days ago.
     *
     */
    int expireImgFiles(final int imgExpireDay) {
        // The cutoff comes from the local calendar; for example, with imgExpireDay = 3 on 20240305
        // the files for 20240302 are deleted.
        Calendar nowDate = Calendar.getInstance();
        nowDate.add(Calendar.DATE, (0 - imgExpireDay));

        String year = Integer.toString(nowDate.get(Calendar.YEAR));
        // Calendar.MONTH starts at 0, so one is added to give 1..12.
        String month = Integer.toString(nowDate.get(Calendar.MONTH) + 1);
        String day = Integer.toString(nowDate.get(Calendar.DAY_OF_MONTH));

        // Zero padding keeps the key at eight digits, matching the yyyyMMdd format.
        if (month.length() == 1) {
            month = new StringBuilder("0").append(month).toString();
        }
        if (day.length() == 1) {
            day = new StringBuilder("0").append(day).toString();
        }

        String yyyyMMdd =
                new StringBuilder(String.valueOf(year)).append(month)
                        .append(day).toString();

        // Only files for this exact date are passed on; a day the carer skips is never passed
        // again.
        int n_res = mImageDownloader.deleteImageFiles(yyyyMMdd);
        if (n_res < 0) {
            // The downloader's message is copied so doNormal can log it through getErrMsg().
            setErrMsg(mImageDownloader.getErrMsg());
        }

        return n_res;

    } // end of expireImgFiles().

} // end of MMSCarer.
