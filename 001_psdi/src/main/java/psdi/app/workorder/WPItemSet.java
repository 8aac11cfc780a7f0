/*
 * A WPITEM set whose getMboInstance makes each row a WPItem.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of WPITEM. */
public class WPItemSet extends MboSet {

	public WPItemSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new WPItem(ms);
	}
}
