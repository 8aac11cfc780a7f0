/*
 * Set whose getMboInstance creates every row as a CI bound to this set.
 */
package psdi.app.ci;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the CI rows. */
public class CISet extends MboSet {

	public CISet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * MboSet calls this factory for each row object it needs.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new CI(ms);
	}
}
