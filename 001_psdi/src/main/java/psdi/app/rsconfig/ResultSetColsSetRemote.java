package psdi.app.rsconfig;

import java.rmi.RemoteException;
import java.util.ArrayList;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the columns an application offers to result set portlets.
 */
public interface ResultSetColsSetRemote extends MboSetRemote {

	/**
	 * Returns nothing: it requeries this set to the columns of the application, ordered by
	 * attribute.
	 */
	public void getAttributesForApp(String app) throws RemoteException, MXException;

	/**
	 * Empty when the set has no rows.
	 */
	public ArrayList getAttributesToAdd() throws RemoteException, MXException;

	public ArrayList getAttributesToDelete() throws RemoteException, MXException;
}
