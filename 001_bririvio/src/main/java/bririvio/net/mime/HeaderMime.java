/*
 * Renders a MIME part header as CRLF-terminated lines. Content-Type, Content-Transfer-Encoding,
 * Content-ID, Content-Length and Content-Disposition come first, in that order, then every other
 * field in HashMap order, with parameters folded back in by normalize.
 */
package bririvio.net.mime;

import java.util.HashMap;
import java.util.Map;

import bririvio.util.Util;

public class HeaderMime extends HeaderAbstract {

	public HeaderMime() {
		
	}
	public HeaderMime(HashMap<String, String> attrs) {
		super(attrs);
	}

	@Override
	public String toString() {
		String s_res = "";

		HashMap<String, String> ht_temp = new HashMap<String, String>();
		ht_temp.putAll(this.normalize());

		// Presence is tested on the raw attributes, but the value is read from the normalized
		// copy. A Content-Type with a boundary key is therefore written as multipart/related;
		// boundary="...".
		if (this.attributes.get("Content-Type") != null) {
			s_res += "Content-Type: " + ht_temp.get("Content-Type") + RN;
			ht_temp.remove("Content-Type");
		}

		if (this.attributes.get("Content-Transfer-Encoding") != null) {
			s_res += "Content-Transfer-Encoding: " + ht_temp.get("Content-Transfer-Encoding") + RN;
			ht_temp.remove("Content-Transfer-Encoding");
		}

		if (this.attributes.get("Content-ID") != null) {
			s_res += "Content-ID: " + ht_temp.get("Content-ID") + RN;
			ht_temp.remove("Content-ID");
		}

		if (this.attributes.get("Content-Length") != null) {
			s_res += "Content-Length: " + ht_temp.get("Content-Length") + RN;
			ht_temp.remove("Content-Length");
		}
		if (this.attributes.get("Content-Disposition") != null) {
			s_res += "Content-Disposition: " + ht_temp.get("Content-Disposition") + RN;
			ht_temp.remove("Content-Disposition");
		}

		for (Map.Entry<String, String> entry : ht_temp.entrySet()) {

			s_res += entry.getKey() + ": " + entry.getValue() + RN;
		}
		return s_res;
	}

	public static void main(String[] args) {
		HeaderMime header = new HeaderMime();
		 
		header.addAttribute( "Content-ID", "content-id" );
		header.addAttribute( "Content-Length", "43153" );
		header.addAttribute( "BRIRIVIO_ID", "bririvio-314321l5321=3=14321-4321" );
		// This value holds ';', so addAttribute passes it through the parser before it is printed.
		header.addAttribute( "XT-DATA", "data-3413kl2156l ;fda; fda;" );
		 
		Util.llog( header.toString() );
		
	}

}
