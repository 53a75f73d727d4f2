/*
 * Creates SMS sender and receiver modules, one per configured session, and registers them in the
 * shared StatexManager. Both launchers walk the inherited mHtSession table and skip sessions
 * without id or NPwd. For each remaining session they build a vendor class name from the module
 * name and class id (or read one from EXTEND_CLASS), instantiate it through getConstructor, and
 * register it under SENDER- or RECEIVER- plus the session id. They return -1 on the first load
 * error and 0 otherwise; modules registered before an error stay registered.
 */
package priralio.sms.module;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Flint;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.sms.vendor.SMSLGUReceiver;
import priralio.sms.vendor.SMSLGUSender;
import priralio.sms.vendor.SMSSKNReceiver;
import priralio.sms.vendor.SMSSKNSender;
import priralio.sms.vendor.SMSXroshotSender;

public class SMSFlint extends Flint
{
    public SMSFlint(int module_type, StatexManager statex_manager)
    {
        super(module_type,statex_manager);
    }
    
    public int launchSender()
    {
    	Enumeration<String> keys = mHtSession.keys();
    	String      key;
    	SessionBean session;
    	Sender      snd;
    	
    	while(keys.hasMoreElements())
    	{
            key     = keys.nextElement();
            session = mHtSession.get(key);
            if (session.getId() == null || session.getNPwd() == null) continue;
            
            snd     = null;
            try
            {
                // Constructor arguments in order: the session, then the module type boxed as an
                // Integer.
                Object[] arguments = { session, mModuleType }; 
                
                String class_id    = session.getClassId();
                // By default the class name is built from the module name and the session class
                // id, in the form priralio.<module>.vendor.<MODULE><classId>Sender.
                String class_name = "priralio." +  mModuleName.toLowerCase() + ".vendor." + mModuleName.toUpperCase() + class_id + "Sender";
                if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS == true) {
                    // In extend mode one configured class serves every session, keyed by the
                    // upper-cased module name plus SENDER, e.g. SMSSENDER when the module name is
                    // sms.
                    class_name = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase()+ "Sender".toUpperCase());
                    if (class_name == null) {
                        Log.getLogx("sys").error("[SM-3002]can't load extend_class.", new Object[0]);
                        return -1;
                    }
                }
	                
	            Constructor constructor = getConstructor(class_name);
                // A class without a usable constructor is skipped and not counted as an error.
                if (constructor == null) continue;
	            
	            // Outside extend mode only the three built-in class ids are instantiated; any
	            // other id is skipped even when its class loaded.
	            if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS == true) {
                    snd = (Sender)constructor.newInstance(arguments);
	            } else if ("LGU".equals(class_id)){
                    snd  = (SMSLGUSender)constructor.newInstance(arguments);
	    	    } else if ("SKN".equals(class_id)){
                    snd  = (SMSSKNSender)constructor.newInstance(arguments);
                } else if ("Xroshot".equals(class_id)) {
                    snd  =(SMSXroshotSender)constructor.newInstance(arguments);
	            } else {
	                continue;
	            }
                
            } catch(Exception e){
            	Log.getLogx("sys").error("[SM-4001]can't load sender. err=[{}] session=[{}]", new Object[]{e, session});
                return -1;
            }
            mStatexManager.put(StatexManager.SENDER+ "-" + session.getId(), snd, mModuleName);
    	}
    	
        return 0;
    }

	/**
	 * Same flow as launchSender with a Receiver suffix; only two built-in class ids are accepted
	 * here.
	 */
	public int launchReceiver()
	{
    	Enumeration<String> keys = mHtSession.keys();
    	String      key;
    	SessionBean session;
    	Receiver    rcv;
    	
    	while(keys.hasMoreElements())
    	{
            key         = keys.nextElement();
            session     = mHtSession.get(key);
            if (session.getId() == null || session.getNPwd() == null) continue;
            
            rcv      = null;
            try
            {
                Object[] arguments  = { session, mModuleType }; 
                
                String class_id    = session.getClassId();
                String class_name = "priralio." +  mModuleName.toLowerCase() + ".vendor." + mModuleName.toUpperCase() + class_id + "Receiver";
                if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS == true) {
                    // For example, SMSRECEIVER when the module name is sms.
                    class_name = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase()+ "Receiver".toUpperCase());
                    if (class_name == null) {
                        Log.getLogx("sys").error("[SM-3002]can't load extend_class.", new Object[0]);
                        return -1;
                    }
                }
	                
	            Constructor constructor = getConstructor(class_name);
                if (constructor == null) continue;
	            
	            if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS == true) {
                    rcv  = (Receiver)constructor.newInstance(arguments);
                } else if ("LGU".equals(class_id)) {
                    rcv  = (SMSLGUReceiver) constructor.newInstance(arguments);
                } else  if ("SKN".equals(class_id)){
                    rcv  = (SMSSKNReceiver) constructor.newInstance(arguments);
	            } else {
	                continue;
	            }
                
            } catch(Exception e){
                Log.getLogx("sys").error("[SM-4001]can't load receiver. err=[{}] session=[{}]", new Object[]{e, session});
                return -1;
            }
            // Registered under RECEIVER, "-" and the session id, as senders are under SENDER.
            mStatexManager.put(StatexManager.RECEIVER + "-" + session.getId(), rcv, mModuleName);
    	}
    	
        return 0;
    }
}
