/*
 * Creates one sender or one receiver worker for each usable session in the inherited session table
 * and registers it with the state manager under the module name. Sessions with a null id or
 * password are skipped. launchSender and launchReceiver walk the same table independently and both
 * always return 0.
 */
package priralio.js.module.sms;

import java.util.Enumeration;

import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

public class SMSFlint extends Flint
{
    public SMSFlint( StatexManager p_instStatex )
    {
        super( 0 , p_instStatex);
    }

    public int launchSender()
    {
        Enumeration<String> htkeys = mHtSession.keys();

        while ( htkeys.hasMoreElements() )
        {
            String key = htkeys.nextElement();
            SessionBean session = mHtSession.get(key);
            // skip sessions without id or password
            if ( session.getId() == null || session.getNPwd() == null )
                continue;

            SMSSender newInstSender = new SMSSender(session, mModuleType);
            // The key joins a role prefix to the session id, so the sender and the receiver of one
            // session get different keys.
            mStatexManager.put( StatexManager.SENDER + "-" + session.getId(),
                    newInstSender, mModuleName );
        }

        return 0;
    }    
    
    public int launchReceiver()
    {
        Enumeration<String> htkeys = mHtSession.keys();

        while ( htkeys.hasMoreElements() )
        {
            String key = htkeys.nextElement();
            SessionBean session = mHtSession.get(key);
            // skip sessions without id or password
            if ( session.getId() == null || session.getNPwd() == null )
                continue;
            SMSReceiver newInstReceiver = new SMSReceiver(session, mModuleType);
            mStatexManager.put( StatexManager.RECEIVER + "-" + session.getId(),
                    newInstReceiver, mModuleName );
        }

        return 0;
    }
}
