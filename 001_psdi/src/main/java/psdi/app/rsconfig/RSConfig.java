package psdi.app.rsconfig;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * A column of a result set portlet (RSCONFIG): an attribute of the portlet's saved query.
 */
public class RSConfig extends Mbo implements RSConfigRemote {

	/**
	 * The owning set builds each column row through this constructor.
	 */
	public RSConfig(MboSet ms) throws RemoteException {
		super(ms);
	}
}
