/*
 * Builds each member of this set as a PMMeter; beyond that factory the set keeps the MboSet base
 * behaviour unchanged.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the PMMeter rows. */
public class PMMeterSet extends MboSet {

	public PMMeterSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row the set creates passes through here.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new PMMeter(ms);
	}
}
