package priralio.urlplus.module;

import java.util.Enumeration;

import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

/**
 * Creates one UrlPlusSender and one UrlPlusReceiver per configured URLPLUS session and registers
 * them with the StatexManager.
 */
public class UrlPlusFlint extends Flint
{
	public UrlPlusFlint(int module_type, StatexManager statex_manager)
	{
		super(module_type, statex_manager);
	}

	/**
	 * Registers a sender for every session that has both id and password.
	 */
	public int launchSender()
	{
		// Sessions are walked in hash-key order, so start order is not fixed.
		Enumeration<String> keys = mHtSession.keys();
		while (keys.hasMoreElements())
		{
			SessionBean session = mHtSession.get(keys.nextElement());
			// Both id and password are required; a session lacking either gets no sender and no
			// log line.
			if (session.getId() == null || session.getNPwd() == null)
				continue;

			// The registry key is SENDER-id. Receivers use RECEIVER-id, so both modules of one
			// session coexist.
			mStatexManager.put(StatexManager.SENDER + "-" + session.getId(),
					new UrlPlusSender(session, mModuleType), mModuleName);
		}
		// Always 0, so the caller's check for a negative result never stops the service.
		return 0;
	}

	/**
	 * Same walk as launchSender, registering receivers.
	 */
	public int launchReceiver()
	{
		Enumeration<String> keys = mHtSession.keys();
		while (keys.hasMoreElements())
		{
			SessionBean session = mHtSession.get(keys.nextElement());
			if (session.getId() == null || session.getNPwd() == null)
				continue;

			mStatexManager.put(StatexManager.RECEIVER + "-" + session.getId(),
					new UrlPlusReceiver(session, mModuleType), mModuleName);
		}
		return 0;
	}
}
