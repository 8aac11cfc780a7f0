package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A reservation of an item in a storeroom (INVRESERVE), made by a work order, PO or MR. */
public class InvReserve extends Mbo implements InvReserveRemote {

	/**
	 * Rows are made by the reservation set of the server.
	 */
	public InvReserve(MboSet ms) throws RemoteException {
		super(ms);
	}
}
