package psdi.dm.changetracking;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of a tracked change of a change package definition.
 */
public interface DMPkgEventTrackingRemote extends MboRemote {

	/**
	 * The comma list of delete event ids, or null when there are none.
	 */
	public String getDeletedChildrenEventIds(String objectName, MboSetRemote children) throws MXException, RemoteException;

	/**
	 * A copy of the record in the holder, or a deleted row when the record is null.
	 */
	public MboRemote constructMosMboSet(MboRemote record, MboSetRemote holder) throws MXException, RemoteException;
}
