/*
 * Builds each member as a PO, so callers of this set can ask any row for its internal status.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of PO. */
public class POSet extends MboSet implements POSetRemote {

	public POSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new PO(ms);
	}
}
