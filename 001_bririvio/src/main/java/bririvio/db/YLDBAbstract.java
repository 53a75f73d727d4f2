/*
 * Abstract base holding a protected string-to-string Hashtable, initially null.
 */
package bririvio.db;

import java.util.Hashtable;

public abstract class YLDBAbstract {
	protected Hashtable<String, String> ht = null;
}
