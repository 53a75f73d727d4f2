/*
 * Parses header text into a flat map from field to value. parse first joins continuation lines in
 * normalize, then routes each line by what it contains. A line with no colon is a start or
 * boundary line, a colon without ';' marks a plain field, and a colon with ';' marks a field whose
 * parameters are stored under parent + "-YOSUBYO-" + name. Failures are recorded through the
 * inherited setErrMsg and signalled by -1 or a null map.
 */
package bririvio.net.mime;

import java.util.HashMap;
import java.util.StringTokenizer;

import bririvio.template.InnerMsg;
import bririvio.util.Util;

public class HeaderParser extends InnerMsg {

	/**
	 * Strips at most one quote from each end. For example, "\"\"" becomes an empty string, while a
	 * one-character string is returned unchanged.
	 */
	public String trimDoubleQuete(String str) {

		if (str.length() < 2) { // 2개 미만의 문자열은 그대로 둔다.
			return str;
		}

		if (str.charAt(0) == '"') {
			str = str.substring(1);
		}

		if (str.charAt(str.length() - 1) == '"') {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * Only lines starting with "--", "HTTP", "POST" or "GET" are recognised; any other line is
	 * reported as an error.
	 */
	public int parseLineNotHavingColonFirstLine(HashMap<String, String> header, String line) {

		StringTokenizer st1 = null;

		//
		// Part boundary line
		//
		if (line.startsWith("--")) {// mime boudary start line : "--"+boudary
			// The two leading dashes are dropped, so BOUNDARY holds the bare boundary.
			header.put("BOUNDARY", line.substring(2));
			return 0;
		}

		//
		//Response first line
		//
		if (line.startsWith("HTTP")) {

			st1 = new StringTokenizer(line);
 
			header.put("HTTP_VERSION", st1.nextToken());

			if (st1.hasMoreTokens() == false) {
				setErrMsg("Http status field is not exist. text=[" + line + "]");
				return -1;
			}
			header.put("HTTP_STATUS", st1.nextToken());

			String http_status = header.get("HTTP_STATUS");
			
			// The status text is everything after the status token. For example, "HTTP/1.1 200 OK"
			// gives version HTTP/1.1, status 200 and text OK.
			header.put("HTTP_STATUS_TEXT", line.substring(line.indexOf(http_status)+http_status.length()).trim());
			return 0;
		}

		//
		//Request first line
		//
		if (line.startsWith("POST") || line.startsWith("GET")) {

			// POST /mmsr30/mm7 HTTP/1.1
			st1 = new StringTokenizer(line);

			header.put("HTTP_METHOD", st1.nextToken());
			header.put("HTTP_URL", st1.nextToken());

			if (st1.hasMoreTokens() == false) {
				setErrMsg("Http version field is not exist. text=[" + line + "]");
				return -1;
			}

			header.put("HTTP_VERSION", st1.nextToken());
			return 0;
		}

		setErrMsg("unknown line. err_line=[" + line + "] ");
		return -1;
	}

	public int parseLineNotHavingSemicolon(HashMap<String, String> header, String line) {

		String key, value;

		key = line.substring(0, line.indexOf(":"));
		value = trimDoubleQuete(line.substring(line.indexOf(":") + 1).trim());

		// Content-Length is canonicalised whatever its case, so it matches the key that
		// HeaderAbstract and the toString methods use.
		if (key.equalsIgnoreCase("content-length")) {
			key = "Content-Length";
		}
		header.put(key, value);
		return 0;
	}

	public int parseLineHavingSemicolon(HashMap<String, String> header, String line) {

		String parent_key, key, value;
		try {
			// 콜론(:) 을 기준으로 맨 처음 token을 key  , 나머지는 value로 저장한다
			// ex) line=  Content-Type: multipart/related; boundary="NextPart_000_0028_01C19839.84698430"; type="text/xml"; start="<start_MM7_SOAP>"
			// key = Content-Type  , value = multipart/related; boundary="NextPart_000_0028_01C19839.84698430"; type="text/xml"; start="<start_MM7_SOAP>"
			parent_key = line.substring(0, line.indexOf(":"));
			line = line.substring(line.indexOf(":") + 1);

			// key - multipart/related 를 맨 처음에 저장한 후
			//value는 ; 을 기준으로 토큰을 만든 후 key / value 로 저장한다.

			StringTokenizer st1 = new StringTokenizer(line, ";");

			// The text before the first ';' becomes the field's main value, for example
			// Content-Type=multipart/related.
			header.put(parent_key, trimDoubleQuete(st1.nextToken().trim()));

			while (st1.hasMoreElements()) {
				// Each parameter is split on '=', and only the text up to any further '=' is kept
				// as its value.
				StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "=");

				key = st2.nextToken().trim();

				if (st2.hasMoreTokens() == false) {
					// A parameter without '=' replaces the main value with the whole unsplit
					// remainder of the line.
					header.put(parent_key, trimDoubleQuete(line.trim()));
					setErrMsg("parse error. the substring can't be divided by '=' line=[" + line + "]");
					return -1;
				}
				value = st2.nextToken();

				header.put(parent_key + "-YOSUBYO-" + key, trimDoubleQuete(value.trim()));
			}
			return 0;
		} catch (Exception e) {

			setErrMsg("can't parse. err=[{}] line=[{}]", e, line);
			return -1;
		}
	}

	public HashMap<String, String> parse(String str) {

		HashMap<String, String> header = new HashMap<String, String>();
		str = normalize(str);

		String str_line = "";

		// normalize joins lines with CRLF; converting them to LF lets a single delimiter split
		// them, and StringTokenizer skips the leading empty token that normalize may produce.
		str = str.replaceAll("\r\n", "\n");

		StringTokenizer st = new StringTokenizer(str, "\n");
		try {

			String last_field = null;

			// The line parsers' return codes are ignored here, so a bad line leaves an error
			// message but the map is still returned. null comes only from an exception.
			while (st.hasMoreElements()) {
				
				
				str_line = st.nextToken();

				if (str_line.indexOf(":") < 0) {// if "first line" then, it
					// doesn't have colon
					parseLineNotHavingColonFirstLine(header, str_line);
					continue;
				}
 
				if (str_line.indexOf(";") < 0) { // if like
					// "Content-Length: 354253"
					parseLineNotHavingSemicolon(header, str_line);
					continue;
				}

				// - * : inputted line str has';' and ':'
				parseLineHavingSemicolon(header, str_line);

			}
			return header;
		} catch (Exception e) {

			e.printStackTrace();
			setErrMsg( "parse error. str_line=[" + str_line + "] err=[" + e.getMessage() + "]");
			return null;
		}
	}

	/**
	 * Each line is trimmed. A line without a colon, other than the first, is glued to the previous
	 * line with no separator, and each line with a colon starts a new CRLF-separated line. For
	 * example, "Content-Type: text/x-sktxt; \r\n charset=EUC-KR" becomes "Content-Type:
	 * text/x-sktxt;charset=EUC-KR". When the first line has a colon, the output begins with CRLF.
	 */
	public String normalize(String orginal_message) {

		StringBuffer sb = new StringBuffer();

		StringTokenizer st = new StringTokenizer(orginal_message, "\n");

		int line_count = 0;
		while (st.hasMoreElements()) {
			String line = st.nextToken().trim();

			line_count++;

			if (line.indexOf(":") < 0) {
				if (line_count == 1) {
					sb.append(line);
					continue;
				}
				sb.append(line);

			} else {
				sb.append(RN);
				sb.append(line);
			}
		}
		return sb.toString();

	}
	/**
	 * The line separator that normalize puts between lines.
	 */
	String RN = "\r\n";
	
	public static void main(String[] args) {

		String RN = "\r\n";

		// SERVER mode
		String sample = "POST /mmsr30/mm7 HTTP/1.1" + RN;
		sample += "Host: gateway.example" + RN;
		sample += "Content-Type: multipart/related; boundary=\"NextPart_000_0028_01C19839.84698430\"; type=\"text/xml\"; start=\"<start_MM7_SOAP>\"" + RN;
		sample += "Content-Length: 354253" + RN;
		sample += "Connection: Close" + RN;
		sample += "SOAPAction: \"\"" + RN;

		// Part
		sample = "--NextPart_24321.5321432_34132" + RN;
		sample += "Host: gateway.example" + RN;
		sample += "Content-Type: multipart/related; boundary=\"NextPart_000_0028_01C19839.84698430\"; type=\"text/xml\"; start=\"<start_MM7_SOAP>\"" + RN;
		sample += "Content-Length: 354253" + RN;
		sample += "Connection: Close" + RN;
		sample += "SOAPAction: \"\"" + RN;
		sample = "--NextPart_Attach_2004" + RN;
		sample += "Content-Type: text/x-sktxt; \r\n charset=EUC-KR" + RN;
		sample += "Content-Transfer-Encoding: 8bit" + RN;

		
		// CLIENT mode
		sample = "POST /mms/MM7 HTTP/1.1" + RN;
		sample += "Host: gateway.example" + RN;
		sample += "Content-Type: multipart/related; boundary=\"NextPart_000_0125_01C19839.7237929064\"; type=text/xml;" + RN;
		sample += "\tstart=\"</cmvt256/mm7-deliver>\"" + RN;
		sample += "Content-Length: nnnn" + RN;
		sample += "SOAPAction: \"\"" + RN;

		// sample is reassigned before each block, so only the last request block reaches parse.
		// Its tab-indented start line has no colon and is joined onto the Content-Type line.
		HeaderParser parser = new HeaderParser();

		if (parser.parse(sample) == null) {

			Util.llog("ERROR] parse error. err=[" + parser.getErrMsg() + "]");
			return;

		}

		System.out.println(parser.parse(sample).toString());

	}
}
