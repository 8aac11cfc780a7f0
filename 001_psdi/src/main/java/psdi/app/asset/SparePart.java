package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** An item kept as a spare part of an asset (SPAREPART). */
public class SparePart extends Mbo implements SparePartRemote {

	/**
	 * Rows are made by SparePartSet, which passes itself as ms.
	 */
	public SparePart(MboSet ms) throws RemoteException {
		super(ms);
	}
}
