package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A set that the client restricts by QBE only, never by a copied where clause.
 */
public class FauxMboSet extends MboSet {

	public FauxMboSet(MboServerInterface ms) throws MXException, RemoteException {
		// This adds no behaviour of its own; all of it comes from MboSet.
		super(ms);
	}
}
