/*
 * Makes PRLine the class of each member of this set, which is reachable remotely as
 * PRLineSetRemote.
 */
package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of PRLine. */
public class PRLineSet extends MboSet implements PRLineSetRemote {

	/**
	 * Passes the server straight to MboSet; no state of its own.
	 */
	public PRLineSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new PRLine(ms);
	}
}
