/*
 * Set of contracts whose factory builds each row as a Contract, so contracts read or added here
 * carry that class.
 */
package psdi.app.contract;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of Contract. */
public class ContractSet extends MboSet implements ContractSetRemote {

	public ContractSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Factory the base set uses for its row objects; the caller's set is passed through to the
	 * row.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Contract(ms);
	}
}
