package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** An alternate item of an item (ALTITEM). */
public class AltItem extends psdi.mbo.Mbo implements AltItemRemote {

	public AltItem(MboSet ms) throws RemoteException {
		// No behavior of its own beyond Mbo.
		super(ms);
	}
}
