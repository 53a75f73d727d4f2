/*
 * Creates one sender client per usable session and registers each with the shared StatexManager.
 * Each client is either the default SRClient or a class named in the configuration.
 */
package priralio.phoneinfo.module;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

public class PIFlint extends Flint
{
	public PIFlint(int module_type, StatexManager statex_manager)
	{
		super(module_type, statex_manager);
	}
	
	public int launchSRClient()
	{
		// Sessions without an id or an NPwd are skipped silently. The first construction error
		// returns -1 and leaves senders that were already registered in place.
		Enumeration en = mHtSession.keys();
		while (en.hasMoreElements())
		{
			String key = (String)en.nextElement(); 
			SessionBean session = mHtSession.get(key);
			if(session.getId() != null && session.getNPwd() != null)
			{
				SRClient sr_client = null;
				Object[] args = {session, mModuleType};
				try 
				{
					// The key is the upper-cased module name followed by SENDER; for example, a
					// module name of pi gives PISENDER. The named class must have a constructor
					// that accepts the session and the module type.
					String extend_class = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase() + "Sender".toUpperCase());
					if(extend_class != null)
					{
						Constructor constructor = getConstructor(extend_class);
						sr_client = (SRClient)constructor.newInstance(args);	
					}
					else
					{
						// no extend class is configured, use the default sender.
						sr_client = new SRClient(session);
					}
				}
				catch (Exception e)
				{
					Log.getLogx("sys").error("[E-4001]can't load sender. err=[{}] session=[{}]",e,session);
					return -1;
				}
			
				// Only reached when loading succeeded, so sr_client is not null here.
				mStatexManager.put(StatexManager.SENDER+"-"+session.getId(), sr_client, mModuleName);
			}
		}
		
		// Also returned when there are no sessions at all.
		return 0;
	}
}
