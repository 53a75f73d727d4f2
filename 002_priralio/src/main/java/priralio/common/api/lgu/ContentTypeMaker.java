package priralio.common.api.lgu;

import java.util.ArrayList;
import java.util.Hashtable;

import priralio.common.api.skn.SKNAttach;
import priralio.mms.api.element.Attach;

import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.Util;

/**
 * The content type of an MMS submit: the kind codes of its parts in order, each once, "T" for
 * the text, e.g. "TI" for text and images. A part's code comes from its file extension through
 * conf/content.map ("ext|code" lines, '#' comments) over built-in defaults.
 */
public class ContentTypeMaker extends InnerMsg {
	/**
	 * Lower-case extension to kind code. The file's entries replace defaults for the same
	 * extension.
	 */
	Hashtable<String, String> mHtCode = new Hashtable<String, String>();

	public ContentTypeMaker() {
		String[][] defaults = { { "txt", "T" }, { "jpg", "I" }, { "jpeg", "I" }, { "gif", "I" }, { "png", "I" },
				{ "bmp", "I" }, { "mp3", "A" }, { "mid", "A" }, { "wav", "A" }, { "mp4", "V" }, { "3gp", "V" },
				{ "k3g", "V" } };
		for (String[] pair : defaults) {
			mHtCode.put(pair[0], pair[1]);
		}
	}

	/** Adds the file's codes to the defaults; false when it can't be read. */
	public boolean reload(String file) {
		String text = Filex.getText(file);
		if (text == null) {
			setErrMsg("can't read file=[{}]", file);
			return false;
		}
		for (String line : Util.explode(text, "\n")) {
			// Everything from '#' on is a comment, so neither an extension nor a code can hold
			// '#'. trim also drops a CR left by the LF split.
			line = line.replaceAll("#.*", "").trim();
			// Lines without '|', or starting with it, are skipped.
			if (line.indexOf('|') > 0) {
				mHtCode.put(line.substring(0, line.indexOf('|')).trim().toLowerCase(),
						line.substring(line.indexOf('|') + 1).trim());
			}
		}
		return true;
	}

	public String contentType(int text_length, ArrayList<Attach> attaches) {
		ArrayList<String> names = new ArrayList<String>();
		for (Attach attach : attaches) {
			// the text of a long message goes as a stream with no file, and counts as text
			names.add(attach.getAttachFileName() == null ? ".txt" : attach.getAttachName());
		}
		return make(text_length, names);
	}

	public String contentTypeForSkn(int text_length, ArrayList<SKNAttach> attaches) {
		ArrayList<String> names = new ArrayList<String>();
		for (SKNAttach attach : attaches) {
			names.add(attach.getContentName());
		}
		return make(text_length, names);
	}

	/** null, with the file named in getErrMsg, for an extension without a code. */
	String make(int text_length, ArrayList<String> names) {
		// T leads when there is text, or when there are no parts at all, so an empty submit is
		// "T". Length 0 with a.jpg and b.png gives "I".
		StringBuilder sb = new StringBuilder(text_length > 0 || names.isEmpty() ? "T" : "");
		for (String name : names) {
			String code = mHtCode.get(Filex.getExtension(name).toLowerCase());
			if (code == null) {
				setErrMsg("unknown content type of file=[{}]", name);
				return null;
			}
			// Each code appears once, in the order first seen. With text, a.jpg, b.mp3 and c.gif
			// give "TIA".
			if (sb.indexOf(code) < 0) {
				sb.append(code);
			}
		}
		return sb.toString();
	}
}
