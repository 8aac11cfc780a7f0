package psdi.app.faconfig;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the rows of FACONFIG of a portlet.
 */
public interface FAConfigSetRemote extends MboSetRemote {
	/**
	 * The selection decides which applications the portlet keeps.
	 */
	public void updateFavApps(MboSetRemote selection) throws MXException, RemoteException;
}
