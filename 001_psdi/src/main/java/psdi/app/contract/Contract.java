/*
 * A contract row with no logic of its own; ContractSet builds these rows, and all behaviour comes
 * from Mbo.
 */
package psdi.app.contract;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** A contract (CONTRACT). */
public class Contract extends psdi.mbo.Mbo implements ContractRemote {

	public Contract(MboSet ms) throws RemoteException {
		super(ms);
	}
}
