package psdi.app.pm;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.MXException;

/** A preventive maintenance record (PM), ACTIVE or INACTIVE (PMSTATUS). */
public class PM extends StatefulMbo {

	public PM(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Each call builds a new handler bound to this PM.
	 */
	protected StatusHandler getStatusHandler() {
		return new StatusHandler(this);
	}

	/**
	 * No status history set is kept for PMs, so callers get null.
	 */
	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return null;
	}

	public String getStatusListName() {
		return "PMSTATUS";
	}

	/** Changes the status now; the flag allows the change without access check. */
	public void changeStatus(String status, boolean noAccessCheck) throws MXException, RemoteException {
		changeStatus(status, noAccessCheck, null);
	}

	/** Changes the status now and records the former status under the PM number in the table. */
	public void changeStatus(String status, boolean noAccessCheck, Hashtable changedStatusPMs) throws MXException, RemoteException {
		// This is read before the change, because afterwards the field holds the new status.
		String old = getString("status");
		// The change is dated with the server's current date and carries an empty memo.
		changeStatus(status, MXServer.getMXServer().getDate(), "", noAccessCheck ? NOACCESSCHECK : 0L);
		// A null table records nothing. A second change of the same PM overwrites its entry, so
		// the table keeps the status from before the latest change.
		if (changedStatusPMs != null)
			changedStatusPMs.put(getString("pmnum"), old);
	}
}
