package psdi.security.ldap;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The named values a synchronizer keeps from one run to the next (LDAPSYNCPARAMS).
 */
public class SyncParameters {

	private Hashtable<String, String> params = new Hashtable<String, String>();

	public void put(String name, String value) {
		// A null name or value throws NullPointerException. A name put again replaces its old
		// value.
		params.put(name, value);
	}

	public Object get(String name) {
		return params.get(name);
	}

	public Iterator getParameters() {
		return params.keySet().iterator();
	}
}
