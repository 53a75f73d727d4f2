package priralio.mms.api.imo;

import static priralio.mms.api.imo.LGUIMOMMSField.*;

import priralio.mms.api.MMSPacket;

/**
 * Report line of the old LGU+ MMS gateway: 0/1 bind, 4/5 report, 6/7 ping.
 */
public class LGUIMOMMSPacket extends MMSPacket
{
	public LGUIMOMMSPacket(String ip, int port)
	{
		super(ip, port);
		schema("0", Id, 20, Pwd, 64);
		schema("1", Result, 4);
		schema("4", MsgSeq, 20, Phone, 32, Result, 4, Telecom, 8, DoneDate, 14);
		schema("5", Result, 4);
		schema("6");
		schema("7", Result, 4);
	}

	public boolean BindReq(String id, String pwd)
	{
		return send("0", id, pwd);
	}

	public boolean ReportRes(String code)
	{
		return send("5", code);
	}

	public boolean Ping()
	{
		return send("6");
	}
}
