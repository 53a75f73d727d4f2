package priralio.mmsmo.api;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import priralio.mmsmo.soap.bean.Envelope;

import bririvio.net.Net;
import bririvio.net.mime.MimeDecoder;
import bririvio.net.mime.Part;
import bririvio.util.Util;

/**
 * One MM7 DeliverReq over HTTP, as the LGU+ MMS MO gateway posts it: the request is read whole
 * (headers, then Content-Length bytes) and split into its MIME parts; DeliveryRes answers it.
 */
public class LGUMOMM7Packet extends Net
{
	static final int MAX_CONTENT_LENGTH = 32 * 1024 * 1024;

	byte[] mStream = new byte[0];
	Attachement mRoot = null;

	/**
	 * @param socket the accepted connection; null gives a packet that is not connected.
	 */
	public LGUMOMM7Packet(Socket socket)
	{
		super(socket);
	}

	/**
	 * @return 0, or a negative value when the request can't be read or parsed.
	 */
	public int waitMessage()
	{
		mRoot = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int content_length = -1;
		String line;
		// An empty line ends the header, and null means the read failed.
		while ((line = readLine()) != null && line.length() > 0)
		{
			// readLine gives one char per byte, so ISO-8859-1 restores the bytes.
			byte[] b = (line + RN).getBytes(StandardCharsets.ISO_8859_1);
			out.write(b, 0, b.length);
			int pos = line.indexOf(':');
			if (pos > 0 && line.substring(0, pos).trim().equalsIgnoreCase("Content-Length"))
			{
				// When the header repeats, the last Content-Length wins.
				content_length = Util.atoi(line.substring(pos + 1));
			}
		}
		if (line == null)
		{
			setErrMsg("can't read http header. err=[{}]", getErrMsg());
			return -1;
		}
		// Requests with no or zero Content-Length, such as chunked ones, are rejected.
		if (content_length <= 0 || content_length > MAX_CONTENT_LENGTH)
		{
			setErrMsg("invalid Content-Length=[{}]", content_length);
			return -2;
		}
		// The blank line is added back so the stream is a whole HTTP message for parseHttp.
		out.write(RN.getBytes(), 0, 2);
		int header_len = out.size();
		byte[] stream = new byte[header_len + content_length];
		System.arraycopy(out.toByteArray(), 0, stream, 0, header_len);
		if (read(stream, header_len, content_length) != content_length)
		{
			setErrMsg("can't read http body. err=[{}]", getErrMsg());
			return -3;
		}
		// mStream is replaced only after a complete read, so getDump keeps the last full request.
		mStream = stream;

		MimeDecoder decoder = new MimeDecoder();
		Part root = decoder.parseHttp(stream, 0, stream.length);
		if (root == null)
		{
			setErrMsg("can't parse mime. err=[{}]", decoder.getErrMsg());
			return -4;
		}
		mRoot = new Attachement(root, stream);
		return 0;
	}

	public Attachement getRootAttachment()
	{
		return mRoot;
	}

	/**
	 * The body of the first part, depth first, whose Content-Type starts with the prefix.
	 */
	public byte[] findWithContentType(String prefix)
	{
		Attachement found = find(mRoot, prefix);
		return found == null ? null : found.getData().toByteArray();
	}

	Attachement find(Attachement attach, String prefix)
	{
		if (attach == null)
		{
			return null;
		}
		String type = attach.getAttribute("Content-Type");
		if (type != null && type.startsWith(prefix))
		{
			return attach;
		}
		for (Attachement child : attach.getChilds())
		{
			Attachement found = find(child, prefix);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	public boolean DeliveryRes(String transaction_id, String status_code, String status_text)
	{
		// Values are inserted unescaped, so they must not contain XML markup characters.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + RN
				+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">" + RN
				+ "<env:Header><mm7:TransactionID xmlns:mm7=\"" + Envelope.MM7 + "\" env:mustUnderstand=\"1\">"
				+ transaction_id + "</mm7:TransactionID></env:Header>" + RN
				+ "<env:Body><DeliverRsp xmlns=\"" + Envelope.MM7 + "\"><MM7Version>5.3.0</MM7Version>"
				+ "<Status><StatusCode>" + status_code + "</StatusCode><StatusText>" + status_text + "</StatusText></Status>"
				+ "</DeliverRsp></env:Body>" + RN + "</env:Envelope>" + RN;
		byte[] body = xml.getBytes();
		// Content-Length counts body bytes, not characters.
		String header = "HTTP/1.1 200 OK" + RN + "Content-Type: text/xml; charset=\"utf-8\"" + RN + "Content-Length: " + body.length + RN
				+ "Connection: close" + RN + RN;
		// The body is written only if the header write succeeded.
		return write(header.getBytes()) && write(body);
	}

	public String getDump()
	{
		return new String(mStream);
	}
}
