/*
 * Builds each member as a PR, so every row of this set can answer its internal status to a remote
 * caller.
 */
package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of PR. */
public class PRSet extends MboSet implements PRSetRemote {

	public PRSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new PR(ms);
	}
}
