/*
 * Keeps one shared map, filled lazily, from upper-cased external system name to its MAXEXTSYSTEM
 * row and its MAXEXTIFACEIN services, so each system is read once; callers then check a service
 * through ExtSystemInfo.getExtIfaceInInfo.
 */
package psdi.iface.mic;

import java.util.Hashtable;
import java.util.Vector;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The external systems (MAXEXTSYSTEM) with their enterprise services (MAXEXTIFACEIN), read when
 * first asked for.
 */
public class ExtSystemCache {

	private static ExtSystemCache instance = new ExtSystemCache();

	private Hashtable<String, ExtSystemInfo> systems = new Hashtable<String, ExtSystemInfo>();

	public static ExtSystemCache getInstance() {
		return instance;
	}

	public ExtSystemInfo getExtSystemInfo(String name) throws MXException {
		ExtSystemInfo info = name == null ? null : systems.get(name.toUpperCase());
		if (info == null) {
			Vector<String[]> rows = MicUtil.queryRows("select extsysname, outqueuename, enabled from maxextsystem where upper(extsysname) = ?",
					new Object[] { name == null ? null : name.toUpperCase() }, 3);
			if (rows.isEmpty())
				throw new MXApplicationException("iface", "invalidextsystem", new Object[] { name });
			// Enabled holds only when the column is exactly "1"; any other value, null included,
			// counts as disabled.
			info = new ExtSystemInfo(rows.get(0)[0], rows.get(0)[1], "1".equals(rows.get(0)[2]));
			// Services are keyed upper-cased to match the upper-cased lookup in ExtSystemInfo; the
			// list is read once, on first load.
			for (String[] r : MicUtil.queryRows("select ifacename, enabled from maxextifacein where upper(extsysname) = ?", new Object[] { name.toUpperCase() }, 2))
				info.inbound.put(r[0].toUpperCase(), new MaxExtIfaceInInfo(info.getName(), r[0], "1".equals(r[1])));
			systems.put(name.toUpperCase(), info);
		}
		return info;
	}
}
