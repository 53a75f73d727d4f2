/*
 * Splits a raw HTTP or MIME byte stream into a tree of Part objects that record header maps plus
 * the offsets and sizes of their data in the stream. parseHttp parses the top header and, for a
 * multipart body, hands the boundary range to parseParts. parseParts walks one boundary level at a
 * time and queues nested multiparts for later. A negative result from kpm.indexOf is treated as
 * not found, and errors go through setErrMsg and yield null or -1.
 */
package bririvio.net.mime;

import java.util.ArrayDeque;
import java.util.HashMap;

import bririvio.search.KPM;
import bririvio.template.InnerMsg;

public class MimeDecoder extends InnerMsg {
	KPM kpm = null;

	/**
	 * The boundary is taken from the first line of the range, which must start with "--", and the
	 * parts found are added to a new root Part.
	 */
	public Part parseParts(byte[] stream, int start_offset, int last_offset) {
		KPM kpm = new KPM(stream);
		Part part = new Part();

		// get boundary in first line
		int pos = kpm.indexOf("\r\n", start_offset);
		if (pos < 0) {
			setErrMsg("can't find new-line. start_offset=[{}] last_offset=[{}]", start_offset, last_offset);
			return null;
		}

		String boundary = new String(stream, start_offset, pos - start_offset).trim();

		if (boundary.startsWith("--") == false) {
			setErrMsg("boundary invalid.");
			return null;
		}
		boundary = boundary.substring(2);

		// parse parts
		parseParts(boundary, part, stream, start_offset, last_offset);

		return part;
	}

	public Part parseHttp(byte[] stream, int start_offset, int last_offset) {
		int offset = 0;
		Part root = new Part();

		kpm = new KPM(stream);
		offset = start_offset;

		/** 문서의 헤더영역을 얻어낸다 **/
		offset = kpm.indexOf("\r\n\r\n", offset);

		if (offset < 0) {
			setErrMsg("can't find first delimeters");
			return null;
		}

		/** 첫 헤더를 파싱한다. **/
		HeaderParser parser = new HeaderParser();
		// The header is read from start_offset, using the platform charset.
		HashMap<String, String> attrs = parser.parse(new String(stream, start_offset, offset - start_offset));

		if (attrs == null) {
			setErrMsg("can't parse err=[{}]", parser.getErrMsg());
			return null;
		}

		root.setHeader(new HeaderHttp(attrs));

		HeaderAbstract header = root.getHeader();

		String content_type = header.getAttribute("Content-Type");

		if (content_type == null) {
			content_type = "";
		}

		// CASE. multipart 인 경우에는 하위 파트로 나누어 파싱한다.
		if (content_type.startsWith("multipart")) {

			String s_boundary = header.getAttribute("Content-Type", "boundary");

			int s_bounary_open_offset = kpm.indexOf("--" + s_boundary, offset);

			int s_bounary_close_offset = kpm.indexOf("--" + s_boundary + "--", offset);

			if (s_bounary_open_offset < 0 || s_bounary_close_offset < 0) {
				setErrMsg("multipart has open/close bounary=[{}] header=[{}]", s_boundary, header);
				return null;
			}

			int n_res = parseParts(s_boundary, root, stream, s_bounary_open_offset, s_bounary_close_offset);

			if (n_res < 0) {
				return null;
			}
		} else {

			// CASE. 일반 문서는 모두 root로 들어간다.
			root.setDataOffsetInStream(offset + 4);
			// A body that is not multipart runs from just after the blank line to last_offset.
			root.setDataSize(last_offset - root.getDataOffsetInStream());
		}

		return root;
	}

	int parseParts(String boundary, Part parent, byte[] stream, int start_offset, int last_offset) {

		// Each pending entry is {boundary, part, open offset, close offset}. Because push and pop
		// treat the deque as a stack, the most recently queued nested multipart is parsed first.
		// Only the top level's result is returned; nested failures are recorded through setErrMsg.
		ArrayDeque<Object[]> pending = new ArrayDeque<Object[]>();

		int n_res = parsePartsLevel(boundary, parent, stream, start_offset, last_offset, pending);

		// nested multiparts are parsed one level at a time.
		while (!pending.isEmpty()) {
			Object[] next = pending.pop();
			parsePartsLevel((String) next[0], (Part) next[1], stream, (Integer) next[2], (Integer) next[3], pending);
		}
		return n_res;
	}

	private int parsePartsLevel(String boundary, Part parent, byte[] stream, int start_offset, int last_offset,
			ArrayDeque<Object[]> pending) {

		KPM kpm = new KPM(stream);

		String boundary_open = "--" + boundary;
		// Skipping "--" plus the boundary leaves offset on the CRLF that ends the delimiter line,
		// and the header parser drops that empty line.
		int offset = start_offset + boundary.length() + 2;
		int pos = 0;
		int next_boundary_start = 0;

		HeaderParser parser = new HeaderParser();
		
	
		while (true) {
			// get header region.
			pos = kpm.indexOf("\r\n\r\n", offset);

			if (pos < 0) {
				setErrMsg("can't find header region. boundary=[{}] offset=[{}] start_offset=[{}] last_ofset=[{}] d=[{}]", 
						boundary, offset, start_offset, last_offset, new String(stream,offset, (last_offset-offset) ));
				return -1;
			}

			// parse multipart's Header
			HashMap<String, String> attrs = parser.parse(new String(stream, offset, pos - offset));
			
			if (attrs == null) {
				setErrMsg("err=[{}]", parser.getErrMsg());
				return -1;
			}
			// Each part header records the boundary that delimits it, replacing any BOUNDARY
			// parsed from its own lines.
			attrs.put("BOUNDARY", boundary);

			 
			Part part = new Part();
			part.setHeader(new HeaderMime(attrs));
			part.setDataType(1000);
			part.setHeaderOffsetInStream(offset);
			// Data begins after the blank line and ends where the next "--boundary" starts, so its
			// size includes the CRLF just before that delimiter.
			part.setDataOffsetInStream(pos + 4);

			HeaderAbstract header = part.getHeader();

	
			next_boundary_start  = kpm.indexOf(boundary_open, part.getDataOffsetInStream());

			if (next_boundary_start < 0) {
				setErrMsg("can't find next bounary=[{}] ", boundary_open);
				return -1;
			}


			part.setDataSize(next_boundary_start - part.getDataOffsetInStream());

			parent.getChilds().add(part);

			String content_type = header.getAttribute("Content-Type");

			if (content_type == null) {
				content_type = "";
			}

			if (content_type.startsWith("multipart")) {

				String s_boundary = header.getAttribute("Content-Type", "boundary");

				// The nested boundary is searched from this part's header offset in the same
				// stream.
				int s_bounary_open_offset = kpm.indexOf("--" + s_boundary, offset);

				int s_bounary_close_offset = kpm.indexOf("--" + s_boundary + "--", offset);

				if (s_bounary_open_offset < 0 || s_bounary_close_offset < 0) {
					setErrMsg("multipart has open/close bounary=[{}] header=[{}]", s_boundary, header);
					return -1;
				}

				pending.push(new Object[] { s_boundary, part, s_bounary_open_offset, s_bounary_close_offset });

			}

			// next Part
			if (next_boundary_start >= last_offset) {
				return 0;
			}

			offset = next_boundary_start + boundary_open.length();
		}
	}
}
