package priralio.mms.api;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import priralio.mms.api.element.Attach;

import bririvio.net.Net;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * Base of the string-typed MMS relay packets (LGU MMS, ARREO, LGU old gateway). A message is an
 * 8-byte header, the type as CHAR(4) and the body length as a big-endian INT(4), then the body:
 * the fixed-width, NUL-padded fields registered for the type, then an optional tail of raw bytes.
 */
public class MMSPacket extends Net
{
	public static final String ERROR_TIMEOUT = "ERROR_TIMEOUT";
	public static final String ERROR_READ = "ERROR_READ";
	public static final String ERROR_TYPE = "ERROR_TYPE";

	static final int HEADER_SIZE = 8;
	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes, the largest body waitMessage accepts.
	 */
	static final int MAX_BODY_SIZE = 32 * 1024 * 1024;

	/**
	 * One schema per type. Calling schema again for the same type replaces the earlier one.
	 */
	Map<String, LinkedHashMap<String, Integer>> mSchemas = new HashMap<String, LinkedHashMap<String, Integer>>();

	/** Fields of the last message read; null until a known type was read. */
	LinkedHashMap<String, Integer> mReadSchema = null;

	/** The last message read, header included. */
	protected byte[] mReadStream = new byte[HEADER_SIZE];

	public MMSPacket(String ip, int port)
	{
		super(ip, port);
	}

	public MMSPacket(Socket socket)
	{
		super(socket);
	}

	/**
	 * Registers the fields of a type as title, length pairs, in wire order.
	 */
	protected void schema(String type, Object... title_length)
	{
		LinkedHashMap<String, Integer> fields = new LinkedHashMap<String, Integer>();
		// Arguments must alternate String and Integer. An odd count or a wrong type throws.
		for (int i = 0; i < title_length.length; i += 2)
		{
			fields.put((String) title_length[i], (Integer) title_length[i + 1]);
		}
		mSchemas.put(type, fields);
	}

	/**
	 * The fixed part of a body: values in the type's field order, null written as empty.
	 */
	protected byte[] encode(String type, String... values)
	{
		// An unregistered type gives null here, and the loop below then throws.
		LinkedHashMap<String, Integer> fields = mSchemas.get(type);
		int size = 0;
		for (int len : fields.values())
		{
			size += len;
		}
		byte[] body = new byte[size];
		int pos = 0;
		int i = 0;
		for (int len : fields.values())
		{
			// Missing trailing values are written empty and extra values are ignored. For example,
			// encode("j") with no values gives 4 bytes.
			String value = i < values.length ? values[i] : null;
			NetByte.encodeString(value == null ? "" : value, body, pos, len);
			pos += len;
			i++;
		}
		return body;
	}

	/**
	 * Appends each attachment as Type CHAR(1), Name CHAR(20), Size INT(4) and the bytes.
	 * @return the whole stream, or null when an attachment can't be read.
	 */
	protected byte[] writeAttachments(ByteArrayOutputStream out, ArrayList<Attach> attach_list)
	{
		for (Attach attach : attach_list)
		{
			// Returning null drops everything already written to out, so nothing partial is sent.
			byte[] data = attach.getAttachStream();
			if (data == null)
			{
				setErrMsg("can't read attachment=[{}]", attach.getAttachFileName());
				return null;
			}
			// 25 = Type 1 + Name 20 + Size 4, with Size at offset 21.
			byte[] b = new byte[25];
			NetByte.encodeString(attach.getAttachType(), b, 0, 1);
			NetByte.encodeString(attach.getAttachName(), b, 1, 20);
			NetByte.encodeInt(data.length, b, 21);
			out.write(b, 0, b.length);
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}

	protected boolean send(String type, String... values)
	{
		return send(type, encode(type, values));
	}

	protected boolean send(String type, byte[] body)
	{
		byte[] stream = new byte[HEADER_SIZE + body.length];
		// The type is padded into CHAR(4): "c" and "30" both take 4 bytes.
		NetByte.encodeString(type, stream, 0, 4);
		NetByte.encodeInt(body.length, stream, 4);
		System.arraycopy(body, 0, stream, HEADER_SIZE, body.length);
		return write(stream);
	}

	/**
	 * Reads one message.
	 * @return its type, or ERROR_TIMEOUT when nothing came within the socket timeout, ERROR_READ
	 *         on a broken or short read, ERROR_TYPE for an unregistered type.
	 */
	public String waitMessage()
	{
		// Reset first, so after any failed read getString returns null rather than the previous
		// message's fields.
		mReadSchema = null;
		byte[] header = new byte[HEADER_SIZE];
		int n_res = read(header, 0, HEADER_SIZE);
		if (n_res == TIMEOUT)
		{
			return ERROR_TIMEOUT;
		}
		if (n_res < 0)
		{
			return ERROR_READ;
		}

		String type = NetByte.decodeString(header, 0, 4);
		int body_len = NetByte.decodeInt(header, 4);
		// The negative check also stops a corrupt length from sizing the array below.
		if (body_len < 0 || body_len > MAX_BODY_SIZE)
		{
			setErrMsg("invalid body length=[{}] type=[{}]", body_len, type);
			close();
			return ERROR_READ;
		}

		byte[] stream = new byte[HEADER_SIZE + body_len];
		System.arraycopy(header, 0, stream, 0, HEADER_SIZE);
		// A timeout inside the body leaves the stream out of step, so it ends the connection.
		if (body_len > 0 && read(stream, HEADER_SIZE, body_len) != body_len)
		{
			setErrMsg("can't read body. type=[{}] length=[{}] err=[{}]", type, body_len, getErrMsg());
			close();
			return ERROR_READ;
		}
		// Replaced only after a full read. An unknown type still keeps its stream, but with no
		// schema.
		mReadStream = stream;

		mReadSchema = mSchemas.get(type);
		if (mReadSchema == null)
		{
			setErrMsg("unknown type=[{}]", type);
			return ERROR_TYPE;
		}
		return type;
	}

	/**
	 * A field of the last message read; null when the type has no such field.
	 */
	public String getString(String title)
	{
		if (mReadSchema == null || !mReadSchema.containsKey(title))
		{
			return null;
		}
		int pos = HEADER_SIZE;
		for (Map.Entry<String, Integer> field : mReadSchema.entrySet())
		{
			if (field.getKey().equals(title))
			{
				// A body shorter than its schema gives a cut field, or "" past the end, instead of
				// throwing. Bytes after the last field are ignored.
				int len = Math.min(field.getValue(), mReadStream.length - pos);
				return len > 0 ? NetByte.decodeString(mReadStream, pos, len) : "";
			}
			pos += field.getValue();
		}
		return null;
	}

	public int getInt(String title)
	{
		return Util.atoi(getString(title));
	}

	public byte[] getReadStream()
	{
		return mReadStream;
	}
}
