package psdi.app.contract;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** A line of a contract (CONTRACTLINE). */
public class ContractLine extends psdi.mbo.Mbo implements ContractLineRemote {

	/**
	 * Rows are built by ContractLineSet.getMboInstance.
	 */
	public ContractLine(MboSet ms) throws RemoteException {
		super(ms);
	}
}
