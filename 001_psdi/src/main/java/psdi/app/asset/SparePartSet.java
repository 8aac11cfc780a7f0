/*
 * Builds the set of spare-part rows; getMboInstance makes each row a SparePart bound to this set.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The spare parts of assets. */
public class SparePartSet extends MboSet implements SparePartSetRemote {

	public SparePartSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * MboSet calls this factory to create its row objects, so every row here is a SparePart.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new SparePart(ms);
	}
}
