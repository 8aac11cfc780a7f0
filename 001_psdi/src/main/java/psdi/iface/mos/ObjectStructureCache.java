/*
 * Loads each object structure by name the first time it is asked for and keeps it in one shared
 * cache keyed by the upper-cased name. The load reads the structure row, then its excluded
 * columns, then its objects in object order. Each object is linked to a parent found among the
 * objects already added, so a parent must come earlier in that order. An object's columns are all
 * attributes of its data dictionary object except the excluded ones.
 */
package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The object structures, read from MAXINTOBJECT, MAXINTOBJDETAIL and MAXINTOBJCOLS (the excluded
 * columns) when one is first asked for; the columns of each object come from the data
 * dictionary.
 */
public class ObjectStructureCache {

	private static ObjectStructureCache instance = new ObjectStructureCache();

	private Hashtable<String, MosInfo> structures = new Hashtable<String, MosInfo>();

	public static ObjectStructureCache getInstance() {
		return instance;
	}

	public MosInfo getMosInfo(String name) throws MXException {
		if (name == null)
			throw new MXApplicationException("iface", "mosnotexist", new Object[] { name });
		// Lookups and loads both use the upper-cased name, so "person" and "PERSON" share one
		// entry.
		MosInfo info = structures.get(name.toUpperCase());
		if (info == null) {
			info = load(name.toUpperCase());
			structures.put(name.toUpperCase(), info);
		}
		return info;
	}

	private MosInfo load(String name) throws MXException {
		Vector<String[]> rows = MicUtil.queryRows("select usewith, flatsupported, selfreferencing, processclass, defclass from maxintobject where intobjectname = ?",
				new Object[] { name }, 5);
		if (rows.isEmpty())
			throw new MXApplicationException("iface", "mosnotexist", new Object[] { name });
		String[] r = rows.get(0);
		// Only the text "1" turns a flag on; any other value, or null, leaves it off.
		MosInfo info = new MosInfo(name, r[0], "1".equals(r[1]), "1".equals(r[2]), r[3], r[4]);
		Set<String> excluded = new HashSet<String>();
		// Excluded columns become keys such as OBJECT.ATTRIBUTE in upper case, matching the check
		// made per attribute below.
		for (String[] c : MicUtil.queryRows("select objectname, attributename from maxintobjcols where intobjectname = ?", new Object[] { name }, 2))
			excluded.add(c[0].toUpperCase() + "." + c[1].toUpperCase());
		Vector<String[]> details = MicUtil.queryRows("select objectname, parentobjname, relation from maxintobjdetail where intobjectname = ? order by objectorder",
				new Object[] { name }, 3);
		try {
			for (String[] d : details) {
				// A parent name not yet among the loaded objects gives null, and the object is
				// then treated like the primary object.
				MosDetailInfo parent = d[1] == null ? null : info.getMosDetailInfo(d[1]);
				MosDetailInfo detail = new MosDetailInfo(d[0].toUpperCase(), d[2], parent);
				info.details.add(detail);
				MboSetInfo msi = MicUtil.getServer().getMaximoDD().getMboSetInfo(d[0]);
				if (msi == null)
					throw new MXApplicationException("system", "noobject", new Object[] { d[0] });
				for (Enumeration e = msi.getMboValuesInfo(); e.hasMoreElements();) {
					MboValueInfo mvi = (MboValueInfo) e.nextElement();
					if (!excluded.contains(detail.getObjectName() + "." + mvi.getAttributeName()))
						detail.getColumns().put(mvi.getAttributeName(), new IfaceColumnInfo(detail.getObjectName(), mvi.getAttributeName(), mvi.getTypeAsInt()));
				}
			}
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		}
		// getPrimaryMosDetailInfo reads the first object, so a structure with no objects is
		// refused here.
		if (info.details.isEmpty())
			throw new MXApplicationException("iface", "mosnotexist", new Object[] { name });
		return info;
	}
}
