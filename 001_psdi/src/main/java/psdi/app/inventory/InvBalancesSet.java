/*
 * Set of storeroom balances whose factory builds each row as a plain Mbo, so balance rows carry no
 * class of their own.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of INVBALANCES. */
public class InvBalancesSet extends MboSet implements InvBalancesSetRemote {

	public InvBalancesSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Factory the base set uses for its row objects.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Mbo(ms);
	}
}
