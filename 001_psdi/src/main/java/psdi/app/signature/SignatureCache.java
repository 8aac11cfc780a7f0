package psdi.app.signature;

import java.util.Hashtable;
import java.util.Map;

/**
 * The signature options of each application: application to a map of option name to its
 * SigOption record.
 */
public class SignatureCache {

	/**
	 * A Hashtable: access is synchronized, and a null application or map is refused with an
	 * exception.
	 */
	private Hashtable options = new Hashtable();

	public Map getSigoCache(String app) {
		// Null for an application that has no options.
		return (Map) options.get(app);
	}

	public void putSigoCache(String app, Map appOptions) {
		options.put(app, appOptions);
	}
}
