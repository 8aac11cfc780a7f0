/*
 * Remote contract of one start center record.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.TreeMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of a start center (SCCONFIG).
 */
public interface SCConfigRemote extends MboRemote {

	/**
	 * The portlets come back in a TreeMap, so its keys iterate in sorted order.
	 */
	public TreeMap getAllPortletsByColumns() throws RemoteException, MXException;

	public String getPageLayout() throws RemoteException, MXException;

	public void deleteAssociatedTemplate() throws RemoteException, MXException;
}
