/*
 * Binds SETS rows to Sets objects.
 */
package psdi.app.sets;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of SETS. */
public class SetsSet extends MboSet {

	public SetsSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row the set creates is a new Sets, so rows can be cast to SetsRemote.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Sets(ms);
	}
}
