package priralio.mms.api.element;

/**
 * One recipient of an MMS submit: the phone number and the callback number shown to it.
 */
public class MMSRcv
{
	String mPhone = null;
	String mCallback = null;

	/**
	 * Either value may be null; submitBody writes null as an empty field.
	 */
	public MMSRcv(String phone, String callback)
	{
		mPhone = phone;
		mCallback = callback;
	}

	public String getPhone()
	{
		return mPhone;
	}

	public String getCallback()
	{
		return mCallback;
	}
}
