package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A classification (CLASSSTRUCTURE). Its specification attributes (CLASSSPEC) and child
 * classifications (CHILDREN) must stay within its organization and site.
 */
public class ClassStructure extends Mbo implements ClassStructureRemote {

	public ClassStructure(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The classification (CLASSIFICATION) of this classification structure, null when none. */
	public MboRemote getClassificationMbo() throws MXException, RemoteException {
		return getMboSet("CLASSIFICATION").getMbo(0);
	}

	/** The path of classifications down to this one, as PUMP \ CENTRIFUGAL. */
	public String getHierarchyPath() throws MXException, RemoteException {
		return getString("hierarchypath");
	}

	/** The description a classified record takes from its classification. */
	public String genClassstructureDesc() throws MXException, RemoteException {
		return getString("description");
	}

	/** A child classification cannot leave the organization or site of its parent. */
	public void canChangeOrgSite(MboValue mbv) throws MXException, RemoteException {
		// The owner is taken as the parent; a row without an owner is not checked.
		MboRemote parent = getOwner();
		String attr = mbv.getName();
		// A parent with no value in the attribute imposes none. Example: parent ORGID A and new
		// value B throws; new value A passes.
		if (parent != null && !parent.isNull(attr) && !parent.getString(attr).equals(mbv.getString()))
			throw new MXApplicationException("assetcatalog", "cannotChangeOrgSite", new Object[] { attr, mbv.getString(), parent.getString(attr) });
	}

	/** The rows of the relationship (CLASSSPEC, CHILDREN) must fit the new organization or site. */
	public void canChangeOrgSite(String relationship, MboValue mbv) throws MXException, RemoteException {
		// Clearing the organization or site checks no rows.
		if (mbv.isNull())
			return;
		String attr = mbv.getName();
		MboSetRemote rows = getMboSet(relationship);
		for (int i = 0; rows.getMbo(i) != null; i++) {
			MboRemote row = rows.getMbo(i);
			// Rows with no value in the attribute fit any value; the first row that differs
			// throws.
			if (!row.isNull(attr) && !row.getString(attr).equals(mbv.getString()))
				throw new MXApplicationException("assetcatalog", "cannotChangeOrgSite", new Object[] { attr, mbv.getString(), row.getString(attr) });
		}
	}

	/** The row that says the classification is used with the object; null when it is not. */
	public MboRemote getUseWith(String objectName) throws MXException, RemoteException {
		// :classstructureid is bound from this row, the object name as CLASSUSEWITH.OBJECTNAME.
		SqlFormat sqf = new SqlFormat(this, "classstructureid = :classstructureid and objectname = :1");
		sqf.setObject(1, "CLASSUSEWITH", "OBJECTNAME", objectName);
		return getMboSet("$USEWITH", "CLASSUSEWITH", sqf.format()).getMbo(0);
	}
}
