/*
 * Stand-in for the LGU+ MMS MO gateway, which can't be had here: it posts MM7 DeliverReqs (SOAP
 * over HTTP, multipart/related) to the agent's MMS MO port on 127.0.0.1, as the gateway does for
 * each MMS a phone sends to the customer's number, and prints the StatusCode of each DeliverRsp.
 * It posts two: a text only, and an HTML text with an image (a file given) and a Korean subject,
 * MS949 in Base64.
 *
 *   java stubs.mm7.MM7Client -port:7004 -image:a.jpg
 */
package stubs.mm7;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import priralio.mmsmo.soap.bean.Envelope;

import bririvio.util.Base64;
import bririvio.util.Util;

public class MM7Client
{
	static final String RN = "\r\n";

	/** Posts the two DeliverReqs; the StatusCode of each answer. */
	public static List<String> run(int port, File image) throws IOException
	{
		List<String> codes = new ArrayList<String>();
		long id = System.currentTimeMillis();
		codes.add(deliver(port, "mo" + id + "-1", "01055556666", "15880001", "hello", "text/plain", "hello from the phone", null));
		String subject = "=?MS949?B?" + Base64.encodeToString("오늘의 사진".getBytes("MS949"), false) + "?=";
		codes.add(deliver(port, "mo" + id + "-2", "01055557777", "15880001", subject, "text/html",
				"<html><body><p>look at <b>this</b></p></body></html>", image));
		return codes;
	}

	/**
	 * One DeliverReq: the SOAP part, then a multipart/mixed part with the text (of the given
	 * content type) and the image, if any, in Base64. A null subject leaves the Subject out.
	 * @return the StatusCode of the DeliverRsp, or the HTTP status line when it has none
	 */
	public static String deliver(int port, String transaction_id, String from, String to, String subject, String text_type, String text,
			File image) throws IOException
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + RN
				+ "<env:Envelope xmlns:env=\"" + Envelope.SOAP + "\">" + RN
				+ "<env:Header><mm7:TransactionID xmlns:mm7=\"" + Envelope.MM7 + "\" env:mustUnderstand=\"1\">" + transaction_id
				+ "</mm7:TransactionID></env:Header>" + RN
				+ "<env:Body><DeliverReq xmlns=\"" + Envelope.MM7 + "\"><MM7Version>5.3.0</MM7Version>"
				+ "<SenderIdentification><VASPID>LGT</VASPID></SenderIdentification>"
				+ "<Sender><Number>" + from + "</Number></Sender>"
				+ "<Recipients><To><Number>" + to + "</Number></To></Recipients>"
				+ "<TimeStamp>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()) + "</TimeStamp>"
				+ (subject == null ? "" : "<Subject>" + subject + "</Subject>") + "<CallBack>" + from + "</CallBack>"
				+ "</DeliverReq></env:Body>" + RN + "</env:Envelope>";

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		write(body, "--outer" + RN + "Content-Type: text/xml; charset=\"utf-8\"" + RN + "Content-ID: <soap>" + RN + RN + xml + RN);
		write(body, "--outer" + RN + "Content-Type: multipart/mixed; boundary=\"inner\"" + RN + "Content-ID: <content>" + RN + RN);
		write(body, "--inner" + RN + "Content-Type: " + text_type + "; charset=\"utf-8\"" + RN + RN + text + RN);
		if (image != null)
		{
			write(body, "--inner" + RN + "Content-Type: image/jpeg; name=\"" + image.getName() + "\"" + RN
					+ "Content-Transfer-Encoding: base64" + RN + RN
					+ Base64.encodeToString(Files.readAllBytes(image.toPath()), true) + RN);
		}
		write(body, "--inner--" + RN + RN + "--outer--" + RN);

		try (Socket sock = new Socket("127.0.0.1", port))
		{
			sock.setSoTimeout(30000);
			OutputStream out = sock.getOutputStream();
			write(out, "POST /mm7 HTTP/1.1" + RN + "Host: 127.0.0.1:" + port + RN
					+ "Content-Type: multipart/related; boundary=\"outer\"; type=\"text/xml\"; start=\"<soap>\"" + RN
					+ "SOAPAction: \"\"" + RN + "Content-Length: " + body.size() + RN + RN);
			body.writeTo(out);
			out.flush();
			String answer = readAll(sock.getInputStream());
			Matcher m = Pattern.compile("<StatusCode>(\\d+)</StatusCode>").matcher(answer);
			return m.find() ? m.group(1) : answer.split(RN, 2)[0];
		}
	}

	static void write(OutputStream out, String s) throws IOException
	{
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The answer until the agent closes the connection. */
	static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
		{
			out.write(b, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception
	{
		Hashtable<String, String> arg = Util.parseArguments(args);
		if (arg.get("port") == null || arg.get("image") == null)
		{
			Util.llog("Usage : java " + MM7Client.class.getName() + " -port:7004 -image:a.jpg");
			return;
		}
		List<String> codes = run(Util.atoi(arg.get("port")), new File(arg.get("image")));
		for (int i = 0; i < codes.size(); i++)
		{
			System.out.println("DeliverReq " + (i + 1) + ": StatusCode " + codes.get(i));
		}
	}
}
