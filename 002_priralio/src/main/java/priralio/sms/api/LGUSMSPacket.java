package priralio.sms.api;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import bririvio.net.spec.YNSSchema;
import bririvio.net.spec.YNSSchemaMaker;
import bririvio.net.spec.YNetSpec0329;
import bririvio.util.Util;

/**
 * LGU+ SMS relay protocol: an 8-byte header (type INT4, body length INT4, big-endian) and a
 * fixed body per type. Types 20-26 are the secure forms of 10-16; their bodies are sent
 * AES-encrypted with the session key (send(int, Map, byte[]) and decryptContent).
 */
public class LGUSMSPacket extends YNetSpec0329 {

	/** Type codes sharing a body, then the body's fields in order. */
	static final String[] SCHEMAS = {
		"10 ID PWD TID LINE_TYPE VERSION",
		"20 ID PWD TID LINE_TYPE VERSION AUTH CIPHER",
		"11,5,15,25,29,100 RESULT",
		"21 RESULT TID:16 SESSIONKEY:128",
		"12,22 TID SUBID MSGTYPE NIGHTBLOCK NIGHTLIFETIME ORGADDR DSTADDR CALLBACK TEXT SN",
		"13,23 SN RESULT ORGADDR DSTADDR",
		"4,14,24 RESULT DSTADDR SN MOBILECOM DELIVERTIME ORGADDR",
		"16,26 ACCEPTTIME DSTADDR CALLBACK ORGADDR TEXT MOBILECOM SN",
		"17,27 RESULT SN",
		"28",
	};

	/** Lengths of the CHAR fields; the others are 4-byte numbers. */
	static final Map<String, Integer> CHAR_LENGTHS = new HashMap<String, Integer>();
	static {
		// Any field not listed here, such as RESULT, MSGTYPE or NIGHTBLOCK, becomes a 4-byte
		// number.
		String[] lengths = { "ID:20", "PWD:64", "TID:20", "LINE_TYPE:1", "VERSION:32", "SUBID:20", "ORGADDR:32",
				"DSTADDR:32", "CALLBACK:32", "TEXT:160", "SN:20", "MOBILECOM:8" };
		for (String s : lengths) {
			CHAR_LENGTHS.put(s.split(":")[0], Util.atoi(s.split(":")[1]));
		}
	}

	public LGUSMSPacket(String ip, int port) {
		super(ip, port);
		registerSchemas();
	}

	public LGUSMSPacket(Socket socket) {
		super(socket);
		registerSchemas();
	}

	void registerSchemas() {
		YNSSchemaMaker maker = new YNSSchemaMaker();
		// The header itself starts at offset 0.
		maker.headerLen(0);
		maker.add("TYPE", 4, "INT", "");
		maker.add("BODYLEN", 4, "INT", "");
		YNSSchema header = maker.getYNSSchema();
		header.setIndexOfHeaderType(0);
		header.setIndexOfBodyLen(1);
		registerHeader(header);

		// Bodies start after the 8-byte header.
		maker.headerLen(header.size());
		for (String spec : SCHEMAS) {
			String[] tokens = spec.split(" ");
			// Cleared for each spec. The "28" entry adds no fields, so type 28 has an empty body.
			maker.reset();
			for (int i = 1; i < tokens.length; i++) {
				String[] field = tokens[i].split(":");
				// An inline ":n" overrides the table: in type 21, TID is 16 chars, not 20. Type 12
				// totals 20+20+4+4+4+32+32+32+160+20 = 328 bytes.
				Integer len = field.length > 1 ? Integer.valueOf(field[1]) : CHAR_LENGTHS.get(field[0]);
				if (len != null) {
					maker.add(field[0], len, "CHAR", "");
				} else {
					// times are epoch seconds, unsigned
					maker.add(field[0], 4, field[0].endsWith("TIME") ? "UINT" : "INT", "");
				}
			}
			// Every type in the comma list gets the same layout under its own header type.
			for (String type : tokens[0].split(",")) {
				maker.headerType(type);
				registerSchema(maker.getYNSSchema());
			}
		}
	}

	/** The raw read buffer, header included, of the last message. */
	public byte[] getReadStream() {
		// Returned as is, not copied.
		return mReadBuffer;
	}
}
