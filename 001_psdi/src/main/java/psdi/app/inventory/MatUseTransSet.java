/*
 * A set of material issue and return rows.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the MatUseTrans rows. */
public class MatUseTransSet extends MboSet {

	public MatUseTransSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row is built as a MatUseTrans, so callers can ask isIssue on it.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MatUseTrans(ms);
	}
}
