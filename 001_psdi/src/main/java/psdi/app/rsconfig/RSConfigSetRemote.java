/*
 * Remote contract of the columns of a result set portlet. Its methods are called over RMI, so each
 * can throw RemoteException as well as MXException.
 */
package psdi.app.rsconfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import psdi.mbo.MboSetData;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the columns of a result set portlet.
 */
public interface RSConfigSetRemote extends MboSetRemote {

	public void setUpDefaults() throws RemoteException, MXException;

	public boolean setDetails(long selectedQueryId) throws RemoteException, MXException;

	public String[] getColumnsAsArray() throws RemoteException, MXException;

	public Vector getColumns() throws RemoteException, MXException;

	/**
	 * Takes a window of rows (start, rowcount), a sort string and a table of query values, and
	 * returns that data as MboSetData.
	 */
	public MboSetData getResultSetData(int start, int rowcount, String sortBy, Hashtable qbes) throws RemoteException, MXException;

	public ArrayList getDataForGraph() throws RemoteException, MXException;
}
