/*
 * Remote view of a classification set that can narrow itself to the classifications used with one
 * object.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** A set of classifications. */
public interface ClassStructureSetRemote extends MboSetRemote {

	public void setOriginatingObject(MboRemote originatingMbo) throws MXException, RemoteException;

	/**
	 * Upper-cases the name, applies getUseWithSql as the where clause and resets the set; a null
	 * name removes the filter.
	 */
	public void setOriginatingObject(String objectName) throws MXException, RemoteException;

	public void setOriginatingObjectAndAttribute(String objectName, String attribute, MboRemote ownerMbo) throws MXException, RemoteException;

	/**
	 * Returns an empty string when no originating object is set.
	 */
	public String getUseWithSql() throws MXException, RemoteException;

	public void setIsLookup(boolean isLookup) throws MXException, RemoteException;

	public void reSetForNewUniqueId(long uniqueId) throws MXException, RemoteException;
}
