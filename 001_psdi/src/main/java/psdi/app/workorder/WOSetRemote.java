package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of a set of work orders.
 */
public interface WOSetRemote extends MboSetRemote {

	/**
	 * With nothing selected, every work order of the set is reparented.
	 */
	public void changeWorkOrderParent(MboRemote parent) throws MXException, RemoteException;
}
