package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** A vendor of an item (INVVENDOR). */
public class InvVendor extends psdi.mbo.Mbo implements InvVendorRemote {

	public InvVendor(MboSet ms) throws RemoteException {
		// No behavior of its own beyond Mbo.
		super(ms);
	}
}
