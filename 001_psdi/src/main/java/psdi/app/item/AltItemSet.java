/*
 * A set of the alternate items of an item.
 */
package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of AltItem. */
public class AltItemSet extends MboSet implements AltItemSetRemote {

	public AltItemSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * MboSet calls this factory to build each row, so every row is an AltItem.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new AltItem(ms);
	}
}
