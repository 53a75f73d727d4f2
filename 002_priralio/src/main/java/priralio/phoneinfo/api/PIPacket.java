package priralio.phoneinfo.api;

import java.net.Socket;

import bririvio.net.spec.YNSSchema;
import bririvio.net.spec.YNSSchemaMaker;
import bririvio.net.spec.YNetSpec1210;

/**
 * Phone info (PI) packet: an 8-byte header (TYPE and body LEN, both 4-byte ints) and a fixed body
 * per type. RESULT and SN are 4-byte ints, every other field is NUL-padded text.
 * Types: 0 bind, 1 bind ack, 2 deliver, 3 deliver ack, 4 and 6 report, 7 report ack, 100 link.
 */
public class PIPacket extends YNetSpec1210
{
	/**
	 * Must equal the two 4-byte header fields (TYPE + LEN) registered below.
	 */
	static final int HEADER_LEN = 8;

	/** client side: connects with makeSocket */
	public PIPacket(String ip, int port)
	{
		super(ip, port);
		registerSchemas();
	}

	/** server side: wraps an accepted socket */
	public PIPacket(Socket socket)
	{
		super(socket);
		registerSchemas();
	}

	void registerSchemas()
	{
		YNSSchemaMaker maker = new YNSSchemaMaker();
		maker.add("TYPE", 4, "INT", "");
		maker.add("LEN", 4, "INT", "");
		YNSSchema header = maker.getYNSSchema();
		// Indexes into the header fields: 0 is TYPE, 1 is LEN.
		header.setIndexOfHeaderType(0);
		header.setIndexOfBodyLen(1);
		registerHeader(header);

		// Types 4 and 6 share this layout: 4+20+12+20+4+20+1+1 = 82 bytes.
		String report = PIField.RESULT + " " + PIField.TEL + " " + PIField.SIZE + " " + PIField.DSTADDR + " "
				+ PIField.SN + " " + PIField.MODEL + " " + PIField.MMS_YN + " " + PIField.SMART_YN;
		registerBody(0, PIField.ID + " " + PIField.PWD + " " + PIField.TID);
		registerBody(1, PIField.RESULT);
		registerBody(2, PIField.TID + " " + PIField.ID + " " + PIField.DSTADDR + " " + PIField.SN);
		registerBody(3, PIField.RESULT + " " + PIField.DSTADDR + " " + PIField.SN);
		registerBody(4, report);
		registerBody(6, report);
		registerBody(7, PIField.RESULT);
		registerBody(100, PIField.RESULT);
	}

	void registerBody(int type, String fields)
	{
		YNSSchemaMaker maker = new YNSSchemaMaker();
		maker.headerType(type);
		// Body fields start after the 8-byte header.
		maker.headerLen(HEADER_LEN);
		// Field order in the string is the wire order.
		for (String field : fields.split(" "))
		{
			if (PIField.RESULT.equals(field) || PIField.SN.equals(field))
				maker.add(field, 4, "INT", "");
			else
				maker.add(field, length(field), "CHAR", "");
		}
		registerSchema(maker.getYNSSchema());
	}

	static int length(String field)
	{
		if (PIField.MMS_YN.equals(field) || PIField.SMART_YN.equals(field)) return 1;
		if (PIField.TEL.equals(field)) return 4;
		if (PIField.SIZE.equals(field)) return 12;
		if (PIField.ID.equals(field) || PIField.PWD.equals(field)) return 16;
		// Any other name, including an unknown one, gets 20. A deliver body (type 2) is 20+16+20+4
		// = 60 bytes.
		return 20; // TID, DSTADDR, MODEL
	}
}
