package psdi.dm.changetracking;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The tracked changes of a change package definition (DMPKGEVENTTRK).
 */
public class DMPkgEventTrackingSet extends MboSet {

	public DMPkgEventTrackingSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Rows of this set are DMPkgEventTracking objects.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new DMPkgEventTracking(ms);
	}

	/** Copies every tracked change into the history set (DMPKGTRACKHIST). */
	public void moveToHistory(MboSet history) throws MXException, RemoteException {
		// Only a copy: this method removes no row from this set and saves neither set.
		copy(history);
	}
}
