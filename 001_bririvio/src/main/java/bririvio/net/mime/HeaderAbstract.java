/*
 * Holds header fields in one flat string map, used by both the HTTP and MIME headers. A parameter
 * inside a semicolon value, such as a boundary, is stored under its own key built as name +
 * "-YOSUBYO-" + parameter. The setters and addAttribute write into that map, and semicolon values
 * are split by a HeaderParser. normalize folds the parameter keys back into full header values,
 * which the subclasses' toString methods print.
 */
package bririvio.net.mime;

import java.util.HashMap;
import java.util.Iterator;

import bririvio.util.Util;

public abstract class HeaderAbstract {


	
	String RN = "\r\n";
	/**
	 * The map-taking constructor and setAttributes keep the caller's map object itself, so a later
	 * change made through either reference is seen by both.
	 */
	HashMap<String, String> attributes = new HashMap<String, String>();
	HeaderParser parser = new HeaderParser();

	public HeaderAbstract() {
		
	}
	public HeaderAbstract(HashMap<String, String> attrs) {
		this.attributes = attrs;
	}
	public void setAttributes(HashMap<String, String> attrs) {
		this.attributes = attrs;
	}

	public void clear(){
		attributes.clear();
	}
	
	public void setBoundary(String val_Boundary) {
		this.addAttribute("BOUNDARY", val_Boundary);
	}

	public void setContentType(String val_ContentType) {
		this.addAttribute("Content-Type", val_ContentType);
	}

	public void setContentTransferEncoding(String val_ContentTransferEncoding) {
		this.addAttribute("Content-Transfer-Encoding", val_ContentTransferEncoding);
	}

	public void setContentID(String val_ContentID) {
		this.addAttribute("Content-ID", val_ContentID);
	}

	public void setContentLength(int val_ContentLength) {
		this.addAttribute("Content-Length", val_ContentLength + "");
	}

	public void setContentDisposition(String val_ContentDisposition) {
		this.addAttribute("Content-Disposition", val_ContentDisposition);
	}

	public void addAttribute(String key, String sub_key, String val) {
		this.attributes.put(key + "-YOSUBYO-" + sub_key, val);
	}

	/**
	 * A value containing ';' is parsed as a full "name: val" line. For example, XT-DATA with
	 * "data-3413kl2156l ;fda; fda;" has parts without '=', so the parser stores the whole trimmed
	 * value unsplit, and its -1 result is ignored here.
	 */
	public void addAttribute(String name, String val) {

		if (val.indexOf(";") < 0) {
			attributes.put(name, val);
		} else {
			HashMap<String, String> h = new HashMap<String, String>();

			parser.parseLineHavingSemicolon(h, name + ": " + val);

			Util.llog(val);
			Util.llog(h);

			attributes.putAll(h);
		}
	}

	/**
	 * Two passes are used so that each plain value is already in the map before its parameters are
	 * appended. For example, Content-Type=multipart/related plus Content-Type-YOSUBYO-boundary=X
	 * gives Content-Type=multipart/related; boundary="X". Parameters are appended in HashMap
	 * iteration order.
	 */
	public HashMap<String, String> normalize() {
		HashMap<String, String> map = new HashMap<String, String>();

		Iterator<String> keys = this.attributes.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();
			String value = attributes.get(key);

			if (key.indexOf("YOSUBYO") >= 0) {
				continue;
			}
			map.put(key, value);
		}

		keys = this.attributes.keySet().iterator();

		while (keys.hasNext()) {
			String key = keys.next();
			String value = attributes.get(key);

			if (key.indexOf("YOSUBYO") < 0) {
				continue;
			}
			// Cutting one character before the marker drops its leading '-', and adding 8 skips
			// "YOSUBYO-".
			String org_key = key.substring(0, key.indexOf("YOSUBYO") - 1);
			String sub_key = key.substring(key.indexOf("YOSUBYO") + 8);

			map.put(org_key, map.get(org_key) + "; " + sub_key + "=\"" + value + "\"");
		}
		return map;
	}

	public String getAttribute(String key) {
		return this.attributes.get(key);
	}

	public String getAttribute(String key, String sub_key) {
		return this.attributes.get(key + "-YOSUBYO-" + sub_key);
	}

}
