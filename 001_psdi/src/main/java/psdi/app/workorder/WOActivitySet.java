package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Set of activities (WOACTIVITY), the tasks of a work order and the activities of a ticket.
 */
public class WOActivitySet extends WOSet {

	/**
	 * Activity sets build WOActivity records, not the plain WO that WOSet builds.
	 */
	public WOActivitySet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Every record of this set is a WOActivity.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new WOActivity(ms);
	}
}
