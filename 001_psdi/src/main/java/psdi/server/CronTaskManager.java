package psdi.server;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Keeps the cron tasks of the server from starting while they are suspended (admin mode). The
 * CronTaskRunner asks startRun() before each run and calls endRun() after it, so once suspended
 * the server is ready for admin mode when the running tasks have ended.
 */
public class CronTaskManager {

	private boolean suspended = false;
	private int runs = 0;

	public synchronized boolean isReadyForAdminMode() throws MXException, RemoteException {
		// Suspension alone is not enough: runs still counted must end first.
		return suspended && runs == 0;
	}

	public synchronized void resumeCrontasks() throws MXException, RemoteException {
		suspended = false;
	}

	public synchronized void suspendCrontasks() throws MXException, RemoteException {
		suspended = true;
	}

	/**
	 * False while suspended; otherwise a run starts.
	 */
	synchronized boolean startRun() {
		// Each true return must be matched by exactly one endRun. Otherwise runs never returns to
		// 0 and admin mode never becomes ready.
		if (suspended)
			return false;
		runs++;
		return true;
	}

	synchronized void endRun() {
		runs--;
	}
}
