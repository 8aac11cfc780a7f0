/*
 * Set of chart-of-accounts rows whose factory builds each row as an Account, which
 * GLComponentsRemote methods hand back as AccountSetRemote.
 */
package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of Account. */
public class AccountSet extends MboSet implements AccountSetRemote {

	public AccountSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Factory the base set uses for its row objects.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Account(ms);
	}
}
