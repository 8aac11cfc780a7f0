/*
 * Set of relations between configuration items; getMboInstance creates each row as a CIRelation.
 */
package psdi.app.ci;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the CIRelation rows. */
public class CIRelationSet extends MboSet {

	public CIRelationSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * This is the row factory of the set, so rows loaded or added are CIRelation instances.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new CIRelation(ms);
	}
}
