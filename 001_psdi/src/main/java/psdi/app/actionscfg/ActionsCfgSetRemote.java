package psdi.app.actionscfg;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the rows of ACTIONSCFG of a portlet.
 */
public interface ActionsCfgSetRemote extends MboSetRemote {
	/**
	 * Brings the portlet's rows in line with the selection.
	 */
	public void updateActions(MboSetRemote selection) throws MXException, RemoteException;
}
