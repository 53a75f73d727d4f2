/*
 * Creates the MMS module's workers and registers them with the StatexManager under the module
 * name. It makes one carer keyed by a 14-character timestamp. It makes one sender and one receiver
 * per session in mHtSession, each keyed by session id.
 */
package priralio.js.module.mms;

import java.util.Enumeration;

import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

import bririvio.util.Timex;

public class MMSFlint extends Flint {

	public MMSFlint(StatexManager statex_manager) {
		// Module type 1 is passed to Flint and later handed to every worker created here.
		super(1, statex_manager);
	}

	public void launchCarer() {
		MMSCarer carer = new MMSCarer(mModuleType);
		mStatexManager.put(StatexManager.CARER	+ "-" + Timex.toFormat14(), carer, mModuleName);
	}

	public int launchSender() {
		for (Enumeration<String> keys = mHtSession.keys(); keys
				.hasMoreElements();) {
			String key = keys.nextElement();

			SessionBean session = mHtSession.get(key);

			// Sessions lacking an id or password are skipped and get no sender; the receiver loop
			// applies the same check.
			if (session.getId() == null || session.getNPwd() == null) {
				continue;
			}

			MMSSender snd = new MMSSender(session, mModuleType);
			mStatexManager.put(
					StatexManager.SENDER + "-" + session.getId(), snd, mModuleName);
		}
		// Always returns 0, however many senders were registered.
		return 0;
	}

	public int launchReceiver() {
		for (Enumeration<String> keys = mHtSession.keys(); keys
				.hasMoreElements();) {
			String key = keys.nextElement();

			SessionBean session = mHtSession.get(key);

			if (session.getId() == null || session.getNPwd() == null) {
				continue;
			}

			MMSReceiver rcv = new MMSReceiver(session, mModuleType);
			mStatexManager
					.put(StatexManager.RECEIVER + "-" + session.getId(),
							rcv, mModuleName);
		}
		return 0;
	}
}
