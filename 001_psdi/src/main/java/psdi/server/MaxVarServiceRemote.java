package psdi.server;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Reads system variables (MAXVARS) by name, for an organization or site where the variable
 * type asks for one.
 */
public interface MaxVarServiceRemote {

	/**
	 * orgOrSiteId is passed on as given; the variable decides which of the two it must be.
	 */
	public boolean getBoolean(String varName, String orgOrSiteId) throws MXException, RemoteException;

	public String getString(String varName, String orgOrSiteId) throws MXException, RemoteException;
}
