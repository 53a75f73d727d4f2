/*
 * Declares plain, error and warning logging of string messages.
 */
package bririvio.log;

public interface LogInterface {
	public void log(String msg);
	public void error(String msg);
	public void warning(String msg);
}
