/*
 * Stand-in for one connection to the UrlPlus relay (see UrlPlusRelay): bind 2010/2011 with the
 * session key and ENCRYPT_COLUMS, submits 2030/2033 answered 2031/2034, links 2020/2021, and the
 * reports 2040-2350 pushed to the account's report line and acknowledged +1. The agent's send and
 * report lines bind alike; a line that submits or pings is a send line, and a bound line that never
 * does is a report line once a send line of the account is up.
 */
package stubs.urlplus;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import priralio.urlplus.api.UrlPlus;

import bririvio.net.packet.YPacket;
import bririvio.security.AES;
import bririvio.util.Timex;
import bririvio.util.Util;

public class UrlPlusLine implements Runnable
{
	final UrlPlusRelay mRelay;
	final YPacket<String> mNet;
	static final long DELIVERY_MILLIS = 1000;

	final AES mAes = new AES();
	String[] mEncColumns = new String[0];

	boolean mIsBound = false;
	volatile boolean mIsSendLine = false;
	HashMap<String, String> mInFlight = null;
	long mLastWrite = System.currentTimeMillis();

	public UrlPlusLine(UrlPlusRelay relay, Socket socket)
	{
		mRelay = relay;
		mNet = new YPacket<String>(socket);
		mNet.setReadBufferSize(UrlPlus.MAX_PACKET_SIZE);
		mNet.setSoTimeOut(1000);
	}

	public void run()
	{
		try
		{
			while (mNet.isConnected())
			{
				String type = mNet.waitMessage();
				if (!YPacket.NODATA.equals(type))
				{
					if (type.startsWith(YPacket.ERROR_PREFIX) || !handle(type))
						break;
				}
				if (mIsBound)
					serveReportLine();
			}
		}
		finally
		{
			synchronized (mRelay.mLines)
			{
				mRelay.mLines.remove(this);
			}
			if (mInFlight != null)
				mRelay.returnReport(mInFlight);
			mNet.close();
		}
	}

	boolean send(String type, Map<String, String> data)
	{
		mLastWrite = System.currentTimeMillis();
		return mNet.Send(type, data) > 0;
	}

	/** false closes the line */
	boolean handle(String type)
	{
		if (UrlPlus.T_REQ_BIND.equals(type))
			return bind();
		if (!mIsBound)
		{
			Util.llog("not bound. type=[{}]", type);
			return false;
		}
		if (UrlPlus.T_REQ_DLV.equals(type) || UrlPlus.T_REQ_DLV_HOST.equals(type))
		{
			mIsSendLine = true;
			return submit(UrlPlus.T_REQ_DLV.equals(type) ? UrlPlus.T_RES_DLV : UrlPlus.T_RES_DLV_HOST);
		}
		if (UrlPlus.T_REQ_LINK.equals(type))
		{
			mIsSendLine = true;
			HashMap<String, String> res = new HashMap<String, String>();
			res.put(UrlPlus.NUM, mNet.getString(UrlPlus.NUM));
			res.put(UrlPlus.TIME, UrlPlusRelay.now());
			return send(UrlPlus.T_RES_LINK, res);
		}
		if (UrlPlus.T_RES_LINK.equals(type))
			return true;
		if (mInFlight != null && String.valueOf(Util.atoi(mInFlight.get("TYPE")) + 1).equals(type))
		{
			Util.llog("REPORT ACK T=[{}] K=[{}] R=[{}]", type, mNet.getString(UrlPlus.CLI_KEY), mNet.getString(UrlPlus.RSLT));
			mInFlight = null;
			return true;
		}
		Util.llog("unexpected type=[{}]", type);
		return false;
	}

	boolean bind()
	{
		String id = mNet.getString(UrlPlus.CLI_ID);
		String skey = mNet.getString(UrlPlus.SESSION_KEY);
		HashMap<String, String> res = new HashMap<String, String>();
		if (skey != null && mRelay.isPassword(id, mNet.getString(UrlPlus.PASSWD)) && id.equals(mRelay.mIssuedKeys.remove(skey)))
		{
			mAes.setKey(skey);
			mEncColumns = Util.explode(mRelay.mEncColumns, ",");
			mIsBound = true;
			synchronized (mRelay.mLines)
			{
				mRelay.mLines.add(this);
			}
			res.put(UrlPlus.RSLT, UrlPlus.R_SUCCESS);
			res.put(UrlPlus.ENCRYPT_COLUMNS, mRelay.mEncColumns);
		}
		else
		{
			res.put(UrlPlus.RSLT, UrlPlus.R_FAIL);
			res.put(UrlPlus.DESC, "bind refused");
		}
		Util.llog("BIND U=[{}] R=[{}]", id, res.get(UrlPlus.RSLT));
		return send(UrlPlus.T_RES_BIND, res) && mIsBound;
	}

	/** Accepts a message that has a key and a receiver, hands out its mobile web link and queues its reports. */
	boolean submit(String ack_type)
	{
		HashMap<String, String> msg = new HashMap<String, String>(mNet.getElements());
		String fail = null;
		for (String column : mEncColumns)
		{
			String value = msg.get(column.trim());
			if (value != null)
			{
				value = mAes.decrypt(value);
				if (value == null)
					fail = "can't decrypt " + column.trim();
				msg.put(column.trim(), value);
			}
		}
		String key = msg.get(UrlPlus.CLI_KEY);
		String receiver = msg.get(UrlPlus.NO_RCV);
		if (fail == null && (key == null || key.length() == 0 || receiver == null || receiver.length() == 0))
			fail = "no " + UrlPlus.CLI_KEY + " or " + UrlPlus.NO_RCV;

		HashMap<String, String> res = new HashMap<String, String>();
		res.put(UrlPlus.CLI_KEY, key);
		if (fail != null)
		{
			res.put(UrlPlus.RSLT, UrlPlus.R_FAIL);
			res.put(UrlPlus.DESC, fail);
		}
		else
		{
			res.put(UrlPlus.RSLT, UrlPlus.R_SUCCESS);
			res.put(UrlPlus.MW_URL, mRelay.mWeb.add(msg));
			deliver(msg, receiver);
		}
		Util.llog("DLV K=[{}] TP=[{}] R=[{}] D=[{}] files=[{}]", key, msg.get(UrlPlus.SVC_TP), res.get(UrlPlus.RSLT),
				fail, String.valueOf(mNet.getFiles().size()));
		return send(ack_type, res);
	}

	/**
	 * A link message reaches mobile numbers (01 and 8 or 9 digits). When it can't and the message
	 * carries a replacement text (EXC_YN Y), the text goes through the SMS gateway, which reaches
	 * any number of 9 to 11 digits. Each delivery takes DELIVERY_MILLIS, after which it is reported.
	 */
	void deliver(Map<String, String> msg, String receiver)
	{
		long done = System.currentTimeMillis() + DELIVERY_MILLIS;
		boolean reached = receiver.matches("01\\d{8,9}");
		HashMap<String, String> rpt = new HashMap<String, String>();
		rpt.put(UrlPlus.RSLT, reached ? UrlPlus.R_SUCCESS : UrlPlus.R_FAIL);
		rpt.put(UrlPlus.TEL, mRelay.mTelco);
		rpt.put(UrlPlus.SENDDATE, UrlPlusRelay.now());
		rpt.put(UrlPlus.RSLTDATE, Timex.toFormat14(done));
		rpt.put("DUE", String.valueOf(done));
		mRelay.addReport(UrlPlus.T_REQ_RPTM, msg, rpt);

		String exc = msg.get(UrlPlus.EXC_MSG);
		if (!reached && "Y".equalsIgnoreCase(msg.get(UrlPlus.EXC_YN)) && exc != null && exc.length() > 0)
		{
			done += DELIVERY_MILLIS;
			rpt = new HashMap<String, String>(rpt);
			rpt.put(UrlPlus.RSLT, receiver.matches("\\d{9,11}") ? UrlPlus.R_SUCCESS : UrlPlus.R_FAIL);
			rpt.put(UrlPlus.SENDDATE, rpt.get(UrlPlus.RSLTDATE));
			rpt.put(UrlPlus.RSLTDATE, Timex.toFormat14(done));
			rpt.put("DUE", String.valueOf(done));
			mRelay.addReport(UrlPlus.T_REQ_RPTE, msg, rpt);
		}
	}

	/** On a report line: pushes the next report once the last one is acknowledged, and links when idle. */
	void serveReportLine()
	{
		if (mIsSendLine || !mRelay.hasSendLine(this))
			return;
		if (mInFlight == null)
		{
			mInFlight = mRelay.takeReport();
			if (mInFlight != null)
			{
				HashMap<String, String> data = new HashMap<String, String>(mInFlight);
				data.remove("TYPE");
				data.remove("DUE");
				Util.llog("REPORT T=[{}] K=[{}] R=[{}]", mInFlight.get("TYPE"), data.get(UrlPlus.CLI_KEY), data.get(UrlPlus.RSLT));
				send(mInFlight.get("TYPE"), data);
				return;
			}
		}
		if (System.currentTimeMillis() - mLastWrite > mRelay.mLinkMillis)
		{
			HashMap<String, String> data = new HashMap<String, String>();
			data.put(UrlPlus.NUM, String.valueOf(System.currentTimeMillis()));
			data.put(UrlPlus.TIME, UrlPlusRelay.now());
			send(UrlPlus.T_REQ_LINK, data);
		}
	}
}
