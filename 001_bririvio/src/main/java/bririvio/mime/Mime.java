package bririvio.mime;

/** A media type such as "image/jpeg", split into type and subtype. */
public class Mime {

	String mType;
	String mSubtype;

	public Mime(String type, String subtype) {
		mType = type;
		mSubtype = subtype;
	}

	public String getType() {
		return mType;
	}

	public String getSubtype() {
		return mSubtype;
	}

	@Override
	public String toString() {
		// Type "image" and subtype "jpeg" give "image/jpeg"; the parts are joined as stored.
		return mType + "/" + mSubtype;
	}
}
