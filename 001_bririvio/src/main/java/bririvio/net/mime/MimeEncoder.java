/*
 * Serializes a Part tree into a caller-supplied byte array as a MIME message: the header block, a
 * blank line, then either the part's own bytes or, for a multipart Content-Type, each child framed
 * by boundary lines. encode builds the body first so it can add Content-Length to the header
 * before the header is turned into text.
 */
package bririvio.net.mime;

import java.util.ArrayList;

import bririvio.template.InnerMsg;

public class MimeEncoder extends InnerMsg {

	public int encode(byte[] stream, Part http)
	{

		StringBuffer sb_http = new StringBuffer();
		StringBuffer sb_body = new StringBuffer();

		String content_type = http.getHeader().getAttribute("Content-Type");

		if (content_type!=null && content_type.startsWith("multipart")) {
			this.writeMultipart(sb_body, http.getChilds());
		} else {
			sb_body.append(new String(http.getStream()));
		}

		// Content-Length is the byte count after encoding with the platform default charset, the
		// same charset used for the header bytes below.
		byte[] buff_body = sb_body.toString().getBytes();
	
		
		//add content-length
		http.getHeader().addAttribute("Content-Length", "" + buff_body.length);  

		sb_http.append(http.getHeader()).append(RN);

		byte[] buff_header = sb_http.toString().getBytes();
		
		// stream must hold the header and body bytes together; a shorter array makes arraycopy
		// throw.
		System.arraycopy(buff_header, 0, stream, 0, buff_header.length);
		System.arraycopy(buff_body, 0, stream, buff_header.length, buff_body.length);
		
		return buff_header.length + buff_body.length;
	}

	/**
	 * Appends each part as "--boundary", its header, a blank line and its data, recursing into
	 * children after the parent's data, then one closing delimiter. Returns the number of parts
	 * written at every depth: two parts, one holding three children, give 3 + 2 = 5.
	 */
	public int writeMultipart(StringBuffer sb, ArrayList<Part> parts)
	{
		int parts_count = 0;
		for(int i=0; i<parts.size(); i++)
		{
			Part part = parts.get(i);
			sb.append("--" + part.getBoundary()).append(RN);
			sb.append(part.getHeader());
			sb.append(RN);

			// File parts contribute only their header and blank line; their stream is not read
			// here.
			if (Part.T_FILE == part.getDataType()){
				// file data is not written
			} else if (Part.T_STRING == part.getDataType() || Part.T_BYTEARRAY == part.getDataType()) {
				sb.append(new String(part.getStream()));
				sb.append(RN);
				sb.append(RN);
			} else {
				//데이터 없음. sub multipart 가 있을것임.
			}

			if (part.getChilds().size() > 0){
				parts_count += this.writeMultipart(sb, part.getChilds());
			}
		}

		parts_count += parts.size();

		// The closing delimiter uses the first part's boundary, so parts must be non-empty;
		// addPart stamps all siblings with their parent's boundary.
		sb.append("--" + parts.get(0).getBoundary() + "--").append(RN);
		sb.append(RN);

		return parts_count;
	}


	String RN = "\r\n";
}
