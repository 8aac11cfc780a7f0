/*
 * A purchase requisition business object that adds one method giving its status as an internal
 * value.
 */
package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A purchase requisition (PR). */
public class PR extends Mbo implements PRRemote {

	public PR(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Maps the shown status through the PRSTATUS list, so comparisons hold whichever synonym is
	 * stored.
	 */
	public String getInternalStatus() throws MXException, RemoteException {
		return getTranslator().toInternalString("PRSTATUS", getString("status"));
	}
}
