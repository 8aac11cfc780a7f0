/*
 * Set of migration package definitions; getMboInstance gives it each row as a new DMPackageDef.
 */
package psdi.dm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Set of migration package definitions (DMPACKAGEDEF).
 */
public class DMPackageDefSet extends MboSet {

	public DMPackageDefSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * The set passed in becomes the owner of the row that is made.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new DMPackageDef(ms);
	}
}
