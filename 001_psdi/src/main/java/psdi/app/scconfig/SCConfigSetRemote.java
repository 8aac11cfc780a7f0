/*
 * Exposes the profile and start center queries of SCConfigSet to remote callers.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of a set of start centers.
 */
public interface SCConfigSetRemote extends MboSetRemote {

	public boolean isSCAdmin() throws RemoteException, MXException;

	public HashSet getAllowedPortlets() throws RemoteException, MXException;

	/**
	 * Replaces the set's where clause and reloads it, so call it before reading rows; canUpdateSC
	 * then inspects the current row.
	 */
	public void getUserStartCenters() throws RemoteException, MXException;

	public boolean canUpdateSC() throws RemoteException, MXException;
}
