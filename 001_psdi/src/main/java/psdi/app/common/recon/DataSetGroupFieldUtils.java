package psdi.app.common.recon;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.util.MXException;

/**
 * Helpers of the fields of reconciliation data set groups.
 */
public class DataSetGroupFieldUtils {

	/** Clears the field and sets it read-only and required as asked. */
	public static void resetField(Mbo mbo, String attribute, boolean readOnly, boolean required) throws MXException, RemoteException {
		// The flags are set after the value is cleared, and each is set to exactly the state asked
		// for, so earlier flags do not carry over.
		mbo.setValueNull(attribute, 11L);
		mbo.setFieldFlag(attribute, 7L, readOnly);
		mbo.setFieldFlag(attribute, 128L, required);
	}

	/** The internal value of the synonym domain for the attribute's value; null without a row. */
	public static String getTranslatedValue(Translate tr, String domainId, MboRemote mbo, String attribute) throws MXException, RemoteException {
		// A missing row and a null attribute both give null, so callers need not check either one
		// first.
		if (mbo == null || mbo.isNull(attribute))
			return null;
		return tr.toInternalString(domainId, mbo.getString(attribute));
	}

	/** The classification and all its ancestors up the CLASSSTRUCTURE tree; the classification itself when asked. */
	public static String[] getAllLevelAncestorIds(MboRemote mbo, String classStructureId, boolean includeSelf) throws MXException, RemoteException {
		// Example: with includeSelf, class C whose parent is B whose parent is A gives {C, B, A};
		// without it, {B, A}.
		Vector ids = new Vector();
		if (includeSelf)
			ids.addElement(classStructureId);
		String id = classStructureId;
		// The depth cap of 100 ends the walk even if the parent links form a cycle.
		for (int depth = 0; id != null && id.length() > 0 && depth < 100; depth++) {
			SqlFormat sqf = new SqlFormat("classstructureid = :1");
			sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", id);
			// Each level uses its own set name, so each level runs its own query.
			MboRemote cls = mbo.getMboSet("$ANCESTOR" + depth, "CLASSSTRUCTURE", sqf.format()).getMbo(0);
			// The walk ends at a row with no parent or at an id that matches no row.
			id = cls == null || cls.isNull("parent") ? null : cls.getString("parent");
			if (id != null)
				ids.addElement(id);
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}
}
