/*
 * Renders an HTTP header held in the shared attribute map as wire text: a start line chosen by
 * mode, then a fixed list of headers, then the remaining fields. Every constructor stores HTTP/1.1
 * as HTTP_VERSION, and this also overwrites a version already present in a map passed in.
 */
package bririvio.net.mime;

import java.util.HashMap;
import java.util.Map;

import bririvio.util.Util;

public class HeaderHttp extends HeaderAbstract {

	/**
	 * The mode picks the start line: REQUEST_MODE writes "METHOD URL VERSION" and RESPONSE_MODE
	 * writes "VERSION STATUS TEXT". A header is in request mode unless built with a mode.
	 */
	public static final int REQUEST_MODE = 1000;
	public static final int RESPONSE_MODE = 1001;
	int mode = REQUEST_MODE;

	public HeaderHttp(HashMap<String, String> attrs) {
		super(attrs);
		addAttribute("HTTP_VERSION", "HTTP/1.1");
	}

	public HeaderHttp() {
		addAttribute("HTTP_VERSION", "HTTP/1.1");
	}

	public HeaderHttp(int mode) {
		this.mode = mode;
		addAttribute("HTTP_VERSION", "HTTP/1.1");
	}

	public void setMethod(String m) {
		addAttribute("HTTP_METHOD", m);
	}

	public void setUrl(String m) {
		addAttribute("HTTP_URL", m);
	}

	public void setVersion(String m) {
		addAttribute("HTTP_VERSION", m);
	}

	public void setHost(String m) {
		addAttribute("HTTP_HOST", m);
	}

	@Override
	public String toString() {
		// Start-line values come from the raw attributes, while header values come from the
		// normalized copy, so parameters such as a boundary are included. Each written key is
		// removed, so the final loop emits only the leftovers, in HashMap order. In response mode
		// HTTP_METHOD and HTTP_URL are not removed and come out as ordinary lines. The output ends
		// with the last field's CRLF, and no blank line is added.
		String s_res = "";

		HashMap<String, String> ht_temp = new HashMap<String, String>();
		ht_temp.putAll(normalize());

		if (REQUEST_MODE == mode) {
			s_res = getAttribute("HTTP_METHOD") + " ";
			s_res += getAttribute("HTTP_URL") + " ";
			s_res += getAttribute("HTTP_VERSION") + RN;
			ht_temp.remove("HTTP_METHOD");
			ht_temp.remove("HTTP_URL");
			ht_temp.remove("HTTP_VERSION");
		} else {
			s_res = getAttribute("HTTP_VERSION") + " ";
			s_res += getAttribute("HTTP_STATUS") + " ";
			s_res += getAttribute("HTTP_STATUS_TEXT") + RN;
			ht_temp.remove("HTTP_STATUS");
			ht_temp.remove("HTTP_STATUS_TEXT");
			ht_temp.remove("HTTP_VERSION");
		}

		// Only the HTTP_HOST key is written as "Host:". A field parsed under the name Host keeps
		// that key and is written by the final loop.
		if (ht_temp.get("HTTP_HOST") != null) {
			s_res += "Host: " + ht_temp.get("HTTP_HOST") + RN;
			ht_temp.remove("HTTP_HOST");
		}

		if (ht_temp.get("Content-Type") != null) {
			s_res += "Content-Type: " + ht_temp.get("Content-Type") + RN;
			ht_temp.remove("Content-Type");
		}

		if (ht_temp.get("Content-Transfer-Encoding") != null) {
			s_res += "Content-Transfer-Encoding: " + ht_temp.get("Content-Transfer-Encoding") + RN;
			ht_temp.remove("Content-Transfer-Encoding");
		}

		if (ht_temp.get("Content-ID") != null) {
			s_res += "Content-ID: " + ht_temp.get("Content-ID") + RN;
			ht_temp.remove("Content-ID");
		}

		if (ht_temp.get("Content-Length") != null) {
			s_res += "Content-Length: " + ht_temp.get("Content-Length") + RN;
			ht_temp.remove("Content-Length");
		}
		if (ht_temp.get("Content-Disposition") != null) {
			s_res += "Content-Disposition: " + ht_temp.get("Content-Disposition") + RN;
			ht_temp.remove("Content-Disposition");
		}

		for (Map.Entry<String, String> entry : ht_temp.entrySet()) {

			s_res += entry.getKey() + ": " + entry.getValue() + RN;
		}
		return s_res;
	}

	public static void main(String[] args) {
		HeaderHttp header = new HeaderHttp(HeaderHttp.RESPONSE_MODE);

		header.addAttribute("HTTP_METHOD", "POST");
		header.addAttribute("HTTP_URL", "/bririvio/index.jsp");

		header.addAttribute("Content-ID", "content-id");
		header.addAttribute("Content-Length", "43153");
		header.addAttribute("BRIRIVIO_ID", "bririvio-314321l5321=3=14321-4321");
		header.addAttribute("XT-DATA", "data-3413kl2156l ;fda; fda;");
		// This stores a separate XT-DATA-YOSUBYO-xx key, which normalize appends to the XT-DATA
		// value as xx="...".
		header.addAttribute("XT-DATA", "xx", "data-3413kl2156l ;fda; fda;");

		Util.llog(header.toString());

	}

}
