/*
 * Builds each member as a PMSequence; apart from this factory method, the set adds nothing to what
 * MboSet already does.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the PMSequence rows. */
public class PMSequenceSet extends MboSet {

	public PMSequenceSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * The new object is tied to the set passed in.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new PMSequence(ms);
	}
}
