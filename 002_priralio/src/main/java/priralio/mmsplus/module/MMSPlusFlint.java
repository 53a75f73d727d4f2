package priralio.mmsplus.module;

import java.util.Enumeration;

import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

/**
 * Creates one MMSPlusSender and one MMSPlusReceiver per session of session.xml that has an id
 * and a password, and registers each with the StatexManager, which starts it.
 */
public class MMSPlusFlint extends Flint
{
	public MMSPlusFlint(int module_type, StatexManager statex_manager)
	{
		super(module_type, statex_manager);
	}

	public int launchSender()
	{
		// Session keys come in hash order, so sender start order is not fixed.
		Enumeration<String> keys = mHtSession.keys();
		while (keys.hasMoreElements())
		{
			SessionBean session = mHtSession.get(keys.nextElement());
			// A session missing either its id or its password is skipped without a log line.
			if (session.getId() == null || session.getNPwd() == null) continue;

			mStatexManager.put(StatexManager.SENDER + "-" + session.getId(),
					new MMSPlusSender(session, mModuleType), mModuleName);
		}
		// Always 0, so the caller's check for a negative result never stops the service.
		return 0;
	}

	public int launchReceiver()
	{
		Enumeration<String> keys = mHtSession.keys();
		while (keys.hasMoreElements())
		{
			SessionBean session = mHtSession.get(keys.nextElement());
			if (session.getId() == null || session.getNPwd() == null) continue;

			// Registered under RECEIVER-id, which sits beside the sender's SENDER-id.
			mStatexManager.put(StatexManager.RECEIVER + "-" + session.getId(),
					new MMSPlusReceiver(session, mModuleType), mModuleName);
		}
		return 0;
	}
}
