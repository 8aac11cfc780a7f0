package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** An account of the chart of accounts (CHARTOFACCOUNTS). */
public class Account extends psdi.mbo.Mbo implements AccountRemote {

	/**
	 * Rows are built by AccountSet.getMboInstance.
	 */
	public Account(MboSet ms) throws RemoteException {
		super(ms);
	}
}
