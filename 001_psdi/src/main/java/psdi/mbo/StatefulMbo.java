package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

/**
 * An Mbo with a status. Status changes go through the StatusHandler of the object, which checks
 * them, sets the status and records them in the status history.
 */
public abstract class StatefulMbo extends Mbo {

	public StatefulMbo(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void changeStatus(String status, Date date, String memo) throws MXException, RemoteException {
		// A modifier of 0 means the access check applies.
		changeStatus(status, date, memo, 0L);
	}

	public void changeStatus(String status, Date date, String memo, long accessModifier) throws MXException, RemoteException {
		// The stored external status is read before the check and passed to both handler calls.
		String current = getString("status");
		StatusHandler handler = getStatusHandler();
		// The check runs first; when it throws, the status is left unchanged.
		handler.canChangeStatus(current, status, accessModifier);
		handler.changeStatus(current, status, date, memo);
	}

	protected abstract StatusHandler getStatusHandler();

	/** The set the status changes are recorded in. */
	protected abstract MboSetRemote getStatusHistory() throws MXException, RemoteException;

	/** The synonym domain of the status values. */
	public abstract String getStatusListName();
}
