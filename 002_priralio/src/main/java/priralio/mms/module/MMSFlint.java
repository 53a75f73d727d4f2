/*
 * Starts the MMS module's worker threads and hands each one to the StatexManager under a string
 * key built from a StatexManager constant. Senders and receivers are created by reflection, one
 * per session that has an id and a password, with the class taken either from the module name plus
 * the session class id or, in extended mode, from the EXTEND_CLASS map. The old-gateway receiver,
 * the MO listener and the queue reducers are built directly from ConfigInfo values.
 * MMSWatchDogThread calls these same launch methods again when their bits are set in its thread
 * type mask, so each may run more than once in a process. The int-returning launchers return 0
 * when done, and only launchSender and launchReceiver can return -1.
 */
package priralio.mms.module;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Flint;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.mms.vendor.MMSARREOSender;
import priralio.mms.vendor.MMSLGUReceiver;
import priralio.mms.vendor.MMSLGUReceiverForOldGW;
import priralio.mms.vendor.MMSLGUSender;
import priralio.mms.vendor.MMSSKNReceiver;
import priralio.mms.vendor.MMSSKNSender;
import priralio.mms.vendor.MMSXroshotSender;
import priralio.mmsmo.module.Listener;
import priralio.mmsmo.module.QueReducer;

import bririvio.util.Timex;

/**
 * Launches the MMS module threads and registers them with the StatexManager.
 */
public class MMSFlint extends Flint {

    /**
     * default constructor.
     */
    public MMSFlint(int module_type, final StatexManager statex_manager) {
        super(module_type, statex_manager);
    }

    /**
     * carer thread를 기동한다.
     */
    @Override
    public void launchCarer() {
        /* MMS Carer init */
        MMSCarer carer = new MMSCarer(mModuleType);

        // thread-controller 등록
        mStatexManager.put(
                new StringBuilder(String.valueOf(StatexManager.CARER))
                        .append("-")
                        .append(Timex.toFormat14()).toString(),
                carer,
                mModuleName);
    } // end of launchCarer().

    /**
     * 사업자별 sender를 session 수 만큼 기동한다.
     * @return session 수에 따른 sender 인스턴스 생성 및 기동결과
     *          <pre>
     *           - 0 : 실행이 완료되었음
     *           - -1 : 실행중 에러가 발생하였음
     *          </pre>
     */
    public int launchSender() {
        // sessionBean의 개수만큼 생성(Sender)한다.
        for (Enumeration<String> keys = mHtSession.keys();
                keys.hasMoreElements();) {
            String key = keys.nextElement();
            SessionBean session = mHtSession.get(key);
            // Sessions lacking an id or a password are skipped without logging, so no sender is
            // launched for them.
            if (session.getId() != null && session.getNPwd() != null) {
                Sender snd = null;

                // The module type is boxed into an Integer here; reflective newInstance unboxes it
                // again for an int parameter, and any mismatch with the constructor's parameter
                // types throws and lands in the catch below.
                Object[] args = {session, mModuleType};
                try {
                    String class_id = session.getClassId();

                    StringBuilder builder = new StringBuilder();
                    // The class name is built from the module name and the session class id, for
                    // example "priralio.mms.vendor.MMSLGUSender" for module mms and class id LGU.
                    builder.append("priralio.").append(mModuleName.toLowerCase());
                    builder.append(".vendor.");
                    builder.append(mModuleName.toUpperCase());
                    builder.append(class_id);
                    builder.append("Sender");

                    String class_name = builder.toString();

                    // using "EXTEND_CLASS" //
                    if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {//== Extended MODE ==//
                        // In extended mode the built name is discarded and the buffer is reused as
                        // a lookup key: for module "mms" it becomes "MMSSENDER", and the class
                        // that key maps to is used for every session, whatever its class id.
                        builder.setLength(0);
                        builder.append(mModuleName.toUpperCase());
                        builder.append("Sender".toUpperCase());

                        class_name =
                                ConfigInfo.EXTEND_CLASS.get(builder.toString());

                        // A missing mapping ends the whole launch with -1, leaving senders for
                        // sessions already enumerated registered and the remaining sessions
                        // unlaunched.
                        if (class_name == null) {
                            Log.getLogx("sys").error(
                                    "[MM-3002]can't load extend_class.");
                            return -1;
                        }
                    }

                    Constructor constructor = getConstructor(class_name);
                    // A null constructor skips only this session; the loop goes on with the next
                    // one.
                    if (constructor == null) {
                        continue;
                    }

                    // Extended mode casts only to the base Sender type, while default mode accepts
                    // just the four class ids below; an instance that does not match its cast
                    // throws ClassCastException, which the catch turns into -1.
                    if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {//== Extended MODE ==//
                        snd = (Sender) constructor.newInstance(args);
                        // 기존사업자만 존재함
                    } else if ("LGU".equals(class_id)) {
                        snd = (MMSLGUSender) constructor.newInstance(args);
                    } else if ("SKN".equals(class_id)) {
                        snd = (MMSSKNSender) constructor.newInstance(args);
                    } else if ("Xroshot".equals(class_id)) {
                        snd = (MMSXroshotSender) constructor.newInstance(args);
                    } else if ("ARREO".equals(class_id)) {
                        snd = (MMSARREOSender) constructor.newInstance(args);
                    } else {
                        // Any other class id gets no sender, even when a constructor for it was
                        // found above.
                        continue;
                    }
                } catch (Exception e) {
                    // Any exception from reflection or a cast stops the loop and returns -1 for
                    // the whole call.
                    Log.getLogx("sys").error(
                            "[MM-4001]can't load receiver. err=[{}]"
                                    + " session=[{}]", e, session);
                    return -1;
                }

                // The key is the SENDER constant, a dash and the session id, so it stays the same
                // across relaunches of the same session, unlike the timestamped keys used for the
                // carer and the listener.
                mStatexManager.put(
                        new StringBuilder(
                                String.valueOf(StatexManager.SENDER))
                                .append("-")
                                .append(session.getId()).toString(),
                        snd,
                        mModuleName);
            }
        }

        // 0 is returned even when every session was skipped and no sender was registered.
        return 0;
    } // end of launchSender().

    /**
     * 사업자별 receiver를 session 수 만큼 기동한다.
     * @return session 수에 따른 receiver 인스턴스 생성 및 기동결과
     *          <pre>
     *           - 0 : 실행이 완료되었음.
     *           - -1 : 실행중 에러가 발생하였음
     *          </pre>
     */
    public int launchReceiver() {
        // sessionBean의 개수만큼 생성(Receiver)한다.
        for (Enumeration<String> keys = mHtSession.keys();
                keys.hasMoreElements();) {
            String key = keys.nextElement();
            SessionBean session = mHtSession.get(key);
            // Same filter as in launchSender: a session needs both an id and a password to get a
            // receiver.
            if (session.getId() != null && session.getNPwd() != null) {
                Receiver rcv = null;

                Object[] args = {session, mModuleType};
                try {
                    // The class id feeds the built class name and, in default mode, picks which
                    // cast is applied below.
                    String class_id = session.getClassId();

                    StringBuilder builder = new StringBuilder();
                    builder.append("priralio.").append(mModuleName.toLowerCase());
                    builder.append(".vendor.");
                    builder.append(mModuleName.toUpperCase());
                    builder.append(class_id);
                    builder.append("Receiver");

                    String class_name = builder.toString();

                    // 확장형 RECEIVER class 로딩
                    if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {//== Extended MODE ==//
                        // Extended-mode lookup key for receivers, for example "MMSRECEIVER" for
                        // module "mms"; one mapped class then serves all sessions.
                        builder.setLength(0);
                        builder.append(mModuleName.toUpperCase());
                        builder.append("Receiver".toUpperCase());

                        class_name =
                                ConfigInfo.EXTEND_CLASS.get(builder.toString());

                        if (class_name == null) {
                            Log.getLogx("sys").error(
                                    "[MM-3002]can't load extend_class.");
                            return -1;
                        }
                    }

                    Constructor constructor = getConstructor(class_name);
                    if (constructor == null) {
                        continue;
                    }

                    // In default mode only LGU and SKN sessions get receivers; Xroshot and ARREO
                    // sessions, which do get senders, reach the else branch and are skipped here.
                    if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {//== Extended MODE ==//
                        rcv = (Receiver) constructor.newInstance(args);
                    } else if ("LGU".equals(class_id)) {
                        rcv = (MMSLGUReceiver) constructor.newInstance(args);
                    } else if ("SKN".equals(class_id)) {
                        rcv = (MMSSKNReceiver) constructor.newInstance(args);
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    Log.getLogx("sys").error(
                            "[MM-4001]can't load receiver. err=[{}]"
                                    + " session=[{}]", e, session);
                    return -1;
                }

                // Registered under the RECEIVER constant, a dash and the session id, matching the
                // sender key scheme.
                mStatexManager.put(
                        new StringBuilder(
                                String.valueOf(StatexManager.RECEIVER))
                                .append("-")
                                .append(session.getId()).toString(),
                        rcv,
                        mModuleName);
            }
        }

        return 0;
    } // end of launchReceiver().

    /**
     * 이관전사업자의 receiver를 기동한다.
     * @return 이관전사업자 receiver 인스턴스 생성 및 기동결과
     *          <pre>
     *           - 0 : 실행이 완료되었음
     *          </pre>
     */
    public int launchOldGW() {

        // The end date is read with the pattern yyyyMMdd, and the old-gateway receiver starts only
        // while the current time is earlier than the millisecond value Timex returns for it; after
        // that this method launches nothing.
        String end_date = ConfigInfo.MMS_IMMIGRATION_ENDDATE;
        long millis = Timex.toMillis(end_date, "yyyyMMdd");

        // 이관적용기간이면 가동한다.
        if (System.currentTimeMillis() < millis) {
            // dummy session생성
            SessionBean session = new SessionBean();
            // This session is built from config, not from mHtSession, and registers under
            // RECEIVER_OLDGW, the key the watchdog relaunches launchOldGW for.
            session.setIp(ConfigInfo.MMS_IMMIGRATION_GW_IP);
            // Only address and credentials are filled in; no class id is set, because the receiver
            // class is named directly rather than loaded by reflection.
            session.setPort(ConfigInfo.MMS_IMMIGRATION_GW_PORT);
            session.setId(ConfigInfo.MMS_IMMIGRATION_GW_USER);
            session.setNPwd(ConfigInfo.MMS_IMMIGRATION_GW_PWD);

            MMSLGUReceiverForOldGW receiver_old_gw =
                    new MMSLGUReceiverForOldGW(session, mModuleType);
            // The key is the RECEIVER_OLDGW constant alone, with no dash or suffix.
            mStatexManager.put(
                    new StringBuilder(
                            String.valueOf(StatexManager.RECEIVER_OLDGW))
                            .toString(),
                    receiver_old_gw,
                    mModuleName);
        }

        // 0 comes back whether or not the receiver was started.
        return 0;
    } // end of launchOldGW().

    /**
     * MO service 용 listener를 기동한다.
     * @return MO listener 기동결과
     *          <pre>
     *           - 0 : 실행이 완료되었음
     *          </pre>
     */
    public int launchListener() {
        // Listener thread 생성 및 기동
        Listener listener = new Listener(ConfigInfo.MMSMO_PORT);
        // StatexManager keeps the listener under the bare MMSMO_LISTENER key, whatever the suffix.
        mStatexManager.put(
                new StringBuilder(String.valueOf(StatexManager.MMSMO_LISTENER))
                        .append("-")
                        .append(Timex.toFormat14())
                        .toString(),
                listener,
                mModuleName);

        // A new Listener on MMSMO_PORT is created on every call; nothing here checks whether an
        // earlier one is still running.
        return 0;
    } // end of launchListener().

    /**
     * QueReducer 들을 기동한다.
     * @return QueReducer들의 기동결과
     *          <pre>
     *           - 0 : 실행이 완료되었음
     *           </pre>
     */
    public int launchQueReducer() {
        String key = "";
        // The reducer count comes straight from config; zero or a negative value launches no
        // reducer and still returns 0.
        int reducer_num = ConfigInfo.MMSMO_QUE_REDUCER_NUM;

        for (int i = 0; i < reducer_num; i++) {
            // Concatenating the StringBuilder with "" just yields the index as text, so with a
            // count of 3 the reducers are given the keys "0", "1" and "2".
            key = new StringBuilder(String.valueOf(i)) + "";
            QueReducer reducer = new QueReducer(key);
            // The key joins the MMSMO_QUE_REDUCER constant, the index, a dash and the
            // Timex.toFormat14 time string, so reducer 1 gets the constant followed by "1-" and
            // the current time.
            mStatexManager.put(
                    new StringBuilder(
                            String.valueOf(StatexManager.MMSMO_QUE_REDUCER))
                            .append(key)
                            .append("-")
                            .append(Timex.toFormat14())
                            .toString(),
                    reducer,
                    mModuleName);
        }

        return 0;
    } // end of launchQueReducer().

}
