package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the display conditions of a result set portlet.
 */
public interface PortletDisplaySetRemote extends MboSetRemote {

	/**
	 * Reads saved rows only; the conditions come back as a set, so duplicates appear once.
	 */
	public HashSet getConditions(String layoutId) throws RemoteException, MXException;

	/**
	 * true makes validate do nothing until it is set back to false.
	 */
	public void setSkipValidation(boolean skip) throws RemoteException, MXException;
}
