/*
 * Makes MR the class of the members of this set: getMboInstance builds each row it holds as an MR
 * object.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of MR. */
public class MRSet extends MboSet implements MRSetRemote {

	public MRSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Returning MR here is what gives every row of the set MR's own behaviour.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MR(ms);
	}
}
