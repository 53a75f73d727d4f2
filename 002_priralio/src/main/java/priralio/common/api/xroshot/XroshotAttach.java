package priralio.common.api.xroshot;

import java.io.File;

/**
 * One file of a Xroshot MMS send. Images ("IMG") are uploaded to the storage first and then
 * referred to by their upload path.
 */
public class XroshotAttach {
	String mContentFileName = null;
	String mContentName = "";
	/**
	 * Set once the file is uploaded; XroshotPacket.reqSend then sends this Path instead of the
	 * data.
	 */
	String mUploadPath = null;

	/** Sets the file path; the name becomes its last component. */
	public void setContentFileName(String path) {
		mContentFileName = path;
		mContentName = new File(path).getName();
	}

	public String getContentFileName() {
		return mContentFileName;
	}

	public String getContentName() {
		return mContentName;
	}

	public void setContentName(String name) {
		mContentName = name;
	}

	/** "IMG" for an image file, otherwise the upper-case extension of the file. */
	public String getContentType() {
		// Needs the file name set first. a.jpeg gives "IMG" and clip.mp4 gives "MP4". With no dot
		// the whole path is upper-cased.
		String ext = mContentFileName.substring(mContentFileName.lastIndexOf('.') + 1).toUpperCase();
		return ext.matches("JPG|JPEG|GIF|PNG|BMP") ? "IMG" : ext;
	}

	public long getContentLength() {
		return new File(mContentFileName).length();
	}

	public String getUploadPath() {
		return mUploadPath;
	}

	public void setUploadPath(String path) {
		mUploadPath = path;
	}
}
