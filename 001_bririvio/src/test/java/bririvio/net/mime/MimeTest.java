/*
 * Builds a multipart/related HTTP POST from two string parts, one of them marked as an attachment
 * with a filename. It encodes the request into a byte buffer and decodes it again. The decoded
 * root carries the method and URL as HTTP_METHOD and HTTP_URL, and each child keeps its headers
 * and body.
 */
package bririvio.net.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MimeTest {

	/**
	 * Makes a leaf part whose body is the given string, marked as string data.
	 */
	static Part part(String type, String body) {
		Part p = new Part();
		p.getHeader().addAttribute("Content-Type", type);
		p.setDataType(Part.T_STRING);
		p.setStream(body.getBytes());
		return p;
	}

	/**
	 * A decoded part's body is read from the shared buffer at its data offset and size; trim
	 * removes the whitespace around it.
	 */
	static String body(byte[] stream, Part p) {
		return new String(stream, p.getDataOffsetInStream(), p.getDataSize()).trim();
	}

	@Test
	public void multipartWithAttachmentRoundTrips() {
		HeaderHttp header = new HeaderHttp();
		header.setMethod("POST");
		header.setUrl("/mm7");
		header.addAttribute("Content-Type", "multipart/related; boundary=\"b-1\"");
		Part root = new Part();
		root.setHeader(header);
		assertEquals(0, root.addPart(part("text/plain", "hello")));
		Part file = part("image/jpeg", "JPEGDATA");
		file.getHeader().addAttribute("Content-Disposition", "attachment; filename=\"a.jpg\"");
		assertEquals(0, root.addPart(file));

		// encode returns the number of bytes written, and that length bounds what the decoder
		// reads.
		byte[] stream = new byte[4096];
		int len = new MimeEncoder().encode(stream, root);

		MimeDecoder decoder = new MimeDecoder();
		Part out = decoder.parseHttp(stream, 0, len);
		assertNotNull(decoder.getErrMsg(), out);
		assertEquals("POST", out.getHeader().getAttribute("HTTP_METHOD"));
		assertEquals("/mm7", out.getHeader().getAttribute("HTTP_URL"));
		assertEquals(2, out.getChilds().size());
		Part text = out.getChilds().get(0);
		Part jpg = out.getChilds().get(1);
		assertEquals("text/plain", text.getHeader().getAttribute("Content-Type"));
		assertEquals("hello", body(stream, text));
		assertEquals("image/jpeg", jpg.getHeader().getAttribute("Content-Type"));
		assertEquals("a.jpg", jpg.getHeader().getAttribute("Content-Disposition", "filename"));
		assertEquals("JPEGDATA", body(stream, jpg));
	}
}
