package bririvio.template;

import bririvio.log.Logx;

/**
 * Base class that keeps the last error message of an object, read by its caller after a call
 * fails.
 */
public class InnerMsg {

	/**
	 * Starts empty, not null. A later successful call does not clear it here.
	 */
	String mErrMsg = "";

	public String getErrMsg() {
		return mErrMsg;
	}

	public void setErrMsg(String msg) {
		mErrMsg = msg;
	}

	/** Fills each "{}" with the next argument, as Logx does. */
	public void setErrMsg(String fmt, Object... args) {
		mErrMsg = Logx.format(fmt, args).toString();
	}

	public void setErrMsg(Exception e) {
		// Keeps the exception's class and message only, not the stack.
		mErrMsg = e.toString();
	}
}
