package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Set of the owner history rows of a work order (WOOWNERHISTORY).
 */
public class OwnerHistorySet extends MboSet {

	public OwnerHistorySet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Every row of WOOWNERHISTORY is built as an OwnerHistory.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new OwnerHistory(ms);
	}
}
