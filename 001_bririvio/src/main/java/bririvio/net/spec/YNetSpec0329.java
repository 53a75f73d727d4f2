package bririvio.net.spec;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

import bririvio.net.Net;
import bririvio.security.AES;
import bririvio.util.NetByte;
import bririvio.util.Util;

/**
 * Packets are a fixed header followed by a body whose layout is picked by the header type field.
 * Read and write each reuse one buffer for every message.
 */
public class YNetSpec0329 extends Net {
	public YNSSchema mHeaderSchema = null;
	Map<String, YNSSchema> mHtSchemas = new HashMap<String, YNSSchema>();

	YNSSchema mReadSchema = null;
	YNSSchema mWriteSchema = null;

	public byte[] mReadBuffer = null;
	public byte[] mWriteBuffer = null;

	AES mAes = new AES("AES/CBC/PKCS5Padding");

	public YNetSpec0329(String ip, int port) {
		super(ip, port);
		// Each buffer must hold a whole packet, header plus body.
		setBufferSize(1024);
	}

	/**
	 * Constructor for server use.
	 * @param socket ServerSocket.accept's return value .
	 */
	public YNetSpec0329(Socket socket) {
		super(socket);
		setBufferSize(1024);
	}

	/**
	 * Constructor
	 */
	public YNetSpec0329() {
		setBufferSize(1024);
	}

	/**
	 * register header schem.
	 * 
	 * @param header
	 */
	public void registerHeader(YNSSchema header) {
		mHeaderSchema = header;
	}

	/**
	 * set read/write buffer size.
	 * 
	 * @param buffer_size
	 */
	public void setBufferSize(int buffer_size) {
		mReadBuffer = new byte[buffer_size];
		mWriteBuffer = new byte[buffer_size];
	}


	/**
	 * register body schema
	 * <p>
	 * you must register header before you register schema.
	 * 
	 * @param element
	 */
	public void registerSchema(YNSSchema element) {

		if (mHeaderSchema == null) {
			Util.llog("register header plz before body schema");
			return;
		}
		// Keyed by the schema's header type text, so a later schema with the same type replaces
		// the earlier one. Without a registered header this only logs and returns.
		mHtSchemas.put(element.headerType(), element);
	}

	/**
	 * send map content with an encrypted body.
	 * 
	 * @param header_type
	 *            send packet's header type. it must be registered by <b>
	 *            "registerSchema"</b>.
	 * @param ht
	 *            send content, keyed by field title.
	 * @param sessionKey
	 *            AES key for the body.
	 * @return true : success send / false : error.
	 */
	public boolean send(int header_type, Map<String, String> ht,
			byte[] sessionKey) {
		return send(header_type + "", ht, sessionKey);

	}

	/**
	 * @param header_type
	 * @param ht
	 * @param sessionKey
	 * @return true : success send / false : error.
	 */
	public boolean send(String header_type, Map<String, String> ht,
			byte[] sessionKey) {

		if (header_type == null) {
			setErrMsg("given header type is null");
			return false;
		}
		if (mHeaderSchema == null) {
			setErrMsg("unregistered header");
			return false;
		}

		mWriteSchema = mHtSchemas.get(header_type);
		if (mWriteSchema == null) {
			setErrMsg(new StringBuilder().append(
					"unregistered header type=[").append(header_type).append(
					"]").toString());
			return false;
		}

		int count = mWriteSchema.count();
		String value = null;
		for (int i = 0; i < count; i++) {
			// A title absent from the map is encoded as an empty value. Fields of any data type
			// not handled here keep whatever the buffer already holds.
			value = ht.get(mWriteSchema.title(i));
			if (value == null) {
				value = "";
			}

			switch (mWriteSchema.datatype(i)) {
			case 3:
			case 8:
				NetByte.encodeString(value, mWriteBuffer, mWriteSchema
						.position(i), mWriteSchema.length(i));

				break;
			case 4:
				NetByte.encodeInt(Util.atoi(value), mWriteBuffer,
						mWriteSchema.position(i));
				break;
			case 9:
				NetByte.encodeUnsignedInt(Util.atol(value), mWriteBuffer,
						mWriteSchema.position(i), 4);
				break;
			default:
				break;
			}
		}
		// encoding header type
		// ... import fields positioning
		int header_idx = mHeaderSchema.indexOfHeaderType();
		int bodylen_idx = mHeaderSchema.indexOfBodyLen();
		// The header type is written as an int only when the header field's data type is 4.
		// Otherwise it is written as text of that field's length.
		if (mHeaderSchema.datatype(header_idx) == 4) {
			NetByte.encodeInt(Util.atoi(mWriteSchema.headerType()),
					mWriteBuffer, mHeaderSchema.position(header_idx));
		} else {
			NetByte.encodeString(mWriteSchema.headerType(), mWriteBuffer,
					mHeaderSchema.position(header_idx), mHeaderSchema
							.length(header_idx));
		}

		// encrypt body
		if (mAes.setKey(sessionKey) < 0) {
			setErrMsg("fail to set session key E[{}]" + mAes.getErrMsg());
			return false;
		}

		// The plain body is copied starting at the header's size, so the body schema must start
		// exactly there.
		byte[] encBodyBuffer = new byte[mWriteSchema.size()];
		System.arraycopy(mWriteBuffer, mHeaderSchema.size(), encBodyBuffer, 0, mWriteSchema.size());

		byte[] Iv = new byte[16];
		IvParameterSpec iv = new IvParameterSpec(Iv);
		encBodyBuffer = mAes.encrypt(encBodyBuffer, iv);

		if (encBodyBuffer == null) {
			setErrMsg("fail to encrypt E[{}]", new String[] { mAes.getErrMsg() });
			return false;
		}

		// With PKCS5 padding the ciphertext is 1 to 16 bytes longer than the body. For example, a
		// 20-byte body becomes 32 bytes and a 32-byte body becomes 48.
		System.arraycopy(encBodyBuffer, 0, mWriteBuffer, mHeaderSchema.size(),
				encBodyBuffer.length);
		// Written last because the field must carry the ciphertext length, which is only known
		// after encryption.
		NetByte.encodeInt(encBodyBuffer.length, mWriteBuffer, mHeaderSchema
				.position(bodylen_idx));
		// write
		return write(mWriteBuffer, 0, mHeaderSchema.size()
				+ encBodyBuffer.length);
	}

	/**
	 * send map content.
	 * 
	 * @param header_type
	 *            send packet's header type. it must be registered by <b>
	 *            "registerSchema"</b>.
	 * @param ht
	 *            send content, keyed by field title.
	 * @return true : success send / false : error.
	 */
	public boolean send(int header_type, Map<String, String> ht) {
		return send(header_type + "", ht);

	}

	/**
	 * @param header_type
	 * @param ht
	 * @return true : success send / false : error.
	 */
	public boolean send(String header_type, Map<String, String> ht) {

		if (header_type == null) {
			setErrMsg("given header type is null");
			return false;
		}
		if (mHeaderSchema == null) {
			setErrMsg("unregistered header");
			return false;
		}

		mWriteSchema = mHtSchemas.get(header_type);
		if (mWriteSchema == null) {
			setErrMsg(new StringBuilder().append(
					"unregistered header type=[").append(header_type).append(
					"]").toString());
			return false;
		}

		int count = mWriteSchema.count();
		String value = null;
		for (int i = 0; i < count; i++) {
			value = ht.get(mWriteSchema.title(i));
			if (value == null) {
				value = "";
			}
			switch (mWriteSchema.datatype(i)) {
			case 3:
			case 8:
				NetByte.encodeString(value, mWriteBuffer, mWriteSchema
						.position(i), mWriteSchema.length(i));

				break;
			case 4:
				NetByte.encodeInt(Util.atoi(value), mWriteBuffer,
						mWriteSchema.position(i));
				break;
			case 9:
				NetByte.encodeUnsignedInt(Util.atol(value), mWriteBuffer,
						mWriteSchema.position(i), 4);
				break;
			default:
				break;
			}
		}
		// encoding header type
		// ... import fields positioning
		int header_idx = mHeaderSchema.indexOfHeaderType();
		int bodylen_idx = mHeaderSchema.indexOfBodyLen();
		if (mHeaderSchema.datatype(header_idx) == 4) {
			NetByte.encodeInt(Util.atoi(mWriteSchema.headerType()),
					mWriteBuffer, mHeaderSchema.position(header_idx));
		} else {
			NetByte.encodeString(mWriteSchema.headerType(), mWriteBuffer,
					mHeaderSchema.position(header_idx), mHeaderSchema
							.length(header_idx));
		}

		// Unencrypted, the body length field is always the body schema's full size.
		NetByte.encodeInt(mWriteSchema.size(), mWriteBuffer, mHeaderSchema
				.position(bodylen_idx));

		// write
		return write(mWriteBuffer, 0, mHeaderSchema.size() + mWriteSchema.size());
	}

	int mHeaderType = 0;

	public int getHeaderType() {
		return mHeaderType;
	}

	/**
	 * wait for a packet message.
	 * when packet is catched, its read schema is selected automaticaly.
	 * 
	 * @return -100 : time out, -1 : header read error, -101 : error,
	 *         otherwise int value of the packet's header type.
	 */
	public int waitMessage() {
		int body_len = 0;
		int n_res = 0;
		// Reset first so getHeaderType reports -1 after any failed wait.
		mHeaderType = -1;

		NetByte.clear(mReadBuffer);

		// header
		n_res = read(mReadBuffer, 0, mHeaderSchema.size());
		if (n_res == -100) {
			return -100;
		} else if (n_res <= 0) {
			return -1;
		}

		int header_idx = mHeaderSchema.indexOfHeaderType();
		int bodylen_idx = mHeaderSchema.indexOfBodyLen();
		if((header_idx < 0) || (bodylen_idx < 0)){
			setErrMsg("import header indexes are not set");
			return -101;
		
		}
		// body
		// ... body len
		body_len = NetByte.decodeInt(mReadBuffer, mHeaderSchema
				.position(bodylen_idx));
		// Keeps the body inside mReadBuffer after the header. With the 1024-byte buffer and a
		// 16-byte header, at most 1008 bytes are accepted.
		if (body_len < 0 || body_len > mReadBuffer.length - mHeaderSchema.size()) {
			setErrMsg(new StringBuilder().append("body len=[").append(body_len)
					.append("] is invalid").toString());
			return -101;
		}

		// ... body
		if (body_len > 0) {
			n_res = read(mReadBuffer, mHeaderSchema.size(), body_len);
			if (n_res == -100) {
				return -100;
			} else if (n_res <= 0) {
				setErrMsg(new StringBuilder().append(
						"can't read data anymore. read=[").append(n_res)
						.append("] bodylen=[").append(body_len).append(
								"] E[{}]").toString(), new String[] { getErrMsg() });
				return -101;
			}
		}

		String header_type = null;
		if (mHeaderSchema.datatype(header_idx) == 4) {
			header_type = NetByte.decodeInt(mReadBuffer, mHeaderSchema
					.position(header_idx))
					+ "";
		} else {
			header_type = NetByte.decodeString(mReadBuffer, mHeaderSchema
					.position(header_idx), mHeaderSchema.length(header_idx));
		}

		// An int header type is matched by its decimal text, the same form registerSchema uses as
		// the key.
		mReadSchema = mHtSchemas.get(header_type);
		if (mReadSchema == null) {
			setErrMsg(new StringBuilder().append("unknown type=[").append(
					header_type).append("]").toString());
			return -101;
		} else {
			mHeaderType = Util.atoi(header_type);
		}

		// A failing subclass hook turns a fully read message into -101, even though mReadSchema
		// and mHeaderType are already set.
		if (waitMessageExtend() < 0) {
			return -101;
		}

		return mHeaderType + 0;
	}

	/**
	 * hook for subclasses, called after a message has been read.
	 * @return always 0.
	 */
	public int waitMessageExtend() {
		return 0;
	}

	/**
	 * get int value from read packet.
	 * @param title  data field's title
	 * @return int value <br> -999999 when read_schema is not set, or given field is not in read shcema.
	 */
	public int getInt(String title) {
		// -999999 covers both a missing read schema and an unknown title, and cannot be told apart
		// from a field holding that value.
		if (mReadSchema == null) {
			return -999999;
		} else {
			int index = mReadSchema.index(title);
			if (index < 0) {
				return -999999;
			} else {
				return NetByte
						.decodeInt(mReadBuffer, mReadSchema.position(index));
			}
		}
	}

	/**
	 * get String value from read packet.
	 * 
	 * @param title
	 * @return field value as string
	 */
	public String getString(String title) {
		// Errors come back as message text, not null. Null is returned only for a data type with
		// no case here.
		if (mReadSchema == null) {
			return "read schema is not set.";
		} else {

			int index = mReadSchema.index(title);
			if (index < 0) {
				return "title=[" + title + "] is not set";
			} else {

				switch (mReadSchema.datatype(index)) {
				case 3:
				case 8:
					return NetByte.decodeString(mReadBuffer, mReadSchema
							.position(index), mReadSchema.length(index));

				case 4:
					return NetByte.decodeInt(mReadBuffer, mReadSchema
							.position(index))
							+ "";
				case 9:
					return (NetByte.decodeUnsignedInt(mReadBuffer, mReadSchema
							.position(index), 4))
							+ "";
				default:
					return null;

				}

			}
		}
	}

	/**
	 * get String value from read packet.
	 * 
	 * @param title
	 * @param isNullable
	 * @return field value as string
	 */
	public String getString(String title, boolean isNullable) {
		if (mReadSchema == null) {
			return "read schema is not set.";
		} else {

			int index = mReadSchema.index(title);
			if (index < 0) {
				return "title=[" + title + "] is not set";
			} else {

				switch (mReadSchema.datatype(index)) {
				case 3:
				case 8:
					return NetByte.decodeString(mReadBuffer, mReadSchema
							.position(index), mReadSchema.length(index),
							isNullable);

				case 4:
					return NetByte.decodeInt(mReadBuffer, mReadSchema
							.position(index))
							+ "";
				case 9:
					return (NetByte.decodeUnsignedInt(mReadBuffer, mReadSchema
							.position(index), 4))
							+ "";
				default:
					return null;

				}

			}
		}
	}

	/**
	 * Call this after waitMessage has selected mReadSchema. The ciphertext length comes from that
	 * schema's size, not from the received body length. Returns 0 on success and -1 on a key or
	 * decryption failure.
	 */
	public int decryptContent(byte[] sessionKey) {
		byte[] Iv = new byte[16];
		IvParameterSpec iv = new IvParameterSpec(Iv);

		// body size rounded up to the padded AES block length
		int encBuffLengh = mReadSchema.size() + 16 - mReadSchema.size() % 16;
		byte[] encBuffer = new byte[encBuffLengh];

		if (mAes.setKey(sessionKey) < 0) {
			setErrMsg(new StringBuilder().append("fail to set session key E[{}]")
					.append(mAes.getErrMsg()).toString());
			return -1;
		}

		System.arraycopy(mReadBuffer, mHeaderSchema.size(), encBuffer, 0,
				encBuffLengh);
		encBuffer = mAes.decrypt(encBuffer, iv);

		if (encBuffer == null) {
			setErrMsg("fail to decrypt E[{}]", new String[] { mAes.getErrMsg() });
			return -1;
		}

		// Only the schema's size is copied back, so the padding is dropped and the body fields sit
		// at their usual positions.
		System.arraycopy(encBuffer, 0, mReadBuffer, mHeaderSchema.size(),
				mReadSchema.size());
		return 0;
	}

	/**
	 * get packet content as text.
	 * 
	 * @param mode "write" for the write buffer, otherwise the read buffer
	 * @return readable dump of header and body fields
	 */
	public String getPacketContent(String mode) {

		byte[] buffer = null;
		YNSSchema schema = null;
		String LF = Util.getLineSeparator();
		if (mode.equalsIgnoreCase("write")) {
			buffer = mWriteBuffer;
			schema = mWriteSchema;
		} else {
			buffer = mReadBuffer;
			schema = mReadSchema;

		}

		String s_res = "";
		int count = 0;

		if (schema == null) {
			return "schema is not set";
		}

		// Layouts without a fixed body length go to the hook, which returns an empty string unless
		// overridden.
		if (!schema.isFixedBodyLength()) {
			return getPacketContentExtend();
		}
		// reading header size
		count = mHeaderSchema.count();
		s_res += "HEADER" + LF;

		String title = "";
		String value = "";
		for (int i = 0; i < count; i++) {
			title = mHeaderSchema.title(i);

			switch (mHeaderSchema.datatype(i)) {
			case 3:
			case 8:
				value = NetByte.decodeString(buffer, mHeaderSchema.position(i),
						mHeaderSchema.length(i));
				break;

			case 4:
				value = NetByte.decodeInt(buffer, mHeaderSchema.position(i))
						+ "";
				break;

			case 9:
				value = NetByte.decodeUnsignedInt(buffer, mHeaderSchema
						.position(i), 4)
						+ "";
				break;

			default:
				break;
			}

			s_res += "Title=[" + title + "] T=[" + mHeaderSchema.datatype(i)
					+ "] Value=[" + value + "]" + LF;

		}

		count = schema.count();
		s_res += "BODY" + LF;
		for (int i = 0; i < count; i++) {
			title = schema.title(i);

			switch (schema.datatype(i)) {
			case 3:
			case 8:
				value = NetByte.decodeString(buffer, schema.position(i), schema
						.length(i));
				break;

			case 4:
				value = NetByte.decodeInt(buffer, schema.position(i)) + "";
				break;

			case 9:
				value = NetByte.decodeUnsignedInt(buffer, schema.position(i), 4)
						+ "";
				break;

			default:
				break;
			}

			s_res += "Title=[" + title + "] T=[" + schema.datatype(i)
					+ "] Value=[" + value + "]" + LF;

		}
		return s_res;
	}

	/**
	 * content dump for packets without fixed body length.
	 * 
	 * @return empty string
	 */
	public String getPacketContentExtend() {
		String s_res = "";
		return s_res;
	}
}
