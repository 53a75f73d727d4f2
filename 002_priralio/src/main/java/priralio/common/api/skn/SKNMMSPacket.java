package priralio.common.api.skn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * SKN MMS relay protocol: the SMS framing and commands (SKNSMSPacket), with an MMS submit that
 * carries its parts as FILE&lt;i&gt;_* fields, and reports that add RECEIVERNUM.
 */
public class SKNMMSPacket extends SKNSMSPacket {

	public SKNMMSPacket(String ip, int port) {
		super(ip, port);
	}

	public SKNMMSPacket(java.net.Socket socket) {
		super(socket);
	}

	/**
	 * @return 0, or -1 when a file can't be read or the send fails
	 */
	public int SubmitReq(String subject, String receiver, String contentType, String callback, String key, String msg,
			ArrayList<SKNAttach> attach_list) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(SKNMMSField.SUBJECT, subject);
		data.put(SKNMMSField.RECEIVER, receiver);
		data.put(SKNMMSField.CONTENTTYPE, contentType);
		data.put(SKNMMSField.CALLBACK, callback);
		data.put(SKNMMSField.KEY, key);
		data.put(SKNMMSField.MSG, msg);
		data.put(SKNMMSField.FILECNT, String.valueOf(attach_list.size()));
		for (int i = 0; i < attach_list.size(); i++) {
			SKNAttach attach = attach_list.get(i);
			// Parts are numbered from 1: the first goes as FILE1_NAME, FILE1_TYPE, FILE1_SVC and
			// FILE1_DATA.
			String prefix = "FILE" + (i + 1) + "_";
			data.put(prefix + "NAME", attach.getContentName());
			data.put(prefix + "TYPE", attach.getContentType());
			data.put(prefix + "SVC", attach.getServiceDependent());
			byte[] content = null;
			try {
				// A file takes precedence over inline text. With neither set, getContentData is
				// null, and the exception it raises is caught here and fails the submit.
				content = attach.getContentFileName() != null ? Files.readAllBytes(new File(attach.getContentFileName()).toPath())
						: attach.getContentData().getBytes(UTF8);
			} catch (Exception e) {
				setErrMsg("can't read file=[{}] E=[{}]", attach.getContentFileName(), e.getMessage());
				// One unreadable part stops the whole submit before anything is sent.
				return -1;
			}
			// The basic encoder emits no line breaks, so binary data fits on one NAME:value line.
			data.put(prefix + "DATA", Base64.getEncoder().encodeToString(content));
		}
		return send("SUBMIT", data) ? 0 : -1;
	}
}
