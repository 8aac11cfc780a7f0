package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/** The set of the ClassStructure rows. */
public class ClassStructureSet extends MboSet implements ClassStructureSetRemote {

	public ClassStructureSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ClassStructure(ms);
	}

	/** The object the classifications are picked for; only those used with it are listed. */
	private String originatingObject = null;
	private boolean isLookup = false;

	public void setOriginatingObject(MboRemote originatingMbo) throws MXException, RemoteException {
		// A null object clears the use-with filter.
		setOriginatingObject(originatingMbo == null ? null : originatingMbo.getName());
	}

	public void setOriginatingObject(String objectName) throws MXException, RemoteException {
		// Upper-cased so "asset" and "ASSET" both match CLASSUSEWITH objectname ASSET.
		originatingObject = objectName == null ? null : objectName.toUpperCase();
		// The where clause is set before reset, so the reloaded rows follow the new filter; a null
		// object gives "" and lists all.
		setWhere(getUseWithSql());
		reset();
	}

	public void setOriginatingObjectAndAttribute(String objectName, String attribute, MboRemote ownerMbo) throws MXException, RemoteException {
		// Only the object name is used, giving the same filter as
		// setOriginatingObject(objectName).
		setOriginatingObject(objectName);
	}

	/** The where clause of the classifications used with the originating object; "" without one. */
	public String getUseWithSql() throws MXException, RemoteException {
		if (originatingObject == null)
			return "";
		// Bound with the object name already upper-cased by setOriginatingObject.
		SqlFormat sqf = new SqlFormat(getUserInfo(), "classstructureid in (select classstructureid from classusewith where objectname = :1)");
		sqf.setObject(1, "CLASSUSEWITH", "OBJECTNAME", originatingObject);
		return sqf.format();
	}

	public void setIsLookup(boolean isLookup) throws MXException, RemoteException {
		this.isLookup = isLookup;
	}

	/**
	 * Makes the classification of the unique id (the node picked in the tree) the current row; the
	 * rows keep their places, so a bean showing them stays on that node.
	 */
	public void reSetForNewUniqueId(long uniqueId) throws MXException, RemoteException {
		getMboForUniqueId(uniqueId);
	}
}
