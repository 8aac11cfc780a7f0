/*
 * Binds LAYOUT rows to Layout objects.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Set of the portlets of start centers (LAYOUT).
 */
public class LayoutSet extends MboSet implements LayoutSetRemote {

	public LayoutSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Gives each row the set creates a new Layout, so its rows can be cast to LayoutRemote.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Layout(ms);
	}
}
