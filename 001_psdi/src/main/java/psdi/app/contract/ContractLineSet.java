/*
 * Set of contract lines whose factory builds each row as a ContractLine, so lines read or added
 * here carry that class.
 */
package psdi.app.contract;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of ContractLine. */
public class ContractLineSet extends MboSet implements ContractLineSetRemote {

	public ContractLineSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * The base set asks this factory for its row objects; returning another class would change
	 * what callers can cast rows to.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ContractLine(ms);
	}
}
