/*
 * Keeps one shared map, filled lazily, from upper-cased enterprise service name to its MAXIFACEIN
 * row, so each name is read from the database only once.
 */
package psdi.iface.mic;

import java.util.Hashtable;
import java.util.Vector;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The enterprise services (MAXIFACEIN), read when first asked for.
 */
public class EnterpriseServiceCache {

	private static EnterpriseServiceCache instance = new EnterpriseServiceCache();

	private Hashtable<String, EnterpriseServiceInfo> services = new Hashtable<String, EnterpriseServiceInfo>();

	public static EnterpriseServiceCache getInstance() {
		return instance;
	}

	public EnterpriseServiceInfo getEnterpriseServiceInfo(String name) throws MXException {
		EnterpriseServiceInfo info = name == null ? null : services.get(name.toUpperCase());
		if (info == null) {
			Vector<String[]> rows = MicUtil.queryRows("select ifacename, intobjectname, operation from maxifacein where upper(ifacename) = ?",
					new Object[] { name == null ? null : name.toUpperCase() }, 3);
			// A name with no row throws, and nothing is stored for it, so each later call for that
			// name queries again.
			if (rows.isEmpty())
				throw new MXApplicationException("iface", "invalidinterface", new Object[] { name });
			// Only the first row is used; lookup ignores case, so "myService" and "MYSERVICE"
			// share one entry.
			info = new EnterpriseServiceInfo(rows.get(0)[0], rows.get(0)[1], rows.get(0)[2]);
			services.put(name.toUpperCase(), info);
		}
		return info;
	}
}
