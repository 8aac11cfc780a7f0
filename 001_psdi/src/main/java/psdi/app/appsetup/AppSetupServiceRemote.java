package psdi.app.appsetup;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * The application setup service as the web client uses it: the properties controls take under
 * conditions.
 */
public interface AppSetupServiceRemote {

	/**
	 * The control properties, keyed by condition set and condition.
	 */
	public CtrlCondPropCache getCondPropCache() throws MXException, RemoteException;
}
