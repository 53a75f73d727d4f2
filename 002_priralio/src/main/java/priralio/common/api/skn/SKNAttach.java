package priralio.common.api.skn;

import java.io.File;

/**
 * One part of an SKN MMS submit: a file (setContentFileName) or inline text (setContentData).
 */
public class SKNAttach {
	/**
	 * null means the part is inline text in mContentData. SKNMMSPacket.SubmitReq reads the file
	 * whenever this is set.
	 */
	String mContentFileName = null;
	/**
	 * Sent as FILE<i>_NAME. ContentTypeMaker takes the part's kind from its extension.
	 */
	String mContentName = "";
	String mContentType = "";
	String mContentData = null;
	String mServiceDependent = "";

	/** Sets the file path; the name becomes its last component. */
	public void setContentFileName(String path) {
		mContentFileName = path;
		// Only the last path component. A later setContentName replaces it.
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

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(String type) {
		mContentType = type;
	}

	public String getContentData() {
		return mContentData;
	}

	public void setContentData(String data) {
		mContentData = data;
	}

	public String getServiceDependent() {
		return mServiceDependent;
	}

	public void setServiceDependent(String svc) {
		mServiceDependent = svc;
	}
}
