/*
 * A purchase order business object whose one added method gives its status as an internal value.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A purchase order (PO). */
public class PO extends Mbo implements PORemote {

	public PO(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Translates the displayed status through the POSTATUS list, so checks hold whichever synonym
	 * is shown.
	 */
	public String getInternalStatus() throws MXException, RemoteException {
		return getTranslator().toInternalString("POSTATUS", getString("status"));
	}
}
