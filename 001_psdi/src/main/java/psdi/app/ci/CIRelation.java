package psdi.app.ci;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A relation between two configuration items (CIRELATION), of a relation rule. */
public class CIRelation extends Mbo {

	/**
	 * Rows are made by CIRelationSet, which passes itself as ms.
	 */
	public CIRelation(MboSet ms) throws RemoteException {
		super(ms);
	}
}
