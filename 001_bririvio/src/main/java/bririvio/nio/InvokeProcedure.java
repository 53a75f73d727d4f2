/*
 * Defines a single callback that runs a deferred task and returns an int.
 */
package bririvio.nio;

public interface InvokeProcedure{
	public int work();
}
