/*
 * Set of storeroom rows whose factory builds each row as Inventory, so rows get its balance, cost
 * and status logic.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the Inventory rows. */
public class InventorySet extends MboSet implements InventorySetRemote {

	public InventorySet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Factory the base set uses for its row objects.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Inventory(ms);
	}
}
