/*
 * Makes PM the class of each member, so rows of this set get PM's status handling and its
 * changeStatus methods.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the PM rows. */
public class PMSet extends MboSet implements PMSetRemote {

	public PMSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * A PM built here answers PMSTATUS as its status list.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new PM(ms);
	}
}
