/*
 * Set of tax types whose factory builds each row as a TaxType, a row with no logic beyond Mbo.
 */
package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of TaxType. */
public class TaxTypeSet extends MboSet implements TaxTypeSetRemote {

	public TaxTypeSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Factory the base set uses for its row objects.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new TaxType(ms);
	}
}
