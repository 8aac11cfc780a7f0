package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** A tax type of an organization (TAXTYPE). */
public class TaxType extends psdi.mbo.Mbo implements TaxTypeRemote {

	/**
	 * Rows are built by TaxTypeSet.getMboInstance.
	 */
	public TaxType(MboSet ms) throws RemoteException {
		super(ms);
	}
}
