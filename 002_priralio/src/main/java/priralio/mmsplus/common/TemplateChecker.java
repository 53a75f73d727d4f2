package priralio.mmsplus.common;

import java.util.HashMap;
import java.util.List;

import priralio.common.db.DBLogic;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.mmsplus.api.MMSPlus;
import priralio.mmsplus.api.MMSPlusField;
import priralio.mmsplus.api.MMSPlusM;
import priralio.mmsplus.api.MMSPlusPacket;

import bririvio.log.Logx;

/**
 * Finds the key the relay gave a message template: from the keys already seen by this agent,
 * else from the template table. A template that has no key yet is registered with the relay
 * (102, answered by 103) on the sender's connection, and its key is written back to the table.
 */
public class TemplateChecker
{
	SessionBean mSession = null;
	MMSPlusPacket mNet = null;
	DBLogic mDBLogic = null;
	Logx mLogModule = null;
	/**
	 * Every read and write here locks on the map itself.
	 */
	HashMap<String, String> mHtTemplateKey = null;

	public TemplateChecker(SessionBean session, int module_type, MMSPlusPacket net, DBLogic db)
	{
		mSession = session;
		mNet = net;
		mDBLogic = db;
		String module_name = ModuleDef.convertTypeToName(module_type);
		mLogModule = Log.getLogx(module_name);
		mHtTemplateKey = ResourceManager.getTemplateKey("template", module_name);
	}

	/**
	 * RESULT is "-2" when the template table has no such template or the relay refuses it, "-1"
	 * when the lookup or the registration could not be done (DB or link failure), else "0" with
	 * the key under GW_REG_KEY.
	 */
	public HashMap<String, String> getTemplateKey(String template_id)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		// Starts as "-1" so every early return that sets no other code reports a failure.
		result.put("RESULT", "-1");

		String key = null;
		// The lock covers only the map access. The DB query and the relay registration run
		// unlocked.
		synchronized (mHtTemplateKey)
		{
			key = mHtTemplateKey.get(template_id);
		}

		if (key == null)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(MMSPlus.TEMPLATE_ID, template_id);

			List<HashMap<String, String>> list = mDBLogic.select("select_template", params);
			// A null list means the query failed (-1). An empty list means the table has no such
			// template (-2).
			if (list == null)
			{
				Log.getLogx("sys").error("[E-1003]can't select template. TK=[{}] err=[{}]", template_id, mDBLogic.getErrMsg());
				return result;
			}
			if (list.size() == 0)
			{
				result.put("RESULT", "-2");
				return result;
			}

			key = list.get(0).get(MMSPlus.GW_REG_KEY);
			// A null or empty stored key both count as not registered yet.
			if (key == null || key.length() == 0)
			{
				key = register(list.get(0), params);
				// null from register is a link or DB failure (-1); "" is a refusal by the relay
				// (-2).
				if (key == null) return result;
				if (key.length() == 0)
				{
					result.put("RESULT", "-2");
					return result;
				}
			}

			// Only a non-empty key is cached, so a failed or refused template is looked up again
			// on the next call.
			synchronized (mHtTemplateKey)
			{
				mHtTemplateKey.put(template_id, key);
			}
		}

		result.put("RESULT", "0");
		result.put(MMSPlus.GW_REG_KEY, key);
		return result;
	}

	/**
	 * Sends the template with its file and stores the key of the answer in the template table.
	 * Returns the key, "" when the relay refuses the template, or null on a link or DB failure.
	 */
	String register(HashMap<String, String> template, HashMap<String, String> params)
	{
		String template_id = params.get(MMSPlus.TEMPLATE_ID);

		HashMap<String, String> data = new HashMap<String, String>();
		data.put(MMSPlusField.template_id, template_id);
		data.put(MMSPlusField.template_type, template.get(MMSPlus.TEMPLATE_TYPE));
		data.put(MMSPlusField.page_cnt, template.get(MMSPlus.PAGE_CNT));
		data.put(MMSPlus.TEMPLATE_PATH, template.get(MMSPlus.TEMPLATE_PATH));

		if (!mNet.sendTemplate(data))
		{
			Log.getLogx("sys").error("[E-2003]can't send template. TK=[{}] err=[{}]", template_id, mNet.getErrMsg());
			return null;
		}

		// The next message on this connection must be the template ack; any other type is treated
		// as a link failure.
		String s_res = mNet.waitMessage();
		if (!MMSPlusM.TEMPLATE_ACK.equals(s_res))
		{
			Log.getLogx("sys").error("[E-2002]can't recv template ack. TK=[{}] s_res=[{}] err=[{}]", template_id, s_res, mNet.getErrMsg());
			return null;
		}

		// Read from the ack just received; a code other than T_SUCCESS is a refusal, not a
		// failure.
		int code = mNet.getInt(MMSPlusField.result);
		if (code != MMSPlusM.T_SUCCESS)
		{
			mLogModule.warn("template refused. TK=[{}] R=[{}] D=[{}]", template_id, code + "", mNet.getString(MMSPlusField.description));
			return "";
		}

		String key = mNet.getString(MMSPlusField.template_key);
		// params is reused so update_template_key gets both TEMPLATE_ID and the new key.
		params.put(MMSPlus.GW_REG_KEY, key);
		// A negative count is a failure. The key is then not returned, so it is not cached either.
		if (mDBLogic.update("update_template_key", params) < 0)
		{
			Log.getLogx("sys").error("[E-1003]can't update template key. TK=[{}] err=[{}]", template_id, mDBLogic.getErrMsg());
			return null;
		}

		mLogModule.info("TEMPLATE U=[{}] TK=[{}] KEY=[{}]", mSession.getId(), template_id, key);
		return key;
	}
}
