/*
 * Builds and sends the ARREO MMS relay messages over an MMSPacket line. Each constructor registers
 * the field layouts of the eight message ids. The request and response methods then pass their
 * values to send in layout order. SubmitReq instead encodes the fixed part itself, appends the
 * attachments after it and sends the whole body.
 */
package priralio.mms.api.arreo;

import static priralio.mms.api.arreo.ARREOMMSField.*;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import priralio.mms.api.MMSPacket;
import priralio.mms.api.element.Attach;

/**
 * ARREO MMS relay protocol: one line per id carries 30/31 bind, 10/11 submit, 20/21 report and
 * 40/41 ping. A submit is followed by FileCnt attachments (see MMSPacket.writeAttachments).
 */
public class ARREOMMSPacket extends MMSPacket
{
	public ARREOMMSPacket(String ip, int port)
	{
		super(ip, port);
		// Both constructors must register, so that send and encode find a layout for every id.
		register();
	}

	public ARREOMMSPacket(Socket socket)
	{
		super(socket);
		register();
	}

	void register()
	{
		// Each id is followed by title and byte-width pairs, and values given to send fill them in
		// order; for example, 30 puts id, pwd and user_id into 20, 64 and 20 bytes.
		schema("30", Id, 20, Pwd, 64, UserID, 20);
		schema("31", Code, 4);
		schema("10", MsgSeq, 20, Phone, 32, Callback, 32, Subject, 120, TextType, 1, Msg, 4000, FileCnt, 4);
		schema("11", MsgSeq, 20, Code, 4);
		schema("20", MsgSeq, 20, Code, 4, Phone, 32, SentDate, 14, DoneDate, 14, Telecom, 8);
		schema("21", MsgSeq, 20, Code, 4);
		schema("40", Id, 20, Pwd, 64);
		schema("41", Code, 4);
	}

	public boolean BindReq(String id, String pwd, String user_id)
	{
		return send("30", id, pwd, user_id);
	}

	public boolean BindRes(String code)
	{
		return send("31", code);
	}

	public int SubmitReq(String msg_key, String phone, String callback, String subject, String text_type, String msg, ArrayList<Attach> attach_list)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FileCnt is the size of attach_list as text, so an empty list sends 0.
		byte[] fixed = encode("10", msg_key, phone, callback, subject, text_type, msg, String.valueOf(attach_list.size()));
		out.write(fixed, 0, fixed.length);
		byte[] body = writeAttachments(out, attach_list);
		// Returns 0 only when writeAttachments gave a body and sending it as id 10 succeeded;
		// otherwise it returns -1.
		return body != null && send("10", body) ? 0 : -1;
	}

	public boolean SubmitRes(String msg_seq, String code)
	{
		return send("11", msg_seq, code);
	}

	public boolean ReportReq(String msg_seq, String code, String phone, String sent_date, String done_date, String telecom)
	{
		return send("20", msg_seq, code, phone, sent_date, done_date, telecom);
	}

	public boolean ReportRes(String msg_seq, String code)
	{
		return send("21", msg_seq, code);
	}

	public boolean Ping(String id, String pwd)
	{
		return send("40", id, pwd);
	}

	public boolean Pong(String code)
	{
		return send("41", code);
	}
}
